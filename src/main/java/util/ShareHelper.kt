/*
 * Collects the text, subject, MIME type and chooser title for a share, then starts the system
 * chooser for an ACTION_SEND intent. The chooser's heading is the stored title.
 */
package util

import android.content.Context
import android.content.Intent

object ShareHelper {
    class Data(val send: Intent, val title: String?) {
        class Builder {
            private val send = Intent(Intent.ACTION_SEND)
            private var title: String? = null

            fun setText(text: String) = apply { send.putExtra(Intent.EXTRA_TEXT, text) }
            fun setTitle(title: String) = apply { this.title = title }
            fun setMimeType(mimeType: String) = apply { send.type = mimeType }
            fun setSubject(subject: String) = apply { send.putExtra(Intent.EXTRA_SUBJECT, subject) }
            /**
             * The Data keeps the builder's own Intent, so a setter called after build still
             * changes it.
             */
            fun build() = Data(send, title)
        }
    }

    fun share(context: Context, data: Data) = context.startActivity(Intent.createChooser(data.send, data.title))
}
