/*
 * Base activity for the app's screens. onCreate installs the subclass layout and the Up arrow, and
 * onPostCreate reports the theme colour and posts the delayed ad hook. onOptionsItemSelected turns
 * Home into navigation to the first parent activity class that loads. Subclasses override the
 * boolean hooks to switch the toolbar, Up and detail behaviour. The nested ThemeChecker matches a
 * theme's resource name against a family word.
 */
package com.mivorio.dev845013.app1023658;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Locale;

/**
 * Base of the app's screens. onCreate sets the screen's layout through the setContentView() hook
 * and then sets up the action bar, so a screen can call setToolbarTitle and look its views up as
 * soon as super.onCreate returns.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    /**
     * Created on the thread that constructs the activity, the main thread, so posted work runs
     * after the current lifecycle call returns.
     */
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout goes in before the action bar is configured. A theme with no action bar
        // leaves getSupportActionBar null, and that case is skipped.
        setContentView();

        if (isToolbarEnabled()) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    /**
     * The screen's views exist only once the subclass's onCreate has finished (the transport
     * controls are inflated from a stub there), so the toolbar colour and the delayed ad load are
     * handed over from here.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled()) {
            // Passes the colour ThemeUtils resolves for colorPrimary and -1 for the text colour,
            // so overriders must choose a text colour themselves.
            onToolbarSwatchReady(ThemeUtils.getColor(this, R.attr.colorPrimary), -1);
        }
        // Posting runs the ad load after the current main-thread message, so after the screen's
        // setup. A screen already finishing by then skips it.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    /** Sets the screen's content view. */
    protected abstract void setContentView();

    protected boolean isToolbarEnabled() {
        return true;
    }

    /** Whether the toolbar offers Up to a parent screen. */
    protected boolean isParentReachable() {
        return false;
    }

    /** Class names of the parent screens Up may go to, the first one found is used. */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    /** A detail screen goes Up by going back. */
    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    /**
     * Receives the toolbar's colour and its text colour once the screen is set up; -1 means the
     * colour is not known.
     */
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    }

    /** Posted once after the screen is created, for the screen's second ad load. */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /**
     * Ends a screen's onCreateOptionsMenu after it has inflated its own items. The screens have
     * no common items to add, so addDefaultItems adds nothing. Returns true so the menu shows.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaultItems) {
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home is handled only when the screen offers Up. Otherwise, as for any item a screen
        // inflated, the selection falls through to the framework.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // A detail screen just finishes, going back to whatever started it. Other screens
            // first start the parent with CLEAR_TOP, which clears the activities above an existing
            // instance of it, then finish as well, even when no parent class loads.
            if (!isDetailActivity()) {
                Class<?> parent = findParentClass();
                if (parent != null) {
                    Intent intent = new Intent(this, parent);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tries the names in order and returns the first that loads and is an Activity subclass. A
     * name that loads but is not an activity is skipped like an unknown one, and a null or empty
     * array gives null.
     */
    private Class<?> findParentClass() {
        String[] names = getParentClassNamesArray();
        if (names != null) {
            for (String name : names) {
                try {
                    Class<?> parent = Class.forName(name);
                    if (Activity.class.isAssignableFrom(parent)) {
                        return parent;
                    }
                } catch (ClassNotFoundException e) {
                    // not part of this app; try the next one
                }
            }
        }
        return null;
    }

    /** Tells whether a screen's theme belongs to a theme family, e.g. "material". */
    public static class ThemeChecker {
        /**
         * Uses the activity's own manifest theme when it has one, falls back to the application
         * theme, and answers false when neither is set. The match is a case-insensitive substring
         * test on the theme's entry name.
         */
        public boolean isTheme(Context context, String themeName) {
            int themeResId = 0;
            if (context instanceof Activity) {
                try {
                    ActivityInfo info = context.getPackageManager().getActivityInfo(((Activity) context).getComponentName(), 0);
                    themeResId = info.getThemeResource();
                } catch (PackageManager.NameNotFoundException e) {
                    themeResId = 0;
                }
            }
            if (themeResId == 0) {
                themeResId = context.getApplicationInfo().theme;
            }
            if (themeResId == 0) {
                return false;
            }
            String name = context.getResources().getResourceEntryName(themeResId);
            return name.toLowerCase(Locale.US).contains(themeName.toLowerCase(Locale.US));
        }
    }
}
