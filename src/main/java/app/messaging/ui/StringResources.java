/*
 * Int keys naming string resources. As literal-initialized static finals they are compiled into
 * each reader, which must be rebuilt if a value changes.
 */
package app.messaging.ui;

public final class StringResources {
  public static final int lp_accessibility_links = 2131689472;

  public static final int lp_ttr_message_days = 2131689473;

  public static final int lp_ttr_message_hours = 2131689474;

  public static final int lp_ttr_message_minutes = 2131689475;

  public static final int lp_unread_message = 2131689476;

  public static final int lpmessaging_ui_quick_replies_count = 2131689477;

  public static final int mtrl_badge_content_description = 2131689478;
}
