package custom.diary.tracker;

import android.content.Context;
import android.support.v7.widget.DefaultItemAnimator;

/**
 * Animator of the event cards: the support library's default insert, remove and change
 * animations. The context is taken as the caller passes it; the defaults do not need it.
 */
public class ItemAnimator extends DefaultItemAnimator {

    public ItemAnimator(Context context) {
        // The animator is built only from the default constructor; nothing about the animations is
        // changed here.
        super();
    }
}
