/*
 * Static factory: connect builds an HFESClientImpl from host, port, appname, token and charset,
 * and returns it typed as HFESClient.
 */
package umsp.hfes.client;

public class HFESUtil {
    public static HFESClient connect(final String hostname,
                                     final int port,
                                     final String appname,
                                     final String token,
                                     final String charset) {
        return new HFESClientImpl(hostname, port, appname, token, charset);
    }
}
