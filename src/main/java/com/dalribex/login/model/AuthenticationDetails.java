package com.dalribex.login.model;

/** The server's answer to a PIN registration or check: OK or an error status. */
public final class AuthenticationDetails {

    private String authenticationStatus;

    public String getAuthenticationStatus() {
        return authenticationStatus;
    }
}
