package com.google.firebase.firebase_common;

public final class R {

  public static final class attr {

    public static final int font = 0x7f040186;
    public static final int fontProviderAuthority = 0x7f040188;
    public static final int fontProviderCerts = 0x7f040189;
    public static final int fontProviderFetchStrategy = 0x7f04018a;
    public static final int fontProviderFetchTimeout = 0x7f04018b;
    public static final int fontProviderPackage = 0x7f04018c;
    public static final int fontProviderQuery = 0x7f04018d;
    public static final int fontStyle = 0x7f04018e;
    public static final int fontWeight = 0x7f040190;
  }

  public static final class bool {

    public static final int abc_action_bar_embed_tabs = 0x7f050000;
  }

  public static final class color {

    public static final int notification_action_color_filter = 0x7f0600a0;
    public static final int notification_icon_bg_color = 0x7f0600a1;
    public static final int notification_material_background_media_default_color = 0x7f0600a2;
    public static final int primary_text_default_material_dark = 0x7f0600ae;
    public static final int ripple_material_light = 0x7f0600b3;
    public static final int secondary_text_default_material_dark = 0x7f0600b4;
    public static final int secondary_text_default_material_light = 0x7f0600b5;
  }

  public static final class dimen {

    public static final int compat_button_inset_horizontal_material = 0x7f070059;
    public static final int compat_button_inset_vertical_material = 0x7f07005a;
    public static final int compat_button_padding_horizontal_material = 0x7f07005b;
    public static final int compat_button_padding_vertical_material = 0x7f07005c;
    public static final int compat_control_corner_material = 0x7f07005d;
    public static final int notification_action_icon_size = 0x7f0700e3;
    public static final int notification_action_text_size = 0x7f0700e4;
    public static final int notification_big_circle_margin = 0x7f0700e5;
    public static final int notification_content_margin_start = 0x7f0700e6;
    public static final int notification_large_icon_height = 0x7f0700e7;
    public static final int notification_large_icon_width = 0x7f0700e8;
    public static final int notification_main_column_padding_top = 0x7f0700e9;
    public static final int notification_media_narrow_margin = 0x7f0700ea;
    public static final int notification_right_icon_size = 0x7f0700eb;
    public static final int notification_right_side_padding_top = 0x7f0700ec;
    public static final int notification_small_icon_background_padding = 0x7f0700ed;
    public static final int notification_small_icon_size_as_large = 0x7f0700ee;
    public static final int notification_subtext_size = 0x7f0700ef;
    public static final int notification_top_pad = 0x7f0700f0;
    public static final int notification_top_pad_large_text = 0x7f0700f1;
  }

  public static final class drawable {

    public static final int notification_action_background = 0x7f0800dd;
    public static final int notification_bg = 0x7f0800de;
    public static final int notification_bg_low = 0x7f0800df;
    public static final int notification_bg_low_normal = 0x7f0800e0;
    public static final int notification_bg_low_pressed = 0x7f0800e1;
    public static final int notification_bg_normal = 0x7f0800e2;
    public static final int notification_bg_normal_pressed = 0x7f0800e3;
    public static final int notification_icon_background = 0x7f0800e4;
    public static final int notification_template_icon_bg = 0x7f0800e5;
    public static final int notification_template_icon_low_bg = 0x7f0800e6;
    public static final int notification_tile_bg = 0x7f0800e7;
    public static final int notify_panel_notification_icon_bg = 0x7f0800e8;
  }

  public static final class id {

    public static final int action0 = 0x7f09000a;
    public static final int action_container = 0x7f090012;
    public static final int action_divider = 0x7f090014;
    public static final int action_image = 0x7f090015;
    public static final int action_text = 0x7f09001c;
    public static final int actions = 0x7f09001d;
    public static final int async = 0x7f090030;
    public static final int blocking = 0x7f09003a;
    public static final int cancel_action = 0x7f090050;
    public static final int chronometer = 0x7f090078;
    public static final int end_padder = 0x7f0900a3;
    public static final int forever = 0x7f0900bc;
    public static final int icon = 0x7f0900c9;
    public static final int icon_group = 0x7f0900ca;
    public static final int info = 0x7f0900d5;
    public static final int italic = 0x7f0900d7;
    public static final int line1 = 0x7f0900e5;
    public static final int line3 = 0x7f0900e6;
    public static final int media_actions = 0x7f0900f5;
    public static final int normal = 0x7f090106;
    public static final int notification_background = 0x7f09010a;
    public static final int notification_main_column = 0x7f09010b;
    public static final int notification_main_column_container = 0x7f09010c;
    public static final int right_icon = 0x7f09012d;
    public static final int right_side = 0x7f09012e;
    public static final int status_bar_latest_event_content = 0x7f090175;
    public static final int text = 0x7f090189;
    public static final int text2 = 0x7f09018a;
    public static final int time = 0x7f09019c;
    public static final int title = 0x7f0901a2;
  }

