/*
 * Base for outgoing HTTP requests: holds URL, method, headers, timeout, tags and trace type, and
 * turns an okhttp Response into listener callbacks. Success goes through deliverResponse, which
 * subclasses may override; a failed response or an IOException while reading goes to handleError.
 */
package http;

import android.util.Pair;

import app.http2.HttpErrors;
import app.tracing.TraceType;

import body.Body;

import core.Callback2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import logging.Logger;

import okhttp3.Response;

public abstract class HttpRequest {
  private List<Pair<String, String>> headers;
  private String url;
  private HttpMethod method;
  /**
   * Default timeout of 30000, changed only via setTimeout.
   */
  private int timeout = 30 * 1000;
  protected Callback2 listener;
  protected TraceType type;
  protected Body result;
  private final List<String> tags;


  public HttpRequest(String url, HttpMethod method, TraceType type) {
    this.url = url;
    this.method = method;
    // The default User-Agent is added first so it always sits at index 0, which addHeader relies
    // on.
    this.headers = new ArrayList<>();
    //add default header
    this.headers.add(Pair.create("User-Agent", "ANDROID"));
    this.type = type;
    this.tags = new ArrayList<>();
  }

  private boolean isResponseOk(Response response) {
    return response != null && response.isSuccessful();
  }

  public void addHeader(String key, String value) {
    // Case-sensitive match: a key of user-agent in another case is appended as an extra header
    // instead of replacing index 0.
    if (key.equals("User-Agent")) {
      headers.set(0, Pair.create("User-Agent", value));
    } else {
      headers.add(Pair.create(key, value));
    }
  }

  public List<String> getTags() {
    return tags;
  }

  public List<Pair<String, String>> getHeaders() {
    return headers;
  }

  public HttpMethod getMethod() {
    return method;
  }

  public abstract Body getResult();

  public int getTimeout() {
    return timeout;
  }

  public TraceType getType() {
    return type;
  }

  public String getUrl() {
    return url;
  }

  public void handleError(Exception exception) {
    if (exception != null) {
      Logger.INSTANCE.warn("HttpRequest", " Error while sending http request : Error msg: " + exception.getMessage(), exception);
    } else {
      Logger.INSTANCE.warn("HttpRequest", " Error while sending http request; no exception given");
    }
    if (listener != null) listener.onError(exception);
  }

  public void handleResponse(Response response) {
    try {
      if (isResponseOk(response)) {
        Logger.INSTANCE.info("HttpRequest", "onSuccess! " + response.code());
        // Without a listener a successful response is only logged and its body is left unread.
        if (listener != null) deliverResponse(response);
      } else {
        Logger.INSTANCE.info("HttpRequest", "onResponseFailure " + response);
        if (listener != null) handleError(HttpErrors.fromResponse(response));
      }
    } catch (IOException e) {
      // An IOException from reading the body in deliverResponse ends up here, so the listener gets
      // onError instead of onSuccess.
      handleError(e);
    }
  }

  protected void deliverResponse(Response response) throws IOException {
    listener.onSuccess(response == null ? "" : response.body().string());
  }

  public void setListener(Callback2 listener) {
    this.listener = listener;
  }

  public void setTags(List<String> tags) {
    // Replaces the contents of the same list object, so a list returned earlier by getTags sees
    // the change; null or empty input leaves it empty.
    this.tags.clear();
    if (tags == null || tags.isEmpty()) return;
    this.tags.addAll(tags);
  }

  public abstract void setResult(Body result);

  public void setTimeout(int timeout) {
    this.timeout = timeout;
  }

  public void setType(TraceType type) {
    this.type = type;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public enum HttpMethod {
    GET,
    HEAD,
    POST,
    PUT,
  }
}
