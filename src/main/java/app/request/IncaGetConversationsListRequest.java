/*
 * Collects closed conversations for an account from the messaging history service within a
 * start-time window, following paged results until none remain. The constructor clamps the window
 * to roughly the last 13 months and then either reports a result at once or builds the first page
 * URL. execute sends authorized GET requests, and each successful page appends to the shared
 * conversations list. When the service gives a next URL, execute is called again with it.
 * owner.setActive is true while a page is in flight and is set false when the chain ends with the
 * gathered list or an error.
 */
package app.request;

import android.net.Uri;
import android.text.TextUtils;

import core.Callback2;
import core.Command;
import app.conversation.ConversationsPage;
import app.conversation.DeviceRecord;
import app.http2.HttpHandler;
import app.tracing.TraceType;

import chat.profile.ConversationItem;

import errors.codes.ErrorCode;
import logging.Logger;

import http.GetRequest;
import http.HttpRequest;

import messaging.MessagingController;

import java.util.ArrayList;

public class IncaGetConversationsListRequest implements Command {

    /**
     * URL of the next page to fetch. It stays null when the constructor reported its result early,
     * which makes execute log and return.
     */
    private String requestUrl;
    protected final MessagingController owner;
    private String accountId;
    private final long startFrom;
    private long startTo;
    /**
     * Accumulates items across every page of one chain. A later page error still returns what was
     * gathered here, if anything.
     */
    private ArrayList<ConversationItem> conversations = new ArrayList<>();

    private Callback2<ArrayList<ConversationItem>, Exception> callback;

    /**
     * offset applies only to the first page's query. Later pages use the URL returned by the
     * service.
     */
    public IncaGetConversationsListRequest(MessagingController owner, String accountId, long startFrom, long startTo, long offset,
                                           Callback2<ArrayList<ConversationItem>, Exception> callback) {
        super();
        this.accountId = accountId;
        this.owner = owner;
        this.callback = callback;
        // don't allow getting more than the last 13 months (approximated in milliseconds)
        long thirteenMonthsBackTimeStamp = System.currentTimeMillis() - 34070400000L;
        // A startFrom earlier than the limit is raised to it; for example, a startFrom of 0
        // becomes now minus 34070400000.
        this.startFrom = startFrom < thirteenMonthsBackTimeStamp ? thirteenMonthsBackTimeStamp : startFrom;
        this.startTo = startTo;
        // In this branch the callback fires synchronously inside the constructor, before the
        // caller can run execute, and requestUrl stays null.
        if (this.startTo < thirteenMonthsBackTimeStamp) {
            //set start to to be 13 months ago from now and call callback with empty conversations list
            this.startTo = thirteenMonthsBackTimeStamp;
            Logger.instance.warn("IncaGetConversationsListRequest", "Got startTo that is older than 13 months ago. aborting...");
            callback.onSuccess(new ArrayList<ConversationItem>() {
            });
            return;
        }

        // The comparison uses the clamped values, so a startFrom raised to exactly startTo also
        // ends here.
        if (this.startTo == this.startFrom) {
            //nothing to fetch, call callback with empty conversations list
            Logger.instance.warn("IncaGetConversationsListRequest", "start to == start from , no need to bring data");
            callback.onSuccess(new ArrayList<ConversationItem>() {
            });
            return;

        }
        String msgHist =
                owner.accountResolver.getConfig(this.accountId, "msgHist");
        // Without the msgHist host requestUrl stays null and the callback fires now with an error,
        // so a later execute only logs and returns.
        if (!TextUtils.isEmpty(msgHist)) {

            Uri.Builder uri = Uri.parse(String.format("https://%s/messaging_history/api/account/%s/conversations/consumer/metadata/%s", msgHist, this.accountId, "search")).buildUpon();
            uri.appendQueryParameter("state", "close");
            uri.appendQueryParameter("startFrom", String.valueOf(this.startFrom));
            uri.appendQueryParameter("startTo", String.valueOf(this.startTo));
            uri.appendQueryParameter("offset", String.valueOf(offset));
            // Each page asks for at most 100 conversations, sorted newest start first.
            uri.appendQueryParameter("limit", String.valueOf(100));
            uri.appendQueryParameter("sort", "start:desc");
            uri.appendQueryParameter("source", "SDK_Android_History");

            requestUrl =uri.build().toString();
        } else {
            callback.onError(new Exception("Missing msgHist host config"));
        }
    }


