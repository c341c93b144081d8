/*
 * Holds the app's custom permission name as a string constant.
 */
package custom.diary.tracker;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="custom.diary.tracker.permission.C2D_MESSAGE";
  }
}
