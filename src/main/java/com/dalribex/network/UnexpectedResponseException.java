/*
 * An IOException whose message is "Unexpected response: " followed by the string form of either an
 * OkHttp or a Retrofit response.
 */
package com.dalribex.network;

import java.io.IOException;

import okhttp3.Response;

public final class UnexpectedResponseException extends IOException {

  public UnexpectedResponseException(Response response) {
    super("Unexpected response" + ": " + response);
  }

  public UnexpectedResponseException(retrofit2.Response<?> response2) {
    super(String.format("%s: %s", "Unexpected response", response2));
  }
}
