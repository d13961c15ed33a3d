package theme

import android.app.Activity
import android.view.WindowInsetsController

object ThemeHelper {
    /** Dark status bar icons for a light bar, light icons otherwise. */
    fun applyStatusBarStyle(activity: Activity, light: Boolean) {
        val flag = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
        activity.window.insetsController?.setSystemBarsAppearance(if (light) flag else 0, flag)
    }
}
