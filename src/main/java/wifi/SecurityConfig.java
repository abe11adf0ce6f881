package wifi;

/**
 * Network settings of a Wi-Fi profile: proxy and IP.
 */
public class SecurityConfig {
    public final ProxySettings proxySettings;
    public final IpSettings ipSettings;

    public SecurityConfig(ProxySettings proxySettings, IpSettings ipSettings) {
        this.proxySettings = proxySettings;
        this.ipSettings = ipSettings;
    }
}
