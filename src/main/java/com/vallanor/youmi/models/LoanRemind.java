/*
 * Holds a reminder's id, name, description, interval and creation time, and passes between Android
 * components as a Parcelable.
 */
package com.vallanor.youmi.models;

import android.os.Parcel;
import android.os.Parcelable;

public class LoanRemind extends Model implements Parcelable{
private static final long serialVersionUID = -4562447117305084741L;

public long id;
public String name;
public String description;
public long timeInterval;
public String createTime;

/**
 * Reads the five fields in the order writeToParcel writes them (id, name, description,
 * timeInterval, createTime), so the two sides must stay in step.
 */
public static final Parcelable.Creator<LoanRemind> CREATOR = new Parcelable.Creator<LoanRemind>() {
    public LoanRemind createFromParcel(Parcel source) {
        LoanRemind remind = new LoanRemind();

        remind.id = source.readLong();
        remind.name = source.readString();
        remind.description = source.readString();
        remind.timeInterval = source.readLong();
        remind.createTime = source.readString();
        return remind;
    }

    public LoanRemind[] newArray(int size) {
        return new LoanRemind[size];
    }
};

/**
 * Returns 0 because no file descriptors are written.
 */
public int describeContents() {
    return 0;
}

public void writeToParcel(Parcel parcel, int flags) {
    parcel.writeLong(id);
    parcel.writeString(name);
    parcel.writeString(description);
    parcel.writeLong(timeInterval);
    parcel.writeString(createTime);
}
}
