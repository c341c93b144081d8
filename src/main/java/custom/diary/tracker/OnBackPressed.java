package custom.diary.tracker;

/**
 * This interface is to allow the Main Activity to verify whether the back button pressed action is allowed by the fragments
 */
public interface OnBackPressed {
    /**
     * Return true to let the activity go on handling back, false to consume the press.
     */
    Boolean onBackPressed();
}
