// Base of the screens: content hook, toolbar as action bar with its title and colour, Up to the parent screen.
package com.bradator.soylunanewsongs;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toolbar;

public abstract class AndromoActivity extends Activity {

    // Answers whether a theme family can be shown on this device.
    public static class ThemeChecker {
        public ThemeChecker() {
        }

        public boolean isThemeSupported(Context context, String theme) {
            // The Material themes exist from API 21 on
            return "material".equals(theme) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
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

    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setActionBar(toolbar);
            }
        }
        ActionBar actionBar = getActionBar();
        if ((actionBar != null) && isParentReachable() && (getParentClassName() != null)) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (toolbar != null) {
            TypedArray a = obtainStyledAttributes(new int[] {R.attr.colorPrimary});
            int color = a.getColor(0, -1);
            a.recycle();
            onToolbarSwatchReady(color, -1);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    // No ad service: the screens attach their banner here.
    public void onDelayedAdLoad() {
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }

    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    // The menu is inflated by the screen; addExtraItems asks for more items, of which there are none.
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addExtraItems) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String parent = getParentClassName();
        if ((item.getItemId() == android.R.id.home) && isParentReachable() && (parent != null)) {
            Intent intent = new Intent();
            intent.setClassName(this, parent);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // The toolbar's colour and the overlay colour for what is drawn on it (-1: the toolbar theme's).
    protected void onToolbarSwatchReady(int color, int overlayColor) {
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        }
    }

    private String getParentClassName() {
        String[] names = getParentClassNamesArray();
        return ((names != null) && (names.length > 0) && (names[0] != null) && (names[0].length() > 0))
                ? names[0] : null;
    }
}
