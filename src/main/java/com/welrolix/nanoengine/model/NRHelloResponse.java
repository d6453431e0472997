/*
 * Carries a session id, timeout and server name; outside this package they are read-only through
 * getters.
 */
package com.welrolix.nanoengine.model;

public class NRHelloResponse {

    String sessionId;

    long timeout;

    String server;

    public NRHelloResponse() {

    }

    public String getSessionId() {
        return sessionId;
    }

    public long getTimeout() {
        return timeout;
    }

    public String getServer() {
        return server;
    }
}
