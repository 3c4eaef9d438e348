/*
 * Starts the replacement servers of stubs/servidor once per JVM, on the loopback address: the
 * Quadre backend on port 80. stubs/hosts points the host names at this machine. Registered in surefire as a JUnit
 * RunListener, so `mvn test` starts them itself, outside Robolectric's sandbox.
 */
package servidor;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

public class Servidores extends RunListener {

    private static ServidorQuadre quadre;

    @Override
    public void testRunStarted(Description description) {
        arrancar();
    }

    public static synchronized void arrancar() {
        if (quadre != null) {
            return;
        }
        try {
            quadre = new ServidorQuadre(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80));
            quadre.arrancar();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Stops the Quadre backend, as a server that is down; the next arrancar starts it again. */
    public static synchronized void pararQuadre() {
        if (quadre != null) {
            quadre.parar();
            quadre = null;
        }
    }
}
