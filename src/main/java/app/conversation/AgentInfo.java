/*
 * Holds one conversation user's profile. First name, last name and role are fixed at construction,
 * the other fields stay null until set, and several getters answer from another field.
 */
package app.conversation;

import chat.profile.ParticipantTypes;

/** A user of a conversation (a row of the users table): an agent or controller profile. */
public class AgentInfo {
    private final String firstName;
    private final String lastName;
    private final ParticipantTypes.Role role;
    /**
     * Written only through setDisplayName.
     */
    private String nickname;
    private String accountId;
    private String description;
    private String agentId;
    private String avatarUrl;
    private String privateMail;

    public AgentInfo(String firstName, String lastName, ParticipantTypes.Role role) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.role = role;
    }

    public String getFirstName() { return firstName; }
    public String getLastName() { return lastName; }
    public ParticipantTypes.Role getRole() { return role; }
    public String getNickname() { return nickname; }
    /**
     * Stores the display name as the nickname that getNickname returns.
     */
    public void setDisplayName(String displayName) { this.nickname = displayName; }
    public String getAccountId() { return accountId; }
    public void setAccountId(String accountId) { this.accountId = accountId; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getAgentId() { return agentId; }
    public void setAgentId(String agentId) { this.agentId = agentId; }
    /**
     * Answers with the agent id; there is no separate employee id field.
     */
    public String getEmployeeId() { return agentId; }
    public String getAvatarUrl() { return avatarUrl; }
    public void setAvatarUrl(String avatarUrl) { this.avatarUrl = avatarUrl; }
    public String getPrivateMail() { return privateMail; }
    public void setPrivateMail(String privateMail) { this.privateMail = privateMail; }
    /** The profile's title is its description line. */
    public String getTitle() { return description; }
    /**
     * Always null, because no location is stored.
     */
    public String getLocation() { return null; }
    /**
     * Answers with the avatar address.
     */
    public String getUrl() { return avatarUrl; }
}
