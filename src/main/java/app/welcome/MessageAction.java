package app.welcome;

/** An action the conversation screen is asked to take on a message (MessageListener.onMessageAction). */
public interface MessageAction {
}
