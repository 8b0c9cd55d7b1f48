/*
 * Describes a loan solution with an amount, a rate, a token and the products it bundles, parceled
 * so it can pass between Android components. Products travel as a nested Parcelable array of
 * ProductModel, and each element writes itself through its own writeToParcel.
 */
package com.vallanor.youmi.models;

import android.os.Parcel;
import android.os.Parcelable;

public class SolutionModel extends Model implements Parcelable
{
    private static final long serialVersionUID = 2613788627079351106L;

    public int SolutionId;
    public String Name;
    public double Amount;
    public double Rate;
    public ProductModel[] Products;
    public String Token;

    public static final Parcelable.Creator<SolutionModel> CREATOR = new Parcelable.Creator<SolutionModel>() {
        public SolutionModel createFromParcel(Parcel source)
        {
            SolutionModel solution = new SolutionModel();
            solution.SolutionId = source.readInt();
            solution.Name = source.readString();
            solution.Amount = source.readDouble();
            solution.Rate = source.readDouble();
            solution.Token = source.readString();
            // The ProductModel class loader resolves the nested elements; a null array written for
            // null Products comes back null, and the field stays null.
            Parcelable[] tmpProducts = source.readParcelableArray(ProductModel.class.getClassLoader());
            if (tmpProducts != null) {
                ProductModel[] tmp = new ProductModel[tmpProducts.length];
                // Casts element by element, since the returned Parcelable[] cannot be cast to
                // ProductModel[] directly.
                for(int i = 0, j = tmpProducts.length; i < j; i++) {
                    tmp[i] = (ProductModel)tmpProducts[i];
                }
                solution.Products = tmp;
            }
            return solution;            
        }

        public SolutionModel[] newArray(int size)
        {
            return new SolutionModel[size];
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
        // Token comes before Products here, which matches the read order in createFromParcel.
        parcel.writeString(Token);
        parcel.writeParcelableArray(Products, flags);
    }
}
