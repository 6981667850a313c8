/*
 * Runs one client connection on its own thread, writing a long timestamp and then blocking until
 * the server sends a long back, and counts each such round trip. The count is shared with any
 * thread that calls getCount, which reads and resets it. When built with an SSLContext and
 * negotiation testing on, a handshake-completed listener raises a flag that the loop checks after
 * each round trip. The loop then invalidates the session and starts a new handshake, so every
 * completed handshake causes another one after the next round trip.
 */
package net.priritia.jniolib.example;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

class JNioTestClient extends Thread {

    private final Socket socket;

    private final AtomicInteger count;

    /**
     * Written by the handshake listener callback and read by the run loop, so it is volatile to
     * make the change visible across threads.
     */
    private volatile boolean doHandshake;

    public JNioTestClient(InetAddress address, int port) throws IOException {
        super("JNioTestClient");
        socket = new Socket(address, port);
        count = new AtomicInteger(0);
        doHandshake = false;
    }

    public JNioTestClient(InetAddress address, int port, SSLContext context, boolean testNegotiation) throws IOException {
        super("JNioTestClient");

        // The socket connects here, but the TLS handshake only runs on first I/O.
        socket = context.getSocketFactory().createSocket(address, port);
        count = new AtomicInteger(0);

        if (testNegotiation) {
            // The cast holds because an SSLContext's socket factory creates SSLSockets.
            SSLSocket sock = (SSLSocket) socket;
            sock.addHandshakeCompletedListener(new HandshakeCompletedListener() {
                @Override
                public void handshakeCompleted(HandshakeCompletedEvent hce) {
                    doHandshake = true;
                }
            });
        }
    }

    public int getCount() {
        // Resetting while reading makes each call return only the round trips since the previous
        // call, so a caller polling once per second gets a per-second rate.
        return count.getAndSet(0);
    }

    @Override
    public void run() {
        // The socket is closed when the loop ends, also after an exception.
        try (socket) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());

            // isClosed only turns true after close, so in practice the loop ends through an
            // exception, such as readLong throwing EOFException when the server closes the stream.
            while (!socket.isClosed()) {

                out.writeLong(System.currentTimeMillis());
                out.flush();
                // The echoed value is discarded; the read only waits for the reply.
                in.readLong();

                count.incrementAndGet();

                if (doHandshake) {
                    // Cleared first so that a new handshake starts only after the listener fires
                    // again.
                    doHandshake = false;
                    ((SSLSocket) socket).getSession().invalidate();
                    try {
                        ((SSLSocket) socket).startHandshake();
                    } catch (IOException ex) {
                        // A failed renegotiation is logged and the loop goes on.
                        Logger.getLogger(JNioTestClient.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            }


        } catch (Exception ex) {
            Logger.getLogger(JNioTestClient.class.getName()).log(Level.SEVERE, "An exception occured during the test.", ex);
        }
    }

}
