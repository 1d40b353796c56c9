package app.request;

import java.util.List;

/** Where SendFileRestRequest posts: the REST host, the account and conversation, and the pinning tags. */
public class UploadParams {
    public final String host;
    public final String accountId;
    public final String conversationId;
    public final List<String> tags;

    public UploadParams(String host, String accountId, String conversationId, List<String> tags) {
        this.host = host;
        this.accountId = accountId;
        this.conversationId = conversationId;
        this.tags = tags;
    }
}
