/*
 * Builds and runs one blocking HTTP call through a shared OkHttp client. Callers add headers and
 * multipart form fields with chained adders, then execute2 assembles the request. Query parameters
 * are added pre-encoded, caching is disabled, and a form body is attached only if a field or file
 * was added.
 */
package app.http;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.CacheControl;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HttpRequest {
    /**
     * One client shared by every request; callTimeout bounds the whole call, connect through body,
     * at ten seconds.
     */
    private static final OkHttpClient client = new OkHttpClient().newBuilder().callTimeout(10000L, TimeUnit.MILLISECONDS).build();

    private final HttpMethod httpMethod;
    private final String url;
    private final Map<String, String> queryParams;
    private final Map<String, String> headers;

    /**
     * Stays null until the first form field; null means the request has no body.
     */
    private MultipartBody.Builder multipartBuilder = null;

    public HttpRequest(HttpMethod httpMethod, String url, Map<String, String> queryParams) {
        this.httpMethod = httpMethod;
        this.url = url;
        this.queryParams = queryParams;
        this.headers = new HashMap<>();
    }

    private Request buildRequest() {
        Request.Builder requestBuilder = new Request.Builder()
                .cacheControl(
                        new CacheControl.Builder().noCache().build()
                );

        // HttpUrl.parse returns null for a URL it cannot parse, which makes newBuilder throw
        // NullPointerException.
        HttpUrl.Builder urlBuilder = HttpUrl.parse(url).newBuilder();
        for (Map.Entry<String, String> queryParam : queryParams.entrySet()) {
            // Encoded variants are added as given, so names and values must already be
            // percent-encoded.
            urlBuilder = urlBuilder.addEncodedQueryParameter(queryParam.getKey(), queryParam.getValue());
        }
        requestBuilder = requestBuilder.url(urlBuilder.build());

        for (Map.Entry<String, String> header : headers.entrySet()) {
            requestBuilder = requestBuilder.header(header.getKey(), header.getValue());
        }

        // OkHttp rejects a body on GET and a missing body on POST or PUT, so GET must carry no
        // form fields and POST or PUT need at least one.
        MultipartBody multipartBody = multipartBuilder == null ? null : multipartBuilder.build();
        requestBuilder = requestBuilder.method(httpMethod.name(), multipartBody);

        return requestBuilder.build();
    }

    private MultipartBody.Builder ensureMultipartBuilder() {
        if (multipartBuilder == null) {
            multipartBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        }
        return multipartBuilder;
    }

    public HttpResponse execute2() throws IOException {

        Request request = buildRequest();
        // Blocks the calling thread and throws IOException on network failure or timeout.
        Response response = client.newCall(request).execute();
        return HttpResponse.fromResponse(response);
    }

    public HttpRequest addHeader(String headerName, String headerValue) {
        headers.put(headerName, headerValue);
        return this;
    }

    public HttpRequest addHeaderEntry(Map.Entry<String, String> entry) {
        addHeader(entry.getKey(), entry.getValue());
        return this;
    }
    public String getMethod() {
        return httpMethod.name();
    }

    public HttpRequest addFormField(String fieldName, String fieldValue) {
        multipartBuilder = ensureMultipartBuilder().addFormDataPart(fieldName, fieldValue);
        return this;
    }

    public HttpRequest addFormFile(String fieldName, String fileName, String contentType, File file) {
        RequestBody fileBody = RequestBody.create(MediaType.parse(contentType), file);
        // A null content-type string gives a null media type, which the file part accepts.
        multipartBuilder = ensureMultipartBuilder().addFormDataPart(fieldName, fileName, fileBody);
        return this;
    }
}
