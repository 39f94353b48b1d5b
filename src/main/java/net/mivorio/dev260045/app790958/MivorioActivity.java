package net.mivorio.dev260045.app790958;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base class of the player screens. onCreate has the screen inflate its layout through the
 * setContentView() hook, sets the layout's toolbar up as the action bar (with up navigation to a
 * parent screen when one is reachable) and schedules the delayed ad load.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    /** How long after onCreate the delayed ad load runs. */
    private static final long AD_LOAD_DELAY_MS = 2000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            if (!isFinishing()) {
                onDelayedAdLoad();
            }
        }
    };

    protected abstract boolean isDetailActivity();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** Inflates the screen's layout; called by onCreate before the toolbar is set up. */
    protected abstract void setContentView();

    /**
     * Called when the toolbar colours are known: swatchColor is its background, textColor its
     * text and icon colour.
     */
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    }

    /** Called a while after onCreate so the screen can load its ads again. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NetworkState.setContext(getApplicationContext());
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                getSupportActionBar().setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
                applyToolbarTheme(toolbar);
            }
        }
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MS);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /**
     * With getHandleCustomWindowColor() the toolbar takes its colours from the toolbar_theme
     * attribute: primary colour as background, primary text colour for the title.
     */
    private void applyToolbarTheme(Toolbar toolbar) {
        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme == 0 || !getHandleCustomWindowColor()) {
            return;
        }
        int swatchColor = ThemeUtils.getPrimaryColor(this, theme);
        int textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
        toolbar.setBackgroundColor(swatchColor);
        toolbar.setTitleTextColor(textColor);
        onToolbarSwatchReady(swatchColor, textColor);
    }

    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        }
        else {
            setTitle(resId);
        }
    }

    /**
     * Ends the screens' onCreateOptionsMenu once their items are set up; returns true so the menu
     * is shown. The flag is not used here.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        return true;
    }

    /**
     * Up starts the first screen of getParentClassNamesArray() that is reachable, brought forward
     * if it is already in the task, and closes this one; a detail screen without one just closes.
     */
    @Override
    public boolean onSupportNavigateUp() {
        String parent = isParentReachable() ? findParentClassName(this) : null;
        if (parent != null) {
            startActivity(new Intent().setClassName(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        }
        else if (!isDetailActivity()) {
            return super.onSupportNavigateUp();
        }
        finish();
        return true;
    }

    /**
     * First class named in the activity's getParentClassNamesArray() that is another activity
     * declared in this app, or null.
     */
    static String findParentClassName(MivorioActivity activity) {
        String[] names = activity.getParentClassNamesArray();
        if (names == null) {
            return null;
        }
        for (String name : names) {
            if (name == null || name.equals(activity.getClass().getName())) {
                continue;
            }
            try {
                activity.getPackageManager().getActivityInfo(new ComponentName(activity, name), 0);
                return name;
            } catch (PackageManager.NameNotFoundException e) {
                // not a screen of this app
            }
        }
        return null;
    }

    /** Tells whether a screen can navigate up to a parent screen. */
    public static class ParentChecker {
        /**
         * True when the context is a screen with a parent in its getParentClassNamesArray().
         */
        public boolean isReachable(Context context, String themeName) {
            return context instanceof MivorioActivity
                    && findParentClassName((MivorioActivity) context) != null;
        }
    }
}
