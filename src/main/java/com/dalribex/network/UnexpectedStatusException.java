package com.dalribex.network;

import java.io.IOException;

/**
 * A server answer whose status text the app does not know. Extends IOException, like
 * UnexpectedResponseException, so callers handle it with other I/O failures.
 */
public final class UnexpectedStatusException extends IOException {

  public UnexpectedStatusException(String status) {
    super("Unexpected status: " + status);
  }
}
