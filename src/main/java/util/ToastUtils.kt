/*
 * Shows short toasts of a string resource or plain text through AndroidUtil.context.
 */
package util

import android.widget.Toast
import cz.dorvezo.ali.AndroidUtil

object ToastUtils {
    fun show(textRes: Int) = show(AndroidUtil.context.getString(textRes))

    fun show(text: String) = Toast.makeText(AndroidUtil.context, text, Toast.LENGTH_SHORT).show()
}
