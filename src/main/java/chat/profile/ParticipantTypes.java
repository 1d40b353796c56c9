/*
 * Holds the participant role enum, which event JSON names by role.
 */
package chat.profile;

public class ParticipantTypes {

    public enum Role {
        CONSUMER, AGENT, ASSIGNED_AGENT, CONTROLLER;

        /** Null for a missing or unknown role. */
        public static Role fromString(String role) {
            // The match ignores case: "assigned_agent" gives ASSIGNED_AGENT, but "assigned-agent"
            // gives null.
            for (Role value : values()) {
                if (value.name().equalsIgnoreCase(role)) {
                    return value;
                }
            }
            return null;
        }
    }
}
