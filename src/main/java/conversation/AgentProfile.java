package conversation;

/** The agent details handed to the host when an agent profile changes. */
public class AgentProfile {
    public String nickname;
    public String avatarUrl;
    public String title;
    public String description;
    public String location;
    public String url;
}
