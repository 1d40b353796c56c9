/*
 * Int keys for text resources, compiled as constants into every reader.
 */
package app.messaging.ui;

public final class TextResources {
  public static final int lp_feedback_array = 2130903045;

  public static final int lp_message_status_accessibility_text = 2130903046;

  public static final int message_receive_text = 2130903047;
}
