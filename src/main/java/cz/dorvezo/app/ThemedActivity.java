/*
 * Base activity that applies the meeting theme, tracks whether it is resumed, and forwards resume,
 * pause and permission results to PermissionHelper. onThemed runs right after super.onCreate, so
 * subclasses can build their views with the theme already in place.
 */
package cz.dorvezo.app;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import cz.dorvezo.gui.softphone.R;
import util.PermissionHelper;

public abstract class ThemedActivity extends AppCompatActivity {
    private boolean resumed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setTheme must come before super.onCreate so the theme applies when the window and views
        // are created.
        setTheme(R.style.ChimeTheme);
        super.onCreate(savedInstanceState);
        onThemed();
    }

    /** Called once the theme is applied. */
    protected void onThemed() {
    }

    protected void setStatusBarColor(int color) {
        getWindow().setStatusBarColor(color);
    }

    protected boolean isActivityResumed() {
        return resumed;
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        PermissionHelper.INSTANCE.onResumed(this);
    }

    @Override
    protected void onPause() {
        // The flag is cleared before the pause is forwarded, and on resume it is set before it.
        resumed = false;
        PermissionHelper.INSTANCE.onPaused(this);
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionHelper.INSTANCE.onResult(grantResults);
    }
}
