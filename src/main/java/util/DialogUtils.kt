package util

import androidx.appcompat.app.AlertDialog
import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.gui.softphone.R

object DialogUtils {
    /** Gives the positive button the app's accent colour once the dialog shows. */
    fun style(dialog: AlertDialog) = dialog.setOnShowListener {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(AndroidUtil.color(R.color.chime_accent_color))
    }
}
