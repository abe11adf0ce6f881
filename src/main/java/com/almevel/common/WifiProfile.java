/*
 * Carries a Wi-Fi profile across a Parcel: SSID, hidden flag, security mode, authentication,
 * encryption and passphrase, EAP settings, and proxy and IP settings. writeToParcel writes the
 * fields in a fixed order and the Parcel constructor reads them back in that same order, so any
 * change to one must be mirrored in the other. Enum values travel as their names and are restored
 * with valueOf. Both directions log a one-line summary from describeProfile.
 */
package com.almevel.common;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import wifi.AuthenticationType;
import wifi.EapMethod;
import wifi.EapSettings;
import wifi.EncryptionType;
import wifi.IpSettings;
import wifi.ProxySettings;
import wifi.SecurityConfig;
import wifi.WifiSecurity;

public class WifiProfile implements Parcelable {
    private static String TAG = "WifiProfile";
    /**
     * Android looks up this static field to rebuild instances; WifiProfileCreator calls the Parcel
     * constructor.
     */
    public static final Parcelable.Creator CREATOR = new WifiProfileCreator();
    /**
     * Despite its name this holds the proxy and IP settings, not EAP data.
     */
    public SecurityConfig eapConfig;
    public boolean hiddenSsid;
    public int securityMode;
    public WifiSecurity securityConfig;
    public String ssid;

    public WifiProfile(Parcel parcel) {
        this.ssid = parcel.readString();
        this.hiddenSsid = parcel.readByte() != 0;
        this.securityMode = parcel.readInt();
        // Java evaluates arguments left to right, so the nested reads follow writeToParcel's
        // order: authentication name, encryption name, passphrase, EAP method name, then seven
        // strings from phase2Authentication to password; an unknown enum name makes valueOf throw
        // IllegalArgumentException, and a null name throws NullPointerException.
        this.securityConfig = new WifiSecurity(AuthenticationType.valueOf(parcel.readString()), EncryptionType.valueOf(parcel.readString()), parcel.readString(), new EapSettings(EapMethod.valueOf(parcel.readString()), parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString()));
        // Reads proxy host, port as an int, and exclusion list, then IP address, gateway, netmask
        // and both DNS entries, matching the last writes.
        this.eapConfig = new SecurityConfig(new ProxySettings(parcel.readString(), parcel.readInt(), parcel.readString()), new IpSettings(parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString()));
        Log.w(TAG, "WifiProfile WifiProvisioning from parcel Read " + describeProfile());
    }

    /**
     * Certificate contents appear only as their length and only when non-null; for example ssid
     * "Home" and hidden false start the text "ssid[Home] hiddenSsid[false]".
     */
    protected String describeProfile() {
        String withSsid = ("ssid[" + this.ssid + "]") + " hiddenSsid[" + this.hiddenSsid + "]";
        String withMethod = (withSsid + " security authentication[" + this.securityConfig.authentication.name() + "]") + " security method[" + this.securityConfig.eapSettings.eapMethod.name() + "]";
        String withIdentity = (withMethod + " security phase2authentication[" + this.securityConfig.eapSettings.phase2Authentication + "]") + " security identity[" + this.securityConfig.eapSettings.identity + "]";
        // The password is masked since this text is logged
        String withCertificate = (withIdentity + " security password[" + (this.securityConfig.eapSettings.password == null ? null : "****") + "]") + " security caCertificate[" + this.securityConfig.eapSettings.caCertificate + "]";
        if (this.securityConfig.eapSettings.caCertificateContents != null) {
            withCertificate = withCertificate + " security caCertificate size[" + this.securityConfig.eapSettings.caCertificateContents.length() + "]";
        }
        if (this.securityConfig.eapSettings.userCertificateContents != null) {
            return withCertificate + " security userCertificate size[" + this.securityConfig.eapSettings.userCertificateContents.length() + "]";
        }
        return withCertificate;
    }

    @Override // android.os.Parcelable
    public int describeContents() {
        return 0;
    }

    @Override // android.os.Parcelable
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.ssid);
        // The reader counts any non-zero byte as true.
        parcel.writeByte((byte) (this.hiddenSsid ? 1 : 0));
        parcel.writeInt(this.securityMode);
        parcel.writeString(this.securityConfig.authentication.name());
        parcel.writeString(this.securityConfig.encryption.name());
        parcel.writeString(this.securityConfig.passphrase);
        parcel.writeString(this.securityConfig.eapSettings.eapMethod.name());
        parcel.writeString(this.securityConfig.eapSettings.phase2Authentication);
        parcel.writeString(this.securityConfig.eapSettings.caCertificate);
        parcel.writeString(this.securityConfig.eapSettings.userCertificate);
        parcel.writeString(this.securityConfig.eapSettings.identity);
        parcel.writeString(this.securityConfig.eapSettings.anonymousIdentity);
        parcel.writeString(this.securityConfig.eapSettings.domain);
        parcel.writeString(this.securityConfig.eapSettings.password);
        parcel.writeString(this.eapConfig.proxySettings.host);
        // Written as an int, so this slot must stay read with readInt.
        parcel.writeInt(this.eapConfig.proxySettings.port);
        parcel.writeString(this.eapConfig.proxySettings.exclusionList);
        parcel.writeString(this.eapConfig.ipSettings.ipAddress);
        parcel.writeString(this.eapConfig.ipSettings.gateway);
        parcel.writeString(this.eapConfig.ipSettings.netmask);
        parcel.writeString(this.eapConfig.ipSettings.dns1);
        parcel.writeString(this.eapConfig.ipSettings.dns2);
        // Certificate contents are not written here; WifiProfileV2 appends them after these
        // fields.
        Log.w(TAG, "WifiProfile WifiProvisioning to  parcel Write " + describeProfile());
    }
}
