/*
 * Starts a JNioServer that echoes data on a plain port and an SSL port of the local host, then
 * starts client threads against it and prints their combined round-trip rate once per second. If
 * SSL setup fails, the SSL port is bound without an SSLContext. The server is bound before any
 * client is built, because the client constructors connect at once. main returns after scheduling
 * the timer, and the non-daemon timer and client threads keep the JVM running.
 */
package net.priritia.jniolib.example;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import net.priritia.jniolib.server.JNioServer;

public final class JNioTestMain {

    private static final int PORT = 55555;

    private static final int SSL_PORT = 55556;

    private static final int NUM_CLIENTS = 20;

    /**
     * These select which kinds of client are started; with the defaults, the loop starts
     * NUM_CLIENTS plain clients and no SSL ones.
     */
    private static boolean SPAWN_PLAIN = true;

    private static boolean SPAWN_SSL = false;

    /*
     * Renegotiation testing is not enabled by default.
     */
    private static final boolean TEST_NEGOTIATION = false;

    /**
     * Both the root logger and its console handlers get the level, since each handler filters
     * records again by its own level.
     */
    private static void setLoggingLevel(Level lvl) {
        final Logger root = Logger.getLogger("");
        root.setLevel(lvl);
        for (Handler handler : root.getHandlers()) {
            if (handler instanceof ConsoleHandler) {
                handler.setLevel(lvl);
            }
        }
    }

    private JNioTestMain() {
        // Throwing here also blocks instantiation through reflection.
        throw new UnsupportedOperationException();
    }

    public static void main(String[] args) throws Throwable {

        setLoggingLevel(Level.INFO);

        JNioTestListener listener = new JNioTestListener();

        JNioServer server = new JNioServer();

        JNioServer.JNioBindingParameters plainParams = new JNioServer.JNioBindingParameters(listener);

        JNioServer.JNioBindingParameters sslParams = new JNioServer.JNioBindingParameters(listener);

        try {
            // load SSL if possible.
            sslParams.setSSLContext(loadServerSSLContext());
        } catch (Exception e) {
            /* Ignore any error; the SSL listener is then bound
             * without an SSLContext. */
        }

        server.bindListeningAddress(InetAddress.getLocalHost(), PORT, plainParams);
        server.bindListeningAddress(InetAddress.getLocalHost(), SSL_PORT, sslParams);


        final ArrayList<JNioTestClient> clientsPlain = new ArrayList<>();
        final ArrayList<JNioTestClient> clientsSSL = new ArrayList<>();

        for (int x = 0; x < NUM_CLIENTS; ++x) {


            if (SPAWN_PLAIN) {
                JNioTestClient cli = new JNioTestClient(InetAddress.getLocalHost(), PORT);
                clientsPlain.add(cli);
                cli.start();
            }
            if (SPAWN_SSL) {
                // Each SSL client loads its own client context, so the trust store file is read
                // once per client.
                JNioTestClient cli = new JNioTestClient(InetAddress.getLocalHost(), SSL_PORT, loadClientSSLContext(), TEST_NEGOTIATION);
                clientsSSL.add(cli);
                cli.start();
            }

        }



        if (SPAWN_PLAIN || SPAWN_SSL) {

            Timer timer = new Timer("StatTimerThread");
            // getCount resets each client's counter, so with a 1000 ms period every line reports
            // the round trips of the last second. The first run at delay 0 reports whatever was
            // counted since the clients started.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    int totalPlain = 0;
                    for (JNioTestClient cli : clientsPlain) {
                        totalPlain += cli.getCount();
                    }

                    int totalSSL = 0;
                    for (JNioTestClient cli : clientsSSL) {
                        totalSSL += cli.getCount();
                    }

                    // For example, 20 plain clients doing 600 round trips each in one second print
                    // 12000p + 0s = 12000.
                    System.out.println("Client: Message round trips per second: " + totalPlain + "p + " + totalSSL + "s = " + (totalPlain + totalSSL));
                }
            }, 0, 1000);
        }
    }

    public static SSLContext loadServerSSLContext() throws Throwable {

        SSLContext context = SSLContext.getInstance("TLS");
        KeyManagerFactory keymanFactory = KeyManagerFactory.getInstance("SunX509");
        KeyStore keyStore = KeyStore.getInstance("JKS");
        char[] storePassword = "devkey".toCharArray();
        char[] keyPassword = "devkey".toCharArray();

        String keyStoreName = "SymmetryKeystore";
        File storeFile = new File(keyStoreName);
        // Checking existence first gives a message that explains how to create the keystore,
        // instead of a bare FileNotFoundException.
        if (!storeFile.exists()) {
            throw new RuntimeException("No keystore file found at: " + storeFile.getAbsolutePath() + ". You can generate a keystore by running keytool as follows: keytool -genkey -keystore " + keyStoreName + " -keyalg RSA");
        }

        try (FileInputStream fin = new FileInputStream(storeFile)) {
            keyStore.load(fin, storePassword);
            keymanFactory.init(keyStore, keyPassword);
            // Only key managers are set; passing null for trust managers and the random source
            // makes SSLContext use the platform defaults.
            context.init(keymanFactory.getKeyManagers(), null, null);
        }

        return context;
    }

    public static SSLContext loadClientSSLContext() throws Throwable {
        // The client trusts whatever certificates are in this separate keystore file in the
        // working directory.
        String storename = "SymmetryKeystore.pub";
        SSLContext context = SSLContext.getInstance("TLS");
        TrustManagerFactory trustManFactory = TrustManagerFactory.getInstance("SunX509");
        KeyStore keyStore = KeyStore.getInstance("JKS");

        try (FileInputStream fin = new FileInputStream(new File(storename))) {
            // Loading with a null password skips the keystore integrity check, which is enough to
            // read public certificates.
            keyStore.load(fin, null);
            trustManFactory.init(keyStore);
            // No key managers are given, so the client presents no certificate of its own.
            context.init(null, trustManFactory.getTrustManagers(), null);
        }

        return context;
    }
}
