package app.conversation;

/**
 * The agent's details as the host is told of them after a brand's agent is fetched.
 */
public class AgentDetails {
    public String firstName;
    public String lastName;
    public String nickname;
    public String avatarUrl;
    public String employeeId;
    public String brandId;
}
