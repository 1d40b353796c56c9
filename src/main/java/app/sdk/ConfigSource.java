package app.sdk;

import api.EngagementInfo;
import app.config.HistoryDateType;
import app.config.HistoryState;
import infra.ConfigEntry;
import model.WelcomeMessage;

/**
 * How the host shows a conversation: the engagement it was opened for, the welcome message, and
 * which history to show (all of it by default, with no day limit).
 */
public class ConfigSource implements java.io.Serializable {

    private ConfigEntry entry;
    private EngagementInfo engagementInfo;
    private boolean readOnly;
    private final WelcomeMessage welcomeMessage = new WelcomeMessage("");
    private final HistoryState historyState = HistoryState.ALL;
    private final int historyDays = -1;
    private final HistoryDateType historyDateType = HistoryDateType.startConversationDate;

    public ConfigEntry getEntry() {
        return entry;
    }

    public void setEntry(ConfigEntry entry) {
        this.entry = entry;
    }

    /** Whether the conversation opens read-only. */
    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public EngagementInfo getEngagementInfo() {
        return engagementInfo;
    }

    public void setEngagementInfo(EngagementInfo engagementInfo) {
        this.engagementInfo = engagementInfo;
    }

    /** Blank unless the host set one; a blank message is replaced by the default first message. */
    public WelcomeMessage getWelcomeMessage() {
        return welcomeMessage;
    }

    public HistoryState getHistoryState() {
        return historyState;
    }

    public boolean isHistoryLimited() {
        return historyDays != -1;
    }

    /** -1 means no limit. */
    public int getHistoryDays() {
        return historyDays;
    }

    public HistoryDateType getHistoryDateType() {
        return historyDateType;
    }
}
