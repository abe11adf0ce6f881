/*
 * Rebuilds WifiProfile objects from a Parcel through its Parcel constructor and allocates
 * WifiProfile arrays of the requested size.
 */
package com.almevel.common;

import android.os.Parcel;
import android.os.Parcelable;

class WifiProfileCreator implements Parcelable.Creator {
    @Override // android.os.Parcelable.Creator
    public WifiProfile createFromParcel(Parcel parcel) {
        return new WifiProfile(parcel);
    }

    @Override // android.os.Parcelable.Creator
    public WifiProfile[] newArray(int size) {
        return new WifiProfile[size];
    }
}
