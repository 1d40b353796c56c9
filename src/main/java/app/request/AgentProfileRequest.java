/*
 * Fetches an agent's profile from the account's CDN host and turns it into an AgentInfo that is
 * cached in the form manager and storage and handed to an optional callback. execute reads the
 * host from the account config, registers an update request for the dialog, then sends a GET whose
 * listener removes that request again on every response path. The callback field is read only when
 * the response arrives, and setCallback returns this so it can be chained onto the constructor.
 * When a dialog ID is set, the dialog is loaded asynchronously, the profile update is pushed only
 * if that dialog still has this agent, and the UI is refreshed when updateUi is true.
 */
package app.request;

import android.text.TextUtils;

import core.Callback2;
import core.Command;
import app.conversation.AgentInfo;
import app.conversation.AgentProfileParser;
import app.http2.HttpHandler;
import app.tracing.TraceType;

import chat.profile.ParticipantTypes;

import errors.codes.ErrorCode;
import logging.Logger;

import http.GetRequest;
import http.HttpRequest;

import messaging.MessagingController;

public class AgentProfileRequest implements Command {
    private String accountId;
    private String dialogId;
    private boolean updateUi;
    private String agentId;

    private Callback2<AgentInfo, Exception> callback;
    private final MessagingController controller;

    public AgentProfileRequest(MessagingController owner, String accountId, String agentId, String dialogId, boolean updateUi) {
        this.accountId = accountId;
        this.agentId = agentId;
        this.dialogId = dialogId;
        this.updateUi = updateUi;
        this.controller = owner;
    }

    public AgentProfileRequest setCallback(Callback2<AgentInfo, Exception> callback) {
        this.callback = callback;
        return this;
    }

    /**
     * Removes the dialog's pending update request, undoing unmarkDialogAsRead. Every response path
     * of execute calls it, and it does nothing for a null or empty dialogId.
     */
    private void markDialogAsRead() {
        if (!TextUtils.isEmpty(dialogId)) {
            controller.dialogManager.removeUpdateRequest(dialogId);
        }
    }

    /**
     * Registers a pending update request for the dialog just before the GET is sent. It skips an
     * empty dialogId under the same test as markDialogAsRead, so the two calls stay paired.
     */
    private void unmarkDialogAsRead() {
        if (!TextUtils.isEmpty(dialogId)) {
            controller.dialogManager.addUpdateRequest(dialogId);
        }
    }

    @Override
    public void execute() {
        String cdnHost =
                controller.accountResolver.getConfig(accountId, "acCdnDomain");

        // With no CDN host configured, execute returns without registering an update request and
        // without calling the callback.
        if (TextUtils.isEmpty(cdnHost)) {
            return;
        }

        String requestUrl = String.format("https://%s/api/account/%s/configuration/le-users/users/%s", cdnHost, accountId, this.agentId);

        Logger.instance.debug("AgentProfileRequest", "Getting agent details url " + requestUrl);

        HttpRequest request = new GetRequest(requestUrl, TraceType.ACCDN_USER_DETAILS_REQ);
        // 30000 ms gives the request 30 seconds.
        request.setTimeout(30000);

        request.setListener(new Callback2<String, Exception>() {

            @Override
            public void onSuccess(String s) {
                if (!TextUtils.isEmpty(s)) {
                    Logger.instance.debug("AgentProfileRequest", "onSuccess with agent details " + s);

                    markDialogAsRead();

                    AgentProfileParser agentProfileParser = new AgentProfileParser(s);
                    // Name, display name, description, avatar and mail come from the parsed body.
                    // The role is always AGENT, and the account and agent IDs come from this
                    // request rather than from the response.
                    final AgentInfo agent = new AgentInfo(agentProfileParser.getFirstName(), agentProfileParser.getLastName(), ParticipantTypes.Role.AGENT);
                    agent.setDisplayName(agentProfileParser.getDisplayName());
                    agent.setAccountId(accountId);
                    agent.setDescription(agentProfileParser.getDescription());
                    agent.setAgentId(agentId);
                    agent.setAvatarUrl(agentProfileParser.getAvatarUrl());
                    agent.setPrivateMail(agentProfileParser.getPrivateMail());
                    controller.formManager.addAgent(agent);
                    controller.storage.storeAgent(agent);

                    // The callback fires before the dialog lookup below, so it does not wait for
                    // the profile update or the UI refresh.
                    if (callback != null) {
                        callback.onSuccess(agent);
                    }

                    // Without a dialog there is nothing to match the agent against, so the work
                    // ends once the agent is stored and the callback is notified.
                    if (TextUtils.isEmpty(dialogId)) {
                        Logger.instance.debug("AgentProfileRequest", "onResult: updating agent details. without conversation id.");
                        return;
                    }
                    controller.dialogManager.getDialogAsync(dialogId).then(config -> {
                        // The profile update is sent only when the dialog exists and its agent ID
                        // equals this request's. The UI refresh below runs either way when
                        // updateUi is set.
                        if (config != null && TextUtils.equals(config.getAgentId(), agentId)) {
                            Logger.instance.debug("AgentProfileRequest", "onResult: Calling agent details callback");
                            controller.sendAgentProfileUpdate(agent, config.isClosed());
                        }
                        Logger.instance.debug("AgentProfileRequest", "got agent details (" + agentId + ") related to dialog ID: " + dialogId);
                        if (updateUi) {
                            Logger.instance.debug("AgentProfileRequest", "Updating ui with agent details! ");
                            controller.formManager.updateAgentUi(dialogId);
                        }
                    }).start();                } else {
                    // An empty body still removes the update request and is reported to the
                    // callback as an error.
                    markDialogAsRead();
                    if (callback != null) {
                        callback.onError(new Exception("Empty response"));
                    }
                }
            }

            @Override
            public void onError(Exception e) {
                // A transport failure removes the pending update request and is forwarded to the
                // callback when one is set.
                Logger.instance.error("AgentProfileRequest", ErrorCode.ERR_000000C6, "JSONException", e);
                markDialogAsRead();
                if (callback != null) {
                    callback.onError(e);
                }
            }
        });

        // This runs just before the request is handed to HttpHandler, not when its response
        // arrives.
        unmarkDialogAsRead();

        HttpHandler.send(request);
    }

}
