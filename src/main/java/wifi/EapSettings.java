/*
 * Holds the enterprise settings of a Wi-Fi profile: the method, identities, domain, password and
 * certificate names, fixed by the constructor. It also holds two certificate-content fields that
 * the constructor leaves null.
 */
package wifi;

/**
 * Enterprise (EAP) settings of a Wi-Fi profile; the certificate contents come apart from the rest.
 */
public class EapSettings {
    public final EapMethod eapMethod;
    public final String phase2Authentication;
    public final String caCertificate;
    public final String userCertificate;
    public final String identity;
    public final String anonymousIdentity;
    public final String domain;
    public final String password;
    /**
     * Mutable and not set by the constructor, so it stays null until a reader of the profile
     * assigns it.
     */
    public String caCertificateContents;
    public String userCertificateContents;

    public EapSettings(EapMethod eapMethod, String phase2Authentication, String caCertificate, String userCertificate,
                       String identity, String anonymousIdentity, String domain, String password) {
        this.eapMethod = eapMethod;
        this.phase2Authentication = phase2Authentication;
        this.caCertificate = caCertificate;
        this.userCertificate = userCertificate;
        this.identity = identity;
        this.anonymousIdentity = anonymousIdentity;
        this.domain = domain;
        this.password = password;
    }
}