    @Override
    public void execute() {
        if (TextUtils.isEmpty(requestUrl)) {
            Logger.instance.debug("IncaGetConversationsListRequest", "mRequestUrl is empty");
            return;
        }
        DeviceRecord accInfo = owner.accountResolver.getDeviceRecord(
                accountId);

        // Without a device record there is no access token. The chain stops with an error even on
        // a later page, and items gathered so far are not returned.
        if (accInfo == null) {
            Logger.instance.debug("IncaGetConversationsListRequest", "mAccountsController is empty");
            owner.setActive(false);
            callback.onError(new Exception("No device record for account"));
            return;
        }

        // Set true for each page request. Every exit path below sets it back to false, except the
        // follow-up execute, which sets it true again.
        owner.setActive(true);

        Logger.instance.debug("IncaGetConversationsListRequest", "Getting inca conversation list url " + requestUrl);

        HttpRequest incaRequest = new GetRequest(requestUrl, TraceType.INCA_CONV_LIST_REQ);
        incaRequest.addHeader("Authorization", "Bearer " + accInfo.getAccessToken());
        incaRequest.setTags(owner.accountResolver.getTags(accountId));

        incaRequest.setTimeout(30000);
        incaRequest.setListener(new Callback2<String, Exception>() {

                @Override
                public void onSuccess(String response) {
                    try {
                        Logger.instance.debug("IncaGetConversationsListRequest", "onSuccess with INCA history response details " + response);

                        if (TextUtils.isEmpty(response)) {
                            owner.setActive(false);
                            callback.onError(new Exception("Empty response"));
                            return;
                        }

                        ConversationsPage conversationsPage = new ConversationsPage(response);

                        // A page whose parsed conversation list is null ends the chain with an
                        // error, discarding any earlier pages.
                        if (conversationsPage.getConversations() == null) {
                            owner.setActive(false);
                            callback.onError(new Exception("Empty conversation list from INCA"));
                            return;
                        }
                        Logger.instance.debug("IncaGetConversationsListRequest", "onSuccess with INCA history: got " +
                                conversationsPage.getConversations().size() + " num of total conversations: "+ conversationsPage.getTotal());

                        conversations.addAll(conversationsPage.getConversations());

                        // A non-empty nextUrl replaces requestUrl and execute runs again,
                        // re-reading the device record and token for each page. The callback fires
                        // only after the last page.
                        if (!TextUtils.isEmpty(conversationsPage.nextUrl)) {

                            requestUrl = conversationsPage.nextUrl;

                            Logger.instance.debug("IncaGetConversationsListRequest", "More results available, sending next request...");

                            execute();
                            return;
                        }
                        owner.setActive(false);
                        callback.onSuccess(conversations);

                    } catch (Exception ex) {
                        // Any exception thrown in the try block ends the chain with an error. That
                        // includes parse errors and exceptions from the nested execute call.
                        owner.setActive(false);
                        Logger.instance.error("IncaGetConversationsListRequest", ErrorCode.ERR_000000C4, "Error parsing inca conversation list.", ex);
                        callback.onError(ex);
                    }
                }

                @Override
                public void onError(Exception e) {
                    Logger.instance.error("IncaGetConversationsListRequest", ErrorCode.ERR_000000C5, "Exception running inca conversation list.", e);
                    owner.setActive(false);
                    // A transport error after one or more pages succeeds with the partial list
                    // instead of failing.
                    if (conversations.isEmpty()) {
                        callback.onError(e);
                    } else {
                        callback.onSuccess(conversations);
                    }
                }
            }
        );

        HttpHandler.send(incaRequest);
    }

}
