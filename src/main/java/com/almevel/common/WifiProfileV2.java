/*
 * Extends WifiProfile's parcel layout with two trailing strings, CA certificate contents and then
 * user certificate contents. The super constructor consumes every base field first, so these reads
 * start where writeToParcel's super call stops writing. A null or empty string leaves the matching
 * field untouched, and any exception while reading is logged and swallowed, so the base profile is
 * still built.
 */
package com.almevel.common;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

public class WifiProfileV2 extends WifiProfile implements Parcelable {
    /**
     * Hides WifiProfile.CREATOR so that parcels of this class are rebuilt as WifiProfileV2.
     */
    public static final Parcelable.Creator CREATOR = new WifiProfileV2Creator();
    private static String TAG = "WifiProfileV2";

    public WifiProfileV2(Parcel parcel) {
        super(parcel);
        try {
            String caContents = parcel.readString();
            // An empty string is treated the same as an absent one.
            if (caContents != null && !caContents.isEmpty()) {
                this.securityConfig.eapSettings.caCertificateContents = caContents;
                Log.d(TAG, TAG + "::WifiProfileV2 WifiProvisioning from parcel READ caCertificateContents[" + this.securityConfig.eapSettings.caCertificateContents.length() + "]");
            } else {
                Log.d(TAG, TAG + "::WifiProfileV2 WifiProvisioning from parcel NOT READ caCertificateContents");
            }
            String userContents = parcel.readString();
            if (userContents != null && !userContents.isEmpty()) {
                this.securityConfig.eapSettings.userCertificateContents = userContents;
                Log.d(TAG, TAG + "::WifiProfileV2 WifiProvisioning from parcel READ  userCertificateContents[" + this.securityConfig.eapSettings.userCertificateContents.length() + "]");
            } else {
                Log.d(TAG, TAG + "::WifiProfileV2 WifiProvisioning from parcel NOT READ userCertificateContents");
            }
        } catch (Exception e) {
            // Only the message is logged; the object keeps whatever certificate fields were set
            // before the failure.
            Log.w(TAG, TAG + "::WifiProfileV2 WifiProvisioning from parcel Exception " + e.getMessage());
        }
    }

    @Override // com.almevel.common.WifiProfile, android.os.Parcelable
    public int describeContents() {
        return 0;
    }

    @Override // com.almevel.common.WifiProfile
    public void writeToParcel(Parcel parcel, int flags) {
        // The base fields must come first, because the constructor reads these two strings only
        // after super(parcel).
        super.writeToParcel(parcel, flags);
        parcel.writeString(this.securityConfig.eapSettings.caCertificateContents);
        parcel.writeString(this.securityConfig.eapSettings.userCertificateContents);
        Log.d(TAG, TAG + "::WifiProfileV2 WifiProvisioning to parcel WRITE ca + user cert");
    }
}
