/*
 * Downloads a file over HTTPS and hands its whole content to the callback as one byte array.
 * execute builds the path from the prefix and file key, lets the QueryParams object fill in the
 * rest of the URI, and sends a stream request tagged with the given header list. The response body
 * is read in 16 KB chunks into memory, so the full file is held at once. Read failures and request
 * errors both reach callback.onError.
 */
package app.request;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import okhttp3.Response;

import core.Callback2;
import core.Command;
import app.http2.HttpHandler;

import chat.profile.QueryParams;

import logging.Logger;

import http.HttpRequest;
import http.StreamRequest;

public class DownloadFileRequest implements Command {
    private String pathPrefix;
    private String fileKey;
    private Callback2<byte[], Exception> callback;
    private QueryParams uriCustomizer;
    private List<String> headers;

    public DownloadFileRequest(String pathPrefix, String key, QueryParams uriCustomizer, List<String> headers, Callback2<byte[], Exception> callback) {
        this.fileKey = key;
        this.uriCustomizer = uriCustomizer;
        this.callback = callback;
        this.pathPrefix = pathPrefix;
        this.headers = headers;
    }

    @Override
    public void execute() {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https");
        // Prefix and key are joined with no separator, so prefix a/b/ and key f1 give the path
        // a/b/f1. The prefix must end with any slash it needs.
        builder.path(pathPrefix + fileKey);
        // So far the builder carries only the scheme and path. Everything else in the URI comes
        // from uriCustomizer, which is used without a null check.
        uriCustomizer.apply(builder);

        HttpRequest request = new StreamRequest(builder.build().toString());

        request.setTimeout(30000);
        request.setTags(headers);
        Logger.instance.debug("DownloadFileRequest", "Downloading file from swift...");
        request.setListener(new Callback2<Response, Exception>() {
            @Override
            public void onSuccess(Response response) {
                // try-with-resources closes both streams, whether the copy succeeds or throws
                // IOException.
                try (InputStream inputStream = response.body().byteStream();
                     ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()) {
                    Logger.instance.debug("DownloadFileRequest", "Downloading file from swift....  ");

                    byte[] buffer = new byte[16384];
                    int len = 0;
                    // read returns -1 at end of stream, and each pass writes exactly the len bytes
                    // read. For example, a 40000-byte body may arrive as reads of 16384, 16384 and
                    // 7232 bytes.
                    while ((len = inputStream.read(buffer, 0, buffer.length)) != -1) {
                        byteArrayOutputStream.write(buffer, 0, len);
                    }
                    byteArrayOutputStream.flush();

                    byte[] byteArray = byteArrayOutputStream.toByteArray();
                    Logger.instance.debug("DownloadFileRequest", "Downloading file from swift - byteArray.length  = " + byteArray.length);

                    callback.onSuccess(byteArray);
                } catch (IOException e) {
                    callback.onError(e);
                }
            }
            @Override
            public void onError(Exception e) {
                callback.onError(e);
            }
        });

        HttpHandler.send(request);
    }


}
