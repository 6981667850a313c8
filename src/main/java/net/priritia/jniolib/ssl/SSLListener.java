/*
 * Callbacks that SSLChannel runs on one shared daemon thread when a handshake starts and finishes;
 * exceptions they throw are logged and skipped.
 */
package net.priritia.jniolib.ssl;

public interface SSLListener
{ public void onHandshakeStart( SSLChannel chan ); public void onHandshakeCompleted( SSLChannel chan ); }
