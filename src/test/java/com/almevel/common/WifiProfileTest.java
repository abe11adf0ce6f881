/*
 * Tests Parcel reading and writing of WifiProfile and WifiProfileV2. profileParcel writes a
 * profile in the fixed wire order, with optional trailing certificate contents. roundTrip writes a
 * profile and reads it back through a creator. Each test first reads a hand-made parcel, then
 * writes and rereads it, so both directions must agree with that order. Security fields are read
 * through securityConfig, and proxy and IP fields through eapConfig.
 */
package com.almevel.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import wifi.AuthenticationType;
import wifi.EapMethod;
import wifi.EncryptionType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WifiProfileTest {
    /**
     * Wire order: ssid, hidden byte, security-mode int, then twelve strings (authentication name,
     * encryption name, passphrase, EAP method name, phase 2, CA and user certificate names,
     * identity, anonymous identity, domain, password, proxy host), the port int, the exclusion
     * list, five IP strings ending with a null dns2, and finally any certificate contents.
     */
    private static Parcel profileParcel(String... certificateContents) {
        Parcel p = Parcel.obtain();
        p.writeString("office");
        // Byte 1 is read back as hiddenSsid true.
        p.writeByte((byte) 1);
        p.writeInt(3);
        // Enums travel as their names, so "WPA2_EAP" becomes AuthenticationType.WPA2_EAP.
        for (String s : new String[] {"WPA2_EAP", "AES", "secret", "PEAP", "MSCHAPV2", "ca.pem", "user.pem",
                "alice", "anon", "example.org", "pw", "localhost"}) {
            p.writeString(s);
        }
        p.writeInt(8080);
        for (String s : new String[] {"*.local", "ip", "gw", "mask", "dns", null}) {
            p.writeString(s);
        }
        for (String s : certificateContents) {
            p.writeString(s);
        }
        // Rewound so that the creator reads from the first field.
        p.setDataPosition(0);
        return p;
    }

    /**
     * A raw Creator and an unchecked cast let one helper serve both creators; the caller's
     * variable type decides T.
     */
    private static <T> T roundTrip(android.os.Parcelable.Creator creator, WifiProfile profile) {
        Parcel out = Parcel.obtain();
        profile.writeToParcel(out, 0);
        out.setDataPosition(0);
        return (T) creator.createFromParcel(out);
    }

    @Test
    public void profilesRoundTripThroughAParcel() {
        WifiProfile read = (WifiProfile) WifiProfile.CREATOR.createFromParcel(profileParcel());
        WifiProfile p = roundTrip(WifiProfile.CREATOR, read);
        assertEquals("office", p.ssid);
        assertTrue(p.hiddenSsid);
        assertEquals(3, p.securityMode);
        assertEquals(AuthenticationType.WPA2_EAP, p.securityConfig.authentication);
        assertEquals(EncryptionType.AES, p.securityConfig.encryption);
        assertEquals("secret", p.securityConfig.passphrase);
        assertEquals(EapMethod.PEAP, p.securityConfig.eapSettings.eapMethod);
        assertEquals("MSCHAPV2", p.securityConfig.eapSettings.phase2Authentication);
        assertEquals("user.pem", p.securityConfig.eapSettings.userCertificate);
        assertEquals("anon", p.securityConfig.eapSettings.anonymousIdentity);
        assertEquals("pw", p.securityConfig.eapSettings.password);
        assertEquals("localhost", p.eapConfig.proxySettings.host);
        assertEquals(8080, p.eapConfig.proxySettings.port);
        assertEquals("*.local", p.eapConfig.proxySettings.exclusionList);
        assertEquals("gw", p.eapConfig.ipSettings.gateway);
        assertEquals("dns", p.eapConfig.ipSettings.dns1);
        assertNull(p.eapConfig.ipSettings.dns2);
        // The base creator yields the base class, not the V2 subclass.
        assertFalse(p instanceof WifiProfileV2);
    }

    @Test
    public void v2CarriesTheCertificateContentsAndToleratesTheirAbsence() {
        // The empty user-certificate string comes back as null after the round trip (asserted
        // below), while "CA-PEM" is kept.
        WifiProfileV2 read = (WifiProfileV2) WifiProfileV2.CREATOR.createFromParcel(profileParcel("CA-PEM", ""));
        WifiProfileV2 p = roundTrip(WifiProfileV2.CREATOR, read);
        assertEquals("CA-PEM", p.securityConfig.eapSettings.caCertificateContents);
        assertNull(p.securityConfig.eapSettings.userCertificateContents);
        assertEquals("example.org", p.securityConfig.eapSettings.domain);

        // A parcel without the two trailing strings still reads fully, leaving the contents null.
        WifiProfileV2 old = (WifiProfileV2) WifiProfileV2.CREATOR.createFromParcel(profileParcel());
        assertNull(old.securityConfig.eapSettings.caCertificateContents);
        assertEquals("office", old.ssid);
    }
}
