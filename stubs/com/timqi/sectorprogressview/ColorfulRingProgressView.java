// Stand-in for the sectorprogressview library's ColorfulRingProgressView: the app only declares a field of this type.
package com.timqi.sectorprogressview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws nothing, unlike the library's view, which draws a progress ring.
 */
public class ColorfulRingProgressView extends View {

    public ColorfulRingProgressView(Context context) {
        super(context);
    }

    public ColorfulRingProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
