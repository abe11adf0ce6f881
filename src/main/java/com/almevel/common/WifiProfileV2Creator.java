/*
 * Rebuilds WifiProfileV2 objects from a Parcel through its Parcel constructor and allocates
 * WifiProfileV2 arrays of the requested size.
 */
package com.almevel.common;

import android.os.Parcel;
import android.os.Parcelable;

class WifiProfileV2Creator implements Parcelable.Creator {
    @Override // android.os.Parcelable.Creator
    public WifiProfileV2 createFromParcel(Parcel parcel) {
        return new WifiProfileV2(parcel);
    }

    @Override // android.os.Parcelable.Creator
    public WifiProfileV2[] newArray(int size) {
        return new WifiProfileV2[size];
    }
}
