/*
 * Same as the POST request but with the method fixed to PUT; setResult stores the body that
 * getResult returns.
 */
package http;

import app.tracing.TraceType;

import body.Body;

public class PutRequest extends HttpRequest {

  private static final HttpMethod METHOD = HttpMethod.PUT;

  public PutRequest(String url, TraceType type) {
    super(url, METHOD, type);
  }

  @Override
  public Body getResult() {
    return result;
  }

  @Override
  public void setResult(Body result) {
    this.result = result;
  }
}
