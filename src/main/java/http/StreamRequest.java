/*
 * GET request, traced as HTTP_REQUEST, that passes the listener the raw Response instead of its
 * body string; a null response becomes an error.
 */
package http;

import app.tracing.TraceType;

import okhttp3.Response;

public class StreamRequest extends GetRequest {

  public StreamRequest(String url) {
    super(url, TraceType.HTTP_REQUEST);
  }

  @Override
  public void deliverResponse(Response response) {
    if (listener == null) return;
    if (response == null) {
      handleError(new Exception("No Stream Available!"));
    } else {
      listener.onSuccess(response);
    }
  }
}
