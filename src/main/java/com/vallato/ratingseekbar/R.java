package com.vallato.ratingseekbar;

public final class R {

  public static final class attr {

    public static final int rsb_active_color = 0x7f0402d5;
    public static final int rsb_active_text_color = 0x7f0402d6;
    public static final int rsb_inactive_color = 0x7f0402d7;
    public static final int rsb_inactive_text_color = 0x7f0402d8;
    public static final int rsb_max = 0x7f0402d9;
    public static final int rsb_text_size = 0x7f0402da;
  }

  public static final class dimen {

    public static final int rsb_default_height = 0x7f0700f2;
    public static final int rsb_default_label_text_size = 0x7f0700f3;
  }

  public static final class string {

    public static final int rsb_app_name = 0x7f0f00db;
  }

  public static final class styleable {

    public static final int[] rsb_RatingSeekBar = { 0x7f0402d5, 0x7f0402d6, 0x7f0402d7, 0x7f0402d8, 0x7f0402d9, 0x7f0402da };
    public static final int rsb_RatingSeekBar_rsb_active_color = 0;
    public static final int rsb_RatingSeekBar_rsb_active_text_color = 1;
    public static final int rsb_RatingSeekBar_rsb_inactive_color = 2;
    public static final int rsb_RatingSeekBar_rsb_inactive_text_color = 3;
    public static final int rsb_RatingSeekBar_rsb_max = 4;
    public static final int rsb_RatingSeekBar_rsb_text_size = 5;
  }
}
