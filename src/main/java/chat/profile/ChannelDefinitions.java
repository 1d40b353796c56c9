package chat.profile;

public class ChannelDefinitions {

    /** Stored by name. */
    public enum ChannelType { MESSAGING, COBROWSE }
}
