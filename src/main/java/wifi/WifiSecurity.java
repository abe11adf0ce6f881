/*
 * Groups a profile's security choices into one immutable value: the authentication and encryption
 * kinds, the passphrase and the EAP settings. The constructor takes all of them unchecked,
 * including null.
 */
package wifi;

/**
 * Security of a Wi-Fi profile: authentication, encryption, passphrase and EAP settings.
 */
public class WifiSecurity {
    public final AuthenticationType authentication;
    public final EncryptionType encryption;
    public final String passphrase;
    public final EapSettings eapSettings;

    public WifiSecurity(AuthenticationType authentication, EncryptionType encryption, String passphrase, EapSettings eapSettings) {
        this.authentication = authentication;
        this.encryption = encryption;
        this.passphrase = passphrase;
        this.eapSettings = eapSettings;
    }
}
