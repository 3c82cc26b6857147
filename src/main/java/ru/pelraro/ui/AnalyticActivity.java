/*
 * Base activity that hides the action bar on creation and brackets each visible period with
 * analytics. onStart initialises AnalyticsManager, and onStop ends the session before the
 * superclass stops. Subclasses call applyOrientationSetting to lock the screen to portrait unless
 * rotation is enabled in settings.
 */
package ru.pelraro.ui;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.app.ActionBar;

import org.holoeverywhere.app.Activity;

import ru.pelraro.Log;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.util.AnalyticsManager;

@Log.LogConfig(level = Log.Level.V, tag = "AnalyticActivity")
public abstract class AnalyticActivity extends Activity {

    private static final Log log = Log.forClass(AnalyticActivity.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
    }


    @Override
    protected void onStart() {
        super.onStart();
        AnalyticsManager.initAnalytics((Context) this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The analytics session that onStart began ends before super.onStop.
     */
    @Override
    protected void onStop() {
        AnalyticsManager.endFlurrySession(this);
        super.onStop();
    }

    public void applyOrientationSetting() {
        // With rotation enabled, orientation is left to the system (UNSPECIFIED); with it
        // disabled, the screen is pinned to portrait.
        setRequestedOrientation(BaseSettingsActivity.isRotationEnabled(this) ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
}
