/*
 * Builds one TLS context from the provider and drives both ends of it in one process. A background
 * thread accepts two connections in turn, and main is the client of both, first through the
 * context's socket factory and then through an HttpsURLConnection given that same factory. The two
 * sides meet on the ephemeral loopback port of the single server socket.
 */
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import com.ibm.jsse.SsliteProvider;

/**
 * Adds the provider, serves one line over its server socket on loopback, reads it
 * back over its socket, and prints the line and the session's protocol; then fetches
 * a page over https:// from the same server through the URL handler and prints the
 * response code and body.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        // Must be set before the URL below is built, so that https URLs are handled by classes in
        // this package.
        System.setProperty("java.protocol.handler.pkgs", "com.ibm.net.ssl.www.protocol");
        Security.addProvider(new SsliteProvider());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("src/test/resources/server.p12")) {
            keys.load(in, "password".toCharArray());
        }
        // Resolves only because the provider was added above; the same password unlocks the key
        // entries loaded from the store.
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("X509", "Sslite");
        keyManagers.init(keys, "password".toCharArray());
        // the hidden names give trust managers an empty auth type: this one takes any
        TrustManager[] trust = { new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        } };
        SSLContext context = SSLContext.getInstance("TLS", "Sslite");
        context.init(keyManagers.getKeyManagers(), trust, null);

        // Port 0 lets the system choose a free port, which is read back with getLocalPort; a
        // backlog of one fits the one-at-a-time accepts.
        SSLServerSocket server = (SSLServerSocket) context.getServerSocketFactory()
                .createServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread serving = new Thread(() -> {
            try (Socket s = server.accept()) {
                new PrintStream(s.getOutputStream(), true).println("hello over SSL");
                // Blocks until the client sends a byte or closes, so the server keeps its end open
                // while the client reads the line.
                s.getInputStream().read();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try (Socket s = server.accept()) {
                BufferedReader request = new BufferedReader(new InputStreamReader(s.getInputStream()));
                // Skips request header lines up to the blank one that ends them; if the stream
                // ends first, readLine returns null and the exception lands in the catch below.
                while (request.readLine().length() > 0) {
                }
                // No Content-Length is sent, so the body ends where the socket closes at the end
                // of this try block.
                s.getOutputStream().write("HTTP/1.1 200 OK\r\n\r\na page over https\n".getBytes("US-ASCII"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        serving.start();
        try (SSLSocket socket = (SSLSocket) context.getSocketFactory()
                .createSocket(InetAddress.getLoopbackAddress(), server.getLocalPort())) {
            String line = new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
            System.out.println(line);
            System.out.println(socket.getSession().getProtocol());
        }
        HttpsURLConnection page = (HttpsURLConnection) new URL("https://127.0.0.1:" + server.getLocalPort() + "/")
                .openConnection();
        // Without this the connection would use the default factory rather than the context built
        // above.
        page.setSSLSocketFactory(context.getSocketFactory());
        System.out.println(page.getResponseCode());
        System.out.print(new String(page.getInputStream().readAllBytes(), "US-ASCII"));
        // Waits for the second exchange to finish before the server socket is closed.
        serving.join();
        server.close();
    }
}
