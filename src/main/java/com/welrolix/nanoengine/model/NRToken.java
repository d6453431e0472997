/*
 * Pairs a token string with its entity names; only the token has a setter.
 */
package com.welrolix.nanoengine.model;

public class NRToken {

    private String token;
    private String[] entities;

    public String getToken() {
        return token;
    }

    public String[] getEntities() {
        return entities;
    }

    public void setToken(String token){
        this.token = token;
    }
}
