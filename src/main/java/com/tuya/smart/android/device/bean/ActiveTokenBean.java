/*
 * Plain bean pairing a token with its secret; the two are set and read separately.
 */
package com.tuya.smart.android.device.bean;

/**
 * A pairing token and its secret.
 */
public class ActiveTokenBean {
    private String token;
    private String secret;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }
}
