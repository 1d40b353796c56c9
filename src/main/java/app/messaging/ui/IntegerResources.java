/*
 * Int keys for integer resources, compiled into each reader as constants in the same way as the
 * other resource classes here.
 */
package app.messaging.ui;

public final class IntegerResources {
  public static final int abc_config_activityDefaultDur = 2131361792;

  public static final int abc_config_activityShortDur = 2131361793;

  public static final int app_bar_elevation_anim_duration = 2131361794;

  /**
   * Suffixes such as _ms, _seconds or InMinutes describe the value looked up with a key. The int
   * in this class is only the key, so using it directly as a duration or a count gives a
   * meaningless number.
   */
  public static final int background_timeout_short_ms = 2131361795;

  public static final int bottom_sheet_slide_duration = 2131361796;

  public static final int cancel_button_image_alpha = 2131361797;

  public static final int config_tooltipAnimTime = 2131361798;

  public static final int csatSurveyExpirationInMinutes = 2131361799;

  public static final int design_snackbar_text_max_lines = 2131361800;

  public static final int design_tab_indicator_anim_duration_ms = 2131361801;

  public static final int document_upload_timeout_ms = 2131361802;

  public static final int download_file_timeout_ms = 2131361803;

  public static final int encryptionVersion = 2131361804;

  public static final int full_image_compression_rate = 2131361805;

  public static final int full_image_longer_dimension_resize = 2131361806;

  public static final int google_play_services_version = 2131361807;

  public static final int hide_password_duration = 2131361808;

  public static final int idp_num_history_conversation = 2131361809;

  public static final int image_upload_timeout_ms = 2131361810;

  public static final int lp_calendar_week_offset = 2131361811;

  public static final int lp_image_thumbnail_blur_radius = 2131361812;

  public static final int lp_messaging_buffer_expiration_seconds = 2131361813;

  public static final int lp_mic_tooltip_display_time_ms = 2131361814;

  public static final int lp_mic_tooltip_long_press_delay_ms = 2131361815;

  public static final int lp_offline_messages_for_pcs_behavior = 2131361816;

  public static final int lp_offline_progress_bar_animation_duration = 2131361817;

  public static final int lp_offline_progress_bar_weight = 2131361818;

  public static final int lp_on_recording_max_time_vibrate_ms = 2131361819;

  public static final int lp_quick_replies_button_text_limit = 2131361820;

  public static final int lp_record_max_time_seconds = 2131361821;

  public static final int lp_sc_carousel_navigation_buttons_appearance = 2131361822;

  public static final int lp_speech_recognition_input_complete_silence_length_millis = 2131361823;

  public static final int lp_voice_video_end_call_button_type = 2131361824;

  public static final int lp_welcome_message_delay_in_seconds = 2131361825;

  /**
   * The values jump from 2131361825 on the previous field to 2131361833 here, so keys are ordered
   * but not contiguous.
   */
  public static final int max_image_size_kb = 2131361833;

  public static final int max_number_stored_documents = 2131361834;

  public static final int max_number_stored_images = 2131361835;

  public static final int max_number_stored_voice_files = 2131361836;

  public static final int message_receive_icons = 2131361837;

  public static final int mtrl_badge_max_character_count = 2131361838;

  public static final int mtrl_btn_anim_delay_ms = 2131361839;

  public static final int mtrl_btn_anim_duration_ms = 2131361840;

  public static final int mtrl_calendar_header_orientation = 2131361841;

  public static final int mtrl_calendar_selection_text_lines = 2131361842;

  public static final int mtrl_calendar_year_selector_span = 2131361843;

  public static final int mtrl_card_anim_delay_ms = 2131361844;

  public static final int mtrl_card_anim_duration_ms = 2131361845;

  public static final int mtrl_chip_anim_duration = 2131361846;

  public static final int mtrl_tab_indicator_anim_duration_ms = 2131361847;

  public static final int recycler_view_cache_size = 2131361848;

  public static final int sendingMessageTimeoutInMinutes = 2131361849;

  public static final int show_password_duration = 2131361850;

  public static final int snackbar_duration_for_accessibility = 2131361851;

  public static final int status_bar_notification_info_maxnum = 2131361852;

  public static final int structured_content_button_no_text_lines = 2131361853;

  public static final int structured_content_map_zoom = 2131361854;

  public static final int thumbnail_longer_dimension_resize = 2131361855;

  public static final int ttrFirstTimeDelaySeconds = 2131361856;

  public static final int ttrShowFrequencyInSeconds = 2131361857;

  public static final int ttr_duration = 2131361858;

  public static final int voice_upload_timeout_ms = 2131361860;
}
