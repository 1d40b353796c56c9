/*
 * Request fixed to POST whose result body is stored in the inherited result field and returned
 * unchanged by getResult.
 */
package http;

import app.tracing.TraceType;

import body.Body;

public class PostRequest extends HttpRequest {

  private static final HttpMethod METHOD = HttpMethod.POST;

  public PostRequest(String url, TraceType type) {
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
