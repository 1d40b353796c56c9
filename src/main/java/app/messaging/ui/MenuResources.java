/*
 * Int keys for three menu resources, inlined as constants into any class that reads them.
 */
package app.messaging.ui;

public final class MenuResources {
  public static final int lpmessaging_ui_action_mode_item_menu = 2131558400;

  public static final int lpmessaging_ui_item_conversation_actions_menu = 2131558401;

  public static final int lpmessaging_ui_item_copy_menu = 2131558402;
}
