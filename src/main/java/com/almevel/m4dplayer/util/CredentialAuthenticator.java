/*
 * An Authenticator that answers every password request with the username and password given at
 * construction, whatever the requesting host or scheme.
 */
package com.almevel.m4dplayer.util;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

class CredentialAuthenticator extends Authenticator {
    private String username = "";
    private String password = "";

    public CredentialAuthenticator(String username, String password) {
        this.username = username;
        this.password = password;
    }

    // Called when password is needed.
    protected PasswordAuthentication getPasswordAuthentication() {
        // A null password makes this throw NullPointerException.
        return new PasswordAuthentication(username, password.toCharArray());
    }
}