  public static final class integer {

    public static final int cancel_button_image_alpha = 0x7f0a0004;
    public static final int google_play_services_version = 0x7f0a0008;
    public static final int status_bar_notification_info_maxnum = 0x7f0a000f;
  }

  public static final class layout {

    public static final int notification_action = 0x7f0c004e;
    public static final int notification_action_tombstone = 0x7f0c004f;
    public static final int notification_media_action = 0x7f0c0050;
    public static final int notification_media_cancel_action = 0x7f0c0051;
    public static final int notification_template_big_media = 0x7f0c0052;
    public static final int notification_template_big_media_custom = 0x7f0c0053;
    public static final int notification_template_big_media_narrow = 0x7f0c0054;
    public static final int notification_template_big_media_narrow_custom = 0x7f0c0055;
    public static final int notification_template_custom_big = 0x7f0c0056;
    public static final int notification_template_icon_group = 0x7f0c0057;
    public static final int notification_template_lines_media = 0x7f0c0058;
    public static final int notification_template_media = 0x7f0c0059;
    public static final int notification_template_media_custom = 0x7f0c005a;
    public static final int notification_template_part_chronometer = 0x7f0c005b;
    public static final int notification_template_part_time = 0x7f0c005c;
  }

  public static final class string {

    public static final int common_google_play_services_unknown_issue = 0x7f0f0056;
    public static final int status_bar_notification_info_overflow = 0x7f0f00ec;
  }

  public static final class style {

    public static final int TextAppearance_Compat_Notification = 0x7f100162;
    public static final int TextAppearance_Compat_Notification_Info = 0x7f100163;
    public static final int TextAppearance_Compat_Notification_Info_Media = 0x7f100164;
    public static final int TextAppearance_Compat_Notification_Line2 = 0x7f100165;
    public static final int TextAppearance_Compat_Notification_Line2_Media = 0x7f100166;
    public static final int TextAppearance_Compat_Notification_Media = 0x7f100167;
    public static final int TextAppearance_Compat_Notification_Time = 0x7f100168;
    public static final int TextAppearance_Compat_Notification_Time_Media = 0x7f100169;
    public static final int TextAppearance_Compat_Notification_Title = 0x7f10016a;
    public static final int TextAppearance_Compat_Notification_Title_Media = 0x7f10016b;
    public static final int Widget_Compat_NotificationActionContainer = 0x7f100211;
    public static final int Widget_Compat_NotificationActionText = 0x7f100212;
  }

  public static final class styleable {

    public static final int[] FontFamily = { 0x7f040188, 0x7f040189, 0x7f04018a, 0x7f04018b, 0x7f04018c, 0x7f04018d };
    public static final int FontFamily_fontProviderAuthority = 0;
    public static final int FontFamily_fontProviderCerts = 1;
    public static final int FontFamily_fontProviderFetchStrategy = 2;
    public static final int FontFamily_fontProviderFetchTimeout = 3;
    public static final int FontFamily_fontProviderPackage = 4;
    public static final int FontFamily_fontProviderQuery = 5;
    public static final int[] FontFamilyFont = { 0x01010532, 0x01010533, 0x0101053f, 0x0101056f, 0x01010570, 0x7f040186, 0x7f04018e, 0x7f04018f, 0x7f040190, 0x7f0403db };
    public static final int FontFamilyFont_android_font = 0;
    public static final int FontFamilyFont_android_fontStyle = 2;
    public static final int FontFamilyFont_android_fontVariationSettings = 4;
    public static final int FontFamilyFont_android_fontWeight = 1;
    public static final int FontFamilyFont_android_ttcIndex = 3;
    public static final int FontFamilyFont_font = 5;
    public static final int FontFamilyFont_fontStyle = 6;
    public static final int FontFamilyFont_fontVariationSettings = 7;
    public static final int FontFamilyFont_fontWeight = 8;
    public static final int FontFamilyFont_ttcIndex = 9;
  }
}
