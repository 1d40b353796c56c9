/*
 * Fixes the method to GET and keeps no result body: getResult returns null and setResult discards
 * its argument.
 */
package http;

import app.tracing.TraceType;

import body.Body;

public class GetRequest extends HttpRequest {
  private static final HttpMethod METHOD = HttpMethod.GET;

  public GetRequest(String url, TraceType type) {
    super(url, METHOD, type);
  }

  @Override
  public Body getResult() {
    return null;
  }

  @Override
  public void setResult(Body result) {

  }
}
