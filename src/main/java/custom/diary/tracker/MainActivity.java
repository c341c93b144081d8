/*
 * Hosts the app's five main screens in a swipeable ViewPager driven by a bottom NavigationTabBar,
 * and decides what the back button does. On back, the calendar, stats, correlations and export
 * fragments are asked in turn. Only if they allow it does the activity either show a two-step
 * rating dialog (when go_ask_rate is set and rated is not) or close. Static helpers store and read
 * any object as Gson JSON in the default shared preferences, and showTip uses them to show a
 * rotating tip through FragmentCalendar every third call. Stopping the activity stops the
 * calendar's timers.
 */
package custom.diary.tracker;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.view.Window;
import android.view.WindowManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.shashank.sony.fancygifdialoglib.FancyGifDialog;
import com.shashank.sony.fancygifdialoglib.FancyGifDialogListener;

import custom.diary.library.ntb.NavigationTabBar;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends FragmentActivity{

    /**
     * Created in onCreate before initUI, which attaches it to the pager. Its positions 0 to 4 must
     * line up with the order of the tab models built in initUI.
     */
    public SectionPagerAdapter mAdapter;
    private Bundle ownedItems;

    private ServiceConnection mServiceConn;

    /**
     * Static, so the count is shared by every showTip caller and is never saved; it starts from
     * zero again only when the process does.
     */
    private static int tipsCounter=0;
    private static final int SHOW_TIP_EVERY=3;
    /**
     * Reloaded from preferences at the start of every showTip call, so its previous value never
     * carries over.
     */
    private static boolean stopShowingTips =false;

    public static String mySKU = "pro_version";
    public static String devPayload = "pro_version_purchase";
    public static Boolean correlatePRO = true;

    /**
     * Set in askForFeedback so the nested dialog listeners can reach the activity, because inside
     * an anonymous listener this names the listener, not the activity.
     */
    private  MainActivity mainActivity;

    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because the system rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Colouring the status bar needs the API 21 window calls, and the system-bar-backgrounds
        // flag must be set for setStatusBarColor to take effect.
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(getApplicationContext(), R.color.status_bar_color));

        }

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        setContentView(R.layout.main_activity);
        mAdapter = new SectionPagerAdapter(getSupportFragmentManager());

        initUI();

    }


    private void initUI() {
        final ViewPager viewPager = findViewById(R.id.vp_horizontal_ntb);
        viewPager.setAdapter(mAdapter);
        // With five pages, a limit of five keeps every page's fragment instantiated from the first
        // layout on. Swiping never rebuilds a page, and tellFragments finds every back-handling
        // fragment in the manager.
        viewPager.setOffscreenPageLimit(5);
        final String[] colors = getResources().getStringArray(R.array.default_preview);

        final NavigationTabBar navigationTabBar = findViewById(R.id.ntb_horizontal);

        //set the graphical properties of the navigation bar
        navigationTabBar.setActiveColor(ContextCompat.getColor(getApplicationContext(), R.color.navbar_active_icon_color));
        navigationTabBar.setInactiveColor(ContextCompat.getColor(getApplicationContext(), R.color.navbar_inactive_icon_color));
        navigationTabBar.setBgColor(ContextCompat.getColor(getApplicationContext(), R.color.navbar_background_color));

        //create the navbar models
        final ArrayList<NavigationTabBar.Model> models = new ArrayList<>();
        // These five models must stay in the same order as SectionPagerAdapter.getItem (calendar
        // 0, stats 1, correlations 2, export 3, settings 4), because the bar selects pages by
        // index.
        models.add(
                new NavigationTabBar.Model.Builder(
                        getResources().getDrawable(R.drawable.calendar),
                        ContextCompat.getColor(getApplicationContext(), R.color.navbar_selected_color))
                        .title(getString(R.string.calendar_badge_name))
                        .build()
        );
        models.add(
                new NavigationTabBar.Model.Builder(
                        getResources().getDrawable(R.drawable.stats),
                        ContextCompat.getColor(getApplicationContext(), R.color.navbar_selected_color))
                        .title(getString(R.string.stats_badge_name))
                        .build()
        );
        models.add(
                new NavigationTabBar.Model.Builder(
                        getResources().getDrawable(R.drawable.correlation),
                        ContextCompat.getColor(getApplicationContext(), R.color.navbar_selected_color))
                        .title(getString(R.string.correlations_badge_name))
                        .build()
        );
        models.add(
                new NavigationTabBar.Model.Builder(
                        getResources().getDrawable(R.drawable.export),
                        ContextCompat.getColor(getApplicationContext(), R.color.navbar_selected_color))
                        .title(getString(R.string.export_badge_name))
                        .build()
        );
        models.add(
                new NavigationTabBar.Model.Builder(
                        getResources().getDrawable(R.drawable.menu),
                        ContextCompat.getColor(getApplicationContext(), R.color.navbar_selected_color))
                        .title(getString(R.string.settings_badge_name))
                        .build()
        );

        navigationTabBar.setModels(models);

        // Binds the bar to the pager and starts on page 0, the calendar.
        navigationTabBar.setViewPager(viewPager, 0);
        navigationTabBar.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(final int position) {
                // Selecting a page hides that tab's badge. Badges of tabs not yet visited stay
                // shown.
                navigationTabBar.getModels().get(position).hideBadge();
            }

            @Override
            public void onPageScrollStateChanged(final int i) {
            }
        });

        // show the badges one after the other
        navigationTabBar.postDelayed(new Runnable() {
            @Override
            public void run() {
                // After the outer 500 ms delay, badge i appears i*100 ms later. With five tabs
                // they appear at 0, 100, 200, 300 and 400 ms, the last one 900 ms after initUI
                // posted the runnable.
                for (int i = 0; i < navigationTabBar.getModels().size(); i++) {
                    // Copied into a final local so each delayed runnable shows its own tab's
                    // badge.
                    final NavigationTabBar.Model model = navigationTabBar.getModels().get(i);
                    navigationTabBar.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            model.showBadge();
                        }
                    }, i * 100);
                }
            }
        }, 500);
    }

    /**
     * While any fragment refuses, back does nothing. When allowed, it opens the rating dialog
     * instead of leaving if go_ask_rate is true and rated is false. Both default to false, so
     * until go_ask_rate is saved as true the activity just closes.
     */
    @Override
    public void onBackPressed (){
        //the fragments handle the back button first; only if all of them allow it,
        //the app asks for feedback or quits the MainActivity

        Boolean goAskRate = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("go_ask_rate", false);
        Boolean alreadyRated = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("rated", false);

        getFragmentManager().getBackStackEntryCount();

        Boolean fragmentsAllowBack = tellFragments();
        if(fragmentsAllowBack) {
            // askForFeedback clears go_ask_rate, so the next back press closes the activity unless
            // the flag is set true again.
            if (goAskRate && !alreadyRated) {
                askForFeedback();
            }
            else
                super.onBackPressed();
        }
    }

    /**
     * Tell the fragments that the user pressed the back button
     */
    private Boolean tellFragments() {
        // Only fragments the support manager currently holds are asked, and null entries are
        // skipped. An empty list leaves allowBack true.
        List<Fragment> listFrag = getSupportFragmentManager().getFragments();
        Boolean allowBack= true;
        // Because && short-circuits, once one fragment refuses, the later fragments' onBackPressed
        // is not called, so only the first refusing fragment reacts to the press. FragmentSettings
        // is never asked.
        for (Fragment fragment : listFrag) {
            if (fragment != null) {
                if(fragment instanceof FragmentCalendar) {
                    allowBack = allowBack && ((FragmentCalendar) fragment).onBackPressed();
                }
            }
            if (fragment != null) {
                if(fragment instanceof FragmentStats) {
                    allowBack = allowBack && ((FragmentStats) fragment).onBackPressed();
                }
            }

            if (fragment != null) {
                if(fragment instanceof FragmentCorrelations) {
                    allowBack = allowBack && ((FragmentCorrelations) fragment).onBackPressed();
                }
            }

            if (fragment != null) {
                if(fragment instanceof FragmentExport) {
                    allowBack = allowBack && ((FragmentExport) fragment).onBackPressed();
                }
            }
        }
        return allowBack;
    }

    /**
     * Custom dialog that asks the user for feedback.
     */
    public void askForFeedback() {

        // Each outcome of the dialogs is logged to Firebase Analytics under its own event name.
        mFirebaseAnalytics.logEvent("ask_for_feedback", null);

        mainActivity = this;

        // The first dialog can't be dismissed without pressing a button. Yes opens a second dialog
        // offering to rate; no marks the app as rated and closes the activity.
        new FancyGifDialog.Builder(this)
                .setTitle(getString(R.string.rate_title))
                .setMessage(getString(R.string.rate_title))
                .setNegativeBtnText(getString(R.string.no))
                .setPositiveBtnBackground("#FF4081")
                .setPositiveBtnText(getString(R.string.yes))
                .setNegativeBtnBackground("#FFA9A7A8")
                .setGifResource(R.drawable.tutorial_0_hello)
                .isCancellable(false)
                .OnPositiveClicked(new FancyGifDialogListener() {
                    @Override
                    public void OnClick() {
                        // Refusing here logs and closes the activity without saving rated. Since
                        // go_ask_rate was already cleared, the prompt does not return unless that
                        // flag is set true again.
                        new FancyGifDialog.Builder(mainActivity)
                                .setTitle(getString(R.string.you_like_it_title))
                                .setMessage(getString(R.string.rate_desc))
                                .setNegativeBtnText(getString(R.string.cancel))
                                .setPositiveBtnBackground("#FF4081")
                                .setPositiveBtnText(getString(R.string.yes_sure))
                                .setNegativeBtnBackground("#FFA9A7A8")
                                .setGifResource(R.drawable.hooray)
                                .isCancellable(false)
                                .OnPositiveClicked(new FancyGifDialogListener() {
                                    @Override
                                    public void OnClick() {
                                        Uri uri = Uri.parse("market://details?id=" + getPackageName());
                                        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                                        // NO_HISTORY keeps the store page out of the history
                                        // stack, and MULTIPLE_TASK with NEW_DOCUMENT opens it as a
                                        // separate task.
                                        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                                        try {
                                            startActivity(goToMarket);
                                        } catch (ActivityNotFoundException e) {
                                            // When no app handles the market URI, the same listing
                                            // is opened through its web address instead.
                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
                                        }


                                        //save in preferences that the user rated the app
                                        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                                        SharedPreferences.Editor e = p.edit();
                                        // Saved right after the store is launched, whether or not
                                        // the user actually rates. From then on onBackPressed
                                        // never offers the dialog.
                                        e.putBoolean("rated", true);
                                        // commit writes synchronously, so the flag is stored
                                        // before the handler goes on.
                                        e.commit();

                                        mFirebaseAnalytics.logEvent("rate_app", null);
                                    }
                                })
                                .OnNegativeClicked(new FancyGifDialogListener() {
                                    @Override
                                    public void OnClick() {
                                        mFirebaseAnalytics.logEvent("refuse_to_rate", null);
                                        finish();
                                    }

                                })
                                .build();
                    }
                })
                .OnNegativeClicked(new FancyGifDialogListener() {
                    @Override
                    public void OnClick() {

                        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        SharedPreferences.Editor e = p.edit();
                        // Declining also sets rated, so a user who does not like the app is never
                        // asked again.
                        e.putBoolean("rated", true);
                        e.commit();

                        mFirebaseAnalytics.logEvent("dont_like", null);

                        finish();
                    }
                })
                .build();

        // Runs as soon as the first dialog is built, before any button is pressed. The prompt is
        // therefore offered once each time go_ask_rate is set to true.
        setAskForFeedbackOK(false);
    }

    /**
     * Stores go_ask_rate, the flag onBackPressed checks before opening the rating dialog. Passing
     * true arms one prompt for a later back press, and askForFeedback passes false.
     */
    public void setAskForFeedbackOK(Boolean val) {
        //save in preferences whether there is the need to ask for feedback
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = p.edit();
        editor.putBoolean("go_ask_rate", val);
        editor.commit();
    }

    /**
     * Builds one new fragment per fixed position. FragmentPagerAdapter calls getItem only when the
     * fragment manager has no fragment stored for that position.
     */
    public class SectionPagerAdapter extends FragmentPagerAdapter {
        public SectionPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            switch (i) {
                case 0:
                    return new FragmentCalendar();
                case 1:
                    return new FragmentStats();
                case 2:
                    return new FragmentCorrelations();
                case 3:
                    return new FragmentExport();
                case 4:
                    return new FragmentSettings();
                // Positions outside 0 to 4 give null. getCount of 5 keeps the pager from asking
                // for them.
                default:
                    return null;
            }
        }

        @Override
        public int getCount() {
            return 5;
        }
    }


    /**
     * When the activity is stopped, stop all the running timers
     */
    @Override
    public void onStop() {
        super.onStop();
        // A static call, so the calendar's timers stop whichever page is showing.
        FragmentCalendar.stopTimers();
    }

    /**
     * Serializes obj to JSON with Gson and stores it as a string under key in the default shared
     * preferences. loadObject reads it back given the matching type.
     */
    public static void saveObject(Context context,Object obj,String key) {
        SharedPreferences p = PreferenceManager
                .getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefsEditor = p.edit();
        Gson gson = new Gson();
        String json = gson.toJson(obj);
        prefsEditor.putString(key, json);
        prefsEditor.commit();

    }
    /**
     * Returns a plain Object that the caller casts to the type it passed in. The Type lets Gson
     * rebuild generic types such as lists.
     */
    public static Object loadObject(Context context,Type typeOfObject,String key) {
        SharedPreferences p = PreferenceManager
                .getDefaultSharedPreferences(context);
        Gson gson = new Gson();
        String json = p.getString(key, "");
        return gson.fromJson(json, typeOfObject);
    }
    /**
     * Every SHOW_TIP_EVERY-th call shows the next of the tips in a one-page tutorial without an
     * ID, whose checkbox saves stop_showing_tips; once that is saved, no tip is shown.
     */
    public static void showTip(Context context){
        // Only null is tested, so any stored value, even false, counts as stopped.
        stopShowingTips = loadObject(context, Boolean.class, "stop_showing_tips") != null;
        if(stopShowingTips) return;
        tipsCounter++;
        // With SHOW_TIP_EVERY at 3, calls 3, 6, 9 and so on show a tip. Other calls only advance
        // the counter.
        if(tipsCounter % SHOW_TIP_EVERY == 0) {
            String[] tips = context.getResources().getStringArray(R.array.tips);
            ArrayList<Integer> images = new ArrayList<>();
            ArrayList<Spannable> texts = new ArrayList<>();
            images.add(R.drawable.tip);
            // Picks tip (counter / 3) modulo the tip count. With four tips, call 3 shows tip 1,
            // call 6 tip 2, call 9 tip 3 and call 12 tip 0.
            texts.add(new SpannableStringBuilder(tips[(tipsCounter / SHOW_TIP_EVERY) % tips.length]));
            // Passes one image and one text, so the tutorial has a single page.
            FragmentCalendar.showTutorial(context, images, texts, null);
        }
    }


}
