/*
 * Starts the replacement servers of stubs/servidor once per JVM, on the loopback address: the
 * Quadre backend on port 80 and the tow-truck SDK's hosts on 443 (TLS, stubs/servidor/tls.p12).
 * stubs/hosts points the host names at this machine. Registered in surefire as a JUnit
 * RunListener, so `mvn test` starts them itself, outside Robolectric's sandbox.
 */
package servidor;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

public class Servidores extends RunListener {

    @Override
    public void testRunStarted(Description description) {
        try {
            new ServidorQuadre(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80)).arrancar();
            new ServidorSdk(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443),
                    Paths.get("stubs", "servidor", "tls.p12"), "servidor".toCharArray()).arrancar();
            // One TLS exchange now, before Robolectric puts Conscrypt first among the JVM's
            // security providers: the JDK's TLS server can't set itself up on Conscrypt's
            // elliptic-curve classes later.
            ((HttpURLConnection) new URL("https://api.example/").openConnection()).getResponseCode();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
