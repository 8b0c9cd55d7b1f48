/*
 * Describes a loan product with amount, bank, category, name, id and rate, and passes between
 * Android components as a Parcelable. SolutionModel carries arrays of these inside its own parcel.
 * The read order and the write order must match field for field.
 */
package com.vallanor.youmi.models;

import android.os.Parcel;
import android.os.Parcelable;

public class ProductModel extends Model implements Parcelable {

    private static final long serialVersionUID = 8299844376393241026L;
    
    /**
     * Product kind codes; nothing in this class reads them.
     */
    public static final int PRODUCT_BANK = 0;
    public static final int PRODUCT_SMALL = 1;
    public static final int PRODUCT_P2P = 2;
    
    public double Amount;
    public String Bank;
    public String Category;
    public String Name;
    public int ProductId;
    public double Rate;
    /**
     * Kept as ready-made text next to the numeric Rate; the two are parceled independently of each
     * other.
     */
    public String DisplayRate;
    public String PayDuration;
    public static final Parcelable.Creator<ProductModel> CREATOR = new Parcelable.Creator<ProductModel>() {
        // Reads the doubles, strings and the int in the sequence writeToParcel uses; reading
        // Amount as anything but the first double would shift every later field.
        public ProductModel createFromParcel(Parcel source) {
            ProductModel product = new ProductModel();
            product.Amount = source.readDouble();
            product.Bank = source.readString();
            product.Category = source.readString();
            product.Name = source.readString();
            product.ProductId = source.readInt();
            product.Rate = source.readDouble();
            product.DisplayRate = source.readString();
            product.PayDuration = source.readString();
            return product;
        }

        public ProductModel[] newArray(int size) {
            return new ProductModel[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeDouble(Amount);
        parcel.writeString(Bank);
        parcel.writeString(Category);
        parcel.writeString(Name);
        parcel.writeInt(ProductId);
        parcel.writeDouble(Rate);
        parcel.writeString(DisplayRate);
        parcel.writeString(PayDuration);
    }
}
