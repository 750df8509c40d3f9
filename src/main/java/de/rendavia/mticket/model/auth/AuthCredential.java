/*
 * Holder for one set of basic-auth credentials together with the protocol, host, port and realm
 * they apply to. The empty constructor leaves the strings null and the port 0; the other sets all
 * six fields at once.
 */
package de.rendavia.mticket.model.auth;

/**
 * Basic-auth credentials for one protocol, host and port (and realm), as the manifest sends them.
 */
public class AuthCredential {

    private String protocol;
    /**
     * An int, so an unset port reads as 0, never null.
     */
    private int port;
    private String host;
    private String realm;
    private String username;
    private String password;

    public AuthCredential() {
    }

    public AuthCredential(String protocol, int port, String host, String realm, String username, String password) {
        this.protocol = protocol;
        this.port = port;
        this.host = host;
        this.realm = realm;
        this.username = username;
        this.password = password;
    }

    public String getProtocol() {
        return protocol;
    }

    public int getPort() {
        return port;
    }

    public String getHost() {
        return host;
    }

    public String getRealm() {
        return realm;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
