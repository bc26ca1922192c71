package com.RENDARIX.songs.lasthits;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the app's screens: sets the content view, the action bar with its title and up button,
 * and hands the toolbar colors and the delayed ad load to the screen.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether another activity of the app can be reached by navigating up, per style.
     */
    public static class ReachabilityChecker {
        private final Map<String, Boolean> results = new HashMap<>();

        boolean isReachable(Context context, String style) {
            Boolean reachable = results.get(style);
            if (reachable == null) {
                try {
                    ActivityInfo[] activities = context.getPackageManager()
                            .getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
                    reachable = activities != null && activities.length > 1;
                } catch (PackageManager.NameNotFoundException e) {
                    reachable = false;
                }
                results.put(style, reachable);
            }
            return reachable;
        }
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract void setContentView();

    /**
     * Called with the toolbar's colors, -1 for a color taken from the theme.
     */
    protected void onToolbarSwatchReady(int vibrant, int accent) {
    }

    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() && isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(-1, -1);
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        return super.onCreateOptionsMenu(menu);
    }
}
