package model;

import java.util.Objects;

import auth.AuthParams;

/**
 * A signed-in consumer: the id the IDP gave, its token and the auth params it signed in with.
 * Two consumers are equal when their ids are: a new token for the same id is no swap.
 */
public class Consumer {
    private final String id;
    private final String token;
    private final AuthParams authParams;

    public Consumer(String id, String token, AuthParams authParams) {
        this.id = id;
        this.token = token;
        this.authParams = authParams;
    }

    public String getId() {
        return id;
    }

    public String consumerId() {
        return id;
    }

    public String getToken() {
        return token;
    }

    public AuthParams getAuthParams() {
        return authParams;
    }

    public AuthParams authParams() {
        return authParams;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Consumer)) {
            return false;
        }
        Consumer other = (Consumer) o;
        return Objects.equals(id, other.id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }
}
