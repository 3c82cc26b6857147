/*
 * Creates TLS sockets for Apache HttpClient connections. Sockets come from one SSLContext built on
 * first use with the default key managers, trust managers and random source. connectSocket opens a
 * direct connection using the timeouts in HttpParams, while the layered createSocket wraps an
 * already connected socket. Both check the server certificate against the host name with the
 * browser-compatible verifier.
 */
package ru.pelraro.mailbox.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.conn.ssl.BrowserCompatHostnameVerifier;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class TlsSocketFactory implements LayeredSocketFactory, SocketFactory {

    /**
     * Built lazily by getSslContext and then reused.
     */
    private SSLContext sslContext = null;
    
    private static SSLContext createSslContext() throws IOException {
        SSLContext ctx;
        try {
            ctx = SSLContext.getInstance("TLS");
            // Null arguments select the installed default key managers, trust managers and secure
            // random source.
            ctx.init(null, null, null);
        } catch (Exception ex) {
            // Any setup failure becomes an IOException that carries only the original message.
            throw new IOException(ex.getMessage());
        }
        return ctx;
    }

    private SSLContext getSslContext() throws IOException {
        if (null == sslContext) {
            sslContext = createSslContext();
        }
        return sslContext;
    }

    // LayeredSocketFactory implementation

    public Socket connectSocket(Socket socket,
                                String host,
                                int port,
                                InetAddress localAddress,
                                int localPort,
                                HttpParams params)
            throws IOException, UnknownHostException, ConnectTimeoutException {
        int connTimeout = HttpConnectionParams.getConnectionTimeout(params);
        int soTimeout = HttpConnectionParams.getSoTimeout(params);

        InetSocketAddress remoteAddress = new InetSocketAddress(host, port);
        // A socket passed in must already be an SSLSocket; null gets a fresh unconnected one from
        // this factory.
        SSLSocket sslSocket = (SSLSocket) ((socket != null) ? socket :
                createSocket());

        // Binds only when a local address or a positive local port is requested.
        if ((localAddress != null) || (localPort > 0)) {
            // we need to bind explicitly
            if (localPort < 0) { localPort = 0; } // indicates "any"
            InetSocketAddress isa =
                    new InetSocketAddress(localAddress, localPort);
            sslSocket.bind(isa);
        }

        // For java.net sockets, a timeout of 0 means no limit.
        sslSocket.connect(remoteAddress, connTimeout);
        sslSocket.setSoTimeout(soTimeout);
        try {
            // Checks the host name against the server's certificate. On failure the socket is
            // closed before the exception is rethrown, so no connection is left open.
            new BrowserCompatHostnameVerifier().verify(host, sslSocket);
        } catch (IOException e) {
            try { sslSocket.close(); } catch (IOException ignored) { }
            throw e;
        }
        return sslSocket;
    }

    public Socket createSocket() throws IOException {
        return getSslContext().getSocketFactory().createSocket();
    }

    /**
     * Every socket from this factory is treated as secure.
     */
    public boolean isSecure(Socket sock) throws IllegalArgumentException {
        return true;
    }

    /**
     * Layers TLS over an existing socket. autoClose decides whether closing the TLS socket also
     * closes the underlying one.
     */
    public Socket createSocket(Socket socket,
                               String host,
                               int port,
                               boolean autoClose)
            throws IOException, UnknownHostException {
        SSLSocket sslSocket = (SSLSocket) getSslContext().getSocketFactory().
                createSocket(socket, host, port, autoClose);
        new BrowserCompatHostnameVerifier().verify(host, sslSocket);
        return sslSocket;
    }

    /**
     * All instances are equal and share one hash code, so schemes built with different instances
     * of this factory compare equal.
     */
    public boolean equals(Object o) {
        return ((o != null) && o.getClass().equals(TlsSocketFactory.class));
    }

    public int hashCode() {
        return TlsSocketFactory.class.hashCode();
    }
}
