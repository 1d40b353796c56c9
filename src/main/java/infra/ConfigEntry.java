package infra;

/**
 * The engagement entry of a conversation view; its id is replaced when a newer engagement is
 * fetched.
 */
public class ConfigEntry implements java.io.Serializable {

    private String engagementId;

    public String getEngagementId() {
        return engagementId;
    }

    public void setEngagementId(String engagementId) {
        this.engagementId = engagementId;
    }
}
