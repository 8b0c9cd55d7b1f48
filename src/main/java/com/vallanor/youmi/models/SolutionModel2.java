/*
 * Mirrors SolutionModel field for field and in parcel layout, with its own Creator that produces
 * SolutionModel2 instances. Both classes declare the same serialVersionUID. Products are parceled
 * as a nested ProductModel array after the scalar fields.
 */
package com.vallanor.youmi.models;

import android.os.Parcel;
import android.os.Parcelable;

public class SolutionModel2 extends Model implements Parcelable
{
    private static final long serialVersionUID = 2613788627079351106L;

    public int SolutionId;
    public String Name;
    public double Amount;
    public double Rate;
    public ProductModel[] Products;
    public String Token;

    /**
     * Reads SolutionId, Name, Amount, Rate and Token in write order, then the product array.
     */
    public static final Parcelable.Creator<SolutionModel2> CREATOR = new Parcelable.Creator<SolutionModel2>() {
        public SolutionModel2 createFromParcel(Parcel source)
        {
            SolutionModel2 solution = new SolutionModel2();
            solution.SolutionId = source.readInt();
            solution.Name = source.readString();
            solution.Amount = source.readDouble();
            solution.Rate = source.readDouble();
            solution.Token = source.readString();
            Parcelable[] tmpProducts = source.readParcelableArray(ProductModel.class.getClassLoader());
            // Null on the wire means Products stays null; otherwise each element is cast into a
            // new ProductModel array of the same length.
            if (tmpProducts != null) {
                ProductModel[] tmp = new ProductModel[tmpProducts.length];
                for(int i = 0, j = tmpProducts.length; i < j; i++) {
                    tmp[i] = (ProductModel)tmpProducts[i];
                }
                solution.Products = tmp;
            }
            return solution;            
        }

        public SolutionModel2[] newArray(int size)
        {
            return new SolutionModel2[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(SolutionId);
        parcel.writeString(Name);
        parcel.writeDouble(Amount);
        parcel.writeDouble(Rate);
        parcel.writeString(Token);
        // The flags are passed on to each ProductModel's writeToParcel.
        parcel.writeParcelableArray(Products, flags);
    }
}
