/*
 * A loan progress entry holding a name and a time, used as an element of LoanOrder.loanProgress
 * and sent between Android components as a Parcelable. writeToParcel and CREATOR move the two
 * strings in the same fixed order.
 */
package com.vallanor.youmi.models;

import android.os.Parcel;
import android.os.Parcelable;

public class OrderStatus extends Model implements Parcelable {
    private static final long serialVersionUID = 1820557338046194730L;

    public String name;
    public String time;

    /**
     * The reads must follow the order that writeToParcel uses, name then time, or the receiving
     * side gets the two values swapped.
     */
    public static final Parcelable.Creator<OrderStatus> CREATOR = new Parcelable.Creator<OrderStatus>() {
        public OrderStatus createFromParcel(Parcel source) {
            OrderStatus status = new OrderStatus();
            status.name = source.readString();
            status.time = source.readString();
            return status;
        }

        public OrderStatus[] newArray(int size) {
            return new OrderStatus[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(name);
        parcel.writeString(time);
    }
}
