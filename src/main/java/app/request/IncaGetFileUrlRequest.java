/*
 * Asks the messaging history service for a download URL of a file shared in a conversation and
 * hands it to the callback as a Uri. execute puts the msgHist host, account, conversation and file
 * IDs into the URL and adds a source parameter. It then sends a GET carrying a bearer token from
 * the account's device record and the account's tags. The urlForDownload field of the JSON reply
 * becomes the result.
 */
package app.request;

import android.net.Uri;
import android.text.TextUtils;

import core.Callback2;
import core.Command;
import app.conversation.DeviceRecord;
import app.http2.HttpHandler;
import app.tracing.TraceType;

import errors.codes.ErrorCode;
import logging.Logger;

import http.GetRequest;
import http.HttpRequest;

import messaging.MessagingController;

import org.json.JSONException;
import org.json.JSONObject;

public class IncaGetFileUrlRequest implements Command {
    private final MessagingController owner;
    private final String accountId;
    private final Callback2<Uri, Exception> callback;
    private final String conversationId;
    private final String fileId;

    public IncaGetFileUrlRequest (MessagingController owner, String accountId, String conversationId, String fileId, Callback2<Uri, Exception> callback) {
        this.owner = owner;
        this.accountId = accountId;
        this.conversationId = conversationId;
        this.fileId = fileId;
        this.callback = callback;
    }

    @Override
    public void execute() {
       // conversationId and fileId are inserted as text by String.format, while source is added
       // through the Uri builder.
       String incaUrl =
                Uri.parse(String.format("https://%s/messaging_history/api/account/%s/conversations/consumer/file-sharing?conversationId=%s&fileId=%s", owner.accountResolver.getConfig(accountId, "msgHist"), accountId, conversationId, fileId))
                        .buildUpon()
                        .appendQueryParameter("source", "SDK_Android_History")
                        .build().toString();

        Logger.instance.debug("IncaGetFileUrlRequest", "Getting inca messages url " + incaUrl);

        DeviceRecord accInfo = owner.accountResolver.getDeviceRecord(
                accountId
        );
        // A missing device record still sends the request, with an empty token after Bearer.
        String accessToken = accInfo == null ? "" : accInfo.getAccessToken();

        HttpRequest incaRequest = new GetRequest(incaUrl, TraceType.GENERATE_FILE_SHARING_DOWNLOAD_URL_REQ);
        incaRequest.addHeader("Authorization", "Bearer " + accessToken);
        incaRequest.setTags(owner.accountResolver.getTags(accountId));
        incaRequest.setTimeout(30000);

        incaRequest.setListener(new Callback2<String, Exception>() {
              @Override
              public void onSuccess(String s) {
                  Logger.instance.debug("IncaGetFileUrlRequest", "onSuccess with INCA file response details " + s);

                  // An empty body is reported through onError.
                  if (TextUtils.isEmpty(s)) {
                             callback.onError(new Exception("Empty response for file URL request"));
                             return;
                  }

                  try {

                      JSONObject fileJson = new JSONObject(s);

                      // A missing urlForDownload raises no JSONException. optString supplies its
                      // default, and that default is parsed into the Uri passed on.
                      Uri fileUrl = Uri.parse(fileJson.optString("urlForDownload"));
                      callback.onSuccess(fileUrl);
                  }
                  catch (JSONException e) {
                      // Only a body that is not a valid JSON object reaches this branch.
                      callback.onError(e);
                  }
              }


              @Override
              public void onError(Exception e) {
                  Logger.instance.error("IncaGetFileUrlRequest", ErrorCode.ERR_000000CF, "Exception", e);

                  callback.onError(e);

              }
          }
        );

        HttpHandler.send(incaRequest);

    }
}
