/*
 * Sets up the screens in a fixed order: the subclass's content view first, then the toolbar
 * lookup, then the ad hook once creation has finished. The other methods are defaults that
 * subclasses override to turn the toolbar off, name parent screens or report titles for analytics.
 * ParentChecker tells whether a named style resource exists. No state is kept here, and every
 * choice comes from an overridable method.
 */
package com.evdenix.djlivemusik;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens. onCreate lets the screen set its content view, makes the layout's
 * Toolbar the action bar, reports the toolbar colours (-1, -1: take them from the theme) and
 * schedules the delayed ad load.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether the app's resources hold a style of the given name.
     */
    public static class ParentChecker {

        public boolean isReachable(Context context, String styleName) {
            // getIdentifier returns 0 when the package has no style of that name, so any non-zero
            // id counts as reachable. The style is found by name at run time, not through a
            // compiled R constant.
            return context.getResources().getIdentifier(styleName, "style", context.getPackageName()) != 0;
        } // isReachable()

    } // class ParentChecker

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar is used only when it is enabled and present in the layout that
        // setContentView just inflated. Otherwise onToolbarSwatchReady is never called.
        if (isToolbarEnabled() && toolbar != null) {
            setSupportActionBar(toolbar);
            onToolbarSwatchReady(-1, -1);
        }
        // A Handler made on the main thread runs this after onCreate and the rest of the current
        // message. The isFinishing check skips the ad hook when the screen was finished in
        // between.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            } // run()
        });
    } // onCreate()

    /** Sets the screen's content view; called from onCreate before the toolbar is set up. */
    protected abstract void setContentView();

    protected void setToolbarTitle(int titleId) {
        // Falls back to the window title when no support action bar was installed, for example
        // when isToolbarEnabled is false or the layout has no toolbar.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(titleId);
        }
        else {
            setTitle(titleId);
        }
    } // setToolbarTitle()

    /** Called once the toolbar is the action bar; -1 means take the colour from the theme. */
    protected void onToolbarSwatchReady(int swatchRGB, int titleRGB) {
    } // onToolbarSwatchReady()

    public void onDelayedAdLoad() {
    } // onDelayedAdLoad()

    /** The screen has inflated its menu with inflater; the menu is shown. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean searchable) {
        return super.onCreateOptionsMenu(menu);
    } // onCreateOptionsMenu()

    protected boolean isToolbarEnabled() {
        return true;
    } // isToolbarEnabled()

    protected boolean getHandleCustomWindowColor() {
        return false;
    } // getHandleCustomWindowColor()

    public String[] getParentClassNamesArray() {
        return new String[0];
    } // getParentClassNamesArray()

    protected boolean isDetailActivity() {
        return false;
    } // isDetailActivity()

    protected boolean isParentReachable() {
        return false;
    } // isParentReachable()

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    } // getActivityTitleForAnalytics()

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    } // getActivityTypeForAnalytics()

} // class AndromoActivity
