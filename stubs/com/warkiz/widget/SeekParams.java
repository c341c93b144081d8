// Stand-in for the IndicatorSeekBar library: passed to onSeeking; the app reads nothing from it.
package com.warkiz.widget;

/**
 * Has no fields, unlike the library's SeekParams, which carries progress and fromUser.
 */
public class SeekParams {

    SeekParams() {
    }
}
