/*
 * Lets code ask a connection whether it is encrypted and whether it uses the launcher's local
 * tunnel port.
 */
package states.auth;

public interface TunnelConnection {
    boolean states$encrypted();

    boolean states$localTunnel(int localPort);
}
