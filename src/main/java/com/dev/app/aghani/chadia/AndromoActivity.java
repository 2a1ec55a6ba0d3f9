package com.dev.app.aghani.chadia;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base class of the screens: sets the content through the setContentView() hook, sets up the
 * toolbar, reports its colours and lets the screen load its ads once the first layout is done.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView();

        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

            if (toolbar != null) {
                setSupportActionBar(toolbar);

                ActionBar actionBar = getSupportActionBar();

                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
                }
            }
        }

        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    /**
     * The toolbar colours are reported here, after the screen's onCreate, because the screen
     * paints views (the music controls) that its own onCreate inflates.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

            if (toolbar != null) {
                onToolbarSwatchReady(
                        ThemeUtils.resolveColor(this, R.attr.colorPrimary),
                        ThemeUtils.getTextColor(toolbar.getContext()));
            }
        }
    }

    /**
     * Layout hook: the screen calls setContentView(int) with its layout.
     */
    protected abstract void setContentView();

    /**
     * Called after the first layout, when ads may be loaded.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Toolbar background and title text colours; -1 means the colour is unknown.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setTitle(resId);
        } else {
            setTitle(resId);
        }
    }

    /**
     * The base class has no common menu entries; it returns whether to show the menu.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Says whether one of the screen's parent classes exists to navigate up to.
     */
    public static class NavigationHelper {

        public NavigationHelper() {
        }

        public boolean isParentReachable(Activity activity, String flavor) {
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }

            String[] names = ((AndromoActivity) activity).getParentClassNamesArray();

            if (names == null) {
                return false;
            }

            for (String name : names) {
                if (name == null || name.equals(activity.getClass().getName())) {
                    continue;
                }

                try {
                    Class.forName(name, false, activity.getClassLoader());
                    return true;
                } catch (ClassNotFoundException e) {
                    // not in this app: try the next name
                }
            }

            return false;
        }
    }
}
