/*
 * The one setting that points the app's fixed hosts (service.example, api.example, api.service.example;
 * http and https) at the web API stand-in on this machine. Nothing calls out.
 */
package stubs;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Arrays;
import java.util.List;

public final class HostRouting {
    static final List<String> HOSTS = Arrays.asList("service.example", "api.example", "api.service.example");
    static final String PORT_PROPERTY = "stubs.webapi.port";

    /** Routes the fixed hosts to 127.0.0.1:port from now on; once a JVM. */
    public static synchronized void install(int port) throws IOException {
        System.setProperty(PORT_PROPERTY, String.valueOf(port));
        if (System.getProperty("stubs.routing") != null) {
            return;
        }
        // Made before the factory is set, so it keeps the JVM's own http handler.
        final URL loopback = new URL("http://127.0.0.1/");
        URL.setURLStreamHandlerFactory(protocol -> !"http".equals(protocol) && !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                if (!HOSTS.contains(url.getHost())) {
                    throw new IOException("no route to " + url.getHost() + " from this machine");
                }
                String port = System.getProperty(PORT_PROPERTY);
                return new URL(loopback, "http://127.0.0.1:" + port + url.getFile()).openConnection();
            }
        });
        System.setProperty("stubs.routing", "installed");
    }
}
