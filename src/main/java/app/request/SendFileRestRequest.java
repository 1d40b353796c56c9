/*
 * Posts a JSON message describing an uploaded file to the REST messaging endpoint of a
 * conversation. execute builds the URL from the upload parameters' host, account ID and
 * conversation ID. The JSON body's text comes from buildPayload in RequestBase, and the request is
 * sent with the upload tags and a 30-second timeout. The response is only logged, and no result
 * goes back to the caller.
 */
package app.request;

import app.base.RequestBase;
import core.Callback2;
import core.Command;
import app.http2.HttpHandler;
import app.messaging2.MessageCustomizer;
import app.messages.MessageItem;
import app.tracing.TraceType;

import body.JsonBody;

import logging.Logger;

import http.PostRequest;

public class SendFileRestRequest extends RequestBase implements Command {

    private final UploadParams uploadParams;
    private final MessageCustomizer customizer;

    /**
     * The MessageItem is kept as a MessageCustomizer, and buildPayload turns it into the request
     * body.
     */
    public SendFileRestRequest(UploadParams uploadParams, MessageItem customizer) {
        this.uploadParams = uploadParams;
        this.customizer = customizer;
    }

    @Override
    public void execute() {
        PostRequest request = new PostRequest(String.format("https://%1$s/rest_api/account/%2$s/messaging/consumer/%3$s",
                uploadParams.host, uploadParams.accountId, uploadParams.conversationId), TraceType.GENERATE_FILE);

        request.setResult(new JsonBody() {
            @Override
            public String get() {
                return buildPayload(customizer);
            }

            @Override
            public String getContentType() {
                return "application/json";
            }
        });

        request.setTags(uploadParams.tags);
        request.setTimeout(30000);

        Logger.instance.debug("SendFileRequestRest", "Sending upload file to swift: ");

        request.setListener(new Callback2<String, Exception>() {
            @Override
            public void onSuccess(String s) {
                Logger.instance.debug("SendFileRequestRest", "Rest response: " + s);
            }

            @Override
            public void onError(Exception e) {
            }
        });

        HttpHandler.send(request);
    }



}
