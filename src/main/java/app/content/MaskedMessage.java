/*
 * Holds one message in two forms, the copy stored in the database and the copy sent to the server,
 * together with whether masking was applied and which source masked it. Both texts are logged
 * through the logger's mask when the object is created.
 */
package app.content;

import logging.Logger;

public class MaskedMessage {
    private String dbMessage;
    private String serverMessage;
    private boolean masked;
    private String maskSource;

    public MaskedMessage(String dbMessage, String serverMessage, boolean masked, String maskSource) {
        this.dbMessage = dbMessage;
        this.serverMessage = serverMessage;
        this.masked = masked;
        this.maskSource = maskSource;
        Logger.instance.debug("MaskedMessage", "dbMessage: " + Logger.instance.mask(dbMessage) + ", serverMessage: " + Logger.instance.mask(serverMessage) + ", isMasked: " + masked);
    }

    public String getDbMessage() {
        return dbMessage;
    }

    public String getMaskSource() {
        return maskSource;
    }

    public String getServerMessage() {
        return serverMessage;
    }

    public boolean isMasked() {
        return masked;
    }

    public void setDbMessage(String dbMessage) {
        this.dbMessage = dbMessage;
    }

    public void setServerMessage(String serverMessage) {
        this.serverMessage = serverMessage;
        // Logs the stored database copy, masked, at warning level; the new server text is not
        // logged here.
        Logger.instance.warn("MaskedMessage", "dbMessage------> " + Logger.instance.mask(dbMessage));
    }
}
