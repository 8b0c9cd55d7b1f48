/*
 * Describes one loan order and its progress steps, and passes between Android components as a
 * Parcelable. writeToParcel writes the fields in a fixed order, and CREATOR.createFromParcel reads
 * them back in that same order, so the two must be changed together. The display getters turn
 * amount and rate into strings.
 */
package com.vallanor.youmi.models;

import android.os.Parcel;
import android.os.Parcelable;

public class LoanOrder extends Model implements Parcelable {
    private static final long serialVersionUID = -8104463133180703526L;

    public long orderNumber;
    public String productName;
    public double amount;
    public String status;
    public double rate;
    public String[] materials;
    public String operator;
    public String signTime;
    public String signLocation;
    public String category;
    public String payDuration;
    public String bank;
    public String applyTime;
    public OrderStatus[] loanProgress;

   
    /**
     * Rebuilds a LoanOrder by reading values in exactly the order writeToParcel wrote them;
     * reordering one read misaligns every later field.
     */
    public static final Parcelable.Creator<LoanOrder> CREATOR = new Parcelable.Creator<LoanOrder>() {
        public LoanOrder createFromParcel(Parcel source) {
            LoanOrder order = new LoanOrder();

            order.orderNumber = source.readLong();
            order.productName = source.readString();
            order.amount = source.readDouble();
            order.status = source.readString();
            order.rate = source.readDouble();
            order.materials = source.createStringArray();
            order.operator = source.readString();
            order.signTime = source.readString();
            order.signLocation = source.readString();
            order.category = source.readString();
            order.payDuration = source.readString();
            // The OrderStatus class loader lets the parcel resolve the element class, and the
            // result comes back as a plain Parcelable array.
            Parcelable[] tmpProgress = source.readParcelableArray(OrderStatus.class.getClassLoader());
            // A null array, as written for a null loanProgress, leaves the field null.
            if (tmpProgress != null) {
                OrderStatus[] tmp = new OrderStatus[tmpProgress.length];
                // Casts each element one at a time because a Parcelable[] cannot be cast to
                // OrderStatus[] as a whole.
                for(int i = 0, j = tmpProgress.length; i < j; i++) {
                    tmp[i] = (OrderStatus)tmpProgress[i];
                }
                order.loanProgress = tmp;
            }
            return order;
            
        }

        public LoanOrder[] newArray(int size) {
            return new LoanOrder[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeLong(orderNumber);
        parcel.writeString(productName);
        parcel.writeDouble(amount);
        parcel.writeString(status);
        parcel.writeDouble(rate);
        parcel.writeStringArray(materials);
        parcel.writeString(operator);
        parcel.writeString(signTime);
        parcel.writeString(signLocation);
        parcel.writeString(category);
        parcel.writeString(payDuration);
        
        // Written last, so createFromParcel reads it last.
        parcel.writeParcelableArray(loanProgress, flags);
    }
    public String getDisplayAmount() {
        String str="";

        // Plain double concatenation with no formatting, so 12.5 gives "12.5万元".
        str+=amount;
        str+="万元";
        return str;

    }
    public String getDisplayRate() {
        String str="";

        str+=String.format("%.1f", rate);
        str+="%";
        return str;

    }
}
