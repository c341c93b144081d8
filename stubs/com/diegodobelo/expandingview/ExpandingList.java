// Stand-in for the expandingview library's ExpandingList: the app only declares a field of this type.
package com.diegodobelo.expandingview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class ExpandingList extends View {

    public ExpandingList(Context context) {
        super(context);
    }

    public ExpandingList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
