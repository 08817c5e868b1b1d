/*
 * Keeps only the host of the given URL, as "host:port" when the URL states a port, for example
 * "example.org:8080". host is null when the URL cannot be parsed.
 */
package com.brimevan.p1.transfer;

import java.net.URI;
import java.net.URISyntaxException;

public class P1MovedException extends P1Exception {
    String host;

    public P1MovedException(String msg, String url) {
        super(msg);

        try {
            URI uri = new URI(url);

            host = uri.getHost();

            int port = uri.getPort();
            if (port != -1) {
                host = host + ":" + port;
            }
        }
        catch (URISyntaxException e) {
            host = null;
        }
    }

    public String getHost() {
        return host;
    }
}
