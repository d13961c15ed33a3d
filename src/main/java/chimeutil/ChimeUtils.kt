/*
 * Turns meeting data into user-facing text: a room's share text, the toast shown when a meeting
 * ends, and a readable audio device name, with strings read from the application context held by
 * AndroidUtil. It also declares the two meeting layouts, gallery and speaker.
 */
package chimeutil

import android.media.AudioDeviceInfo
import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.softphone.chime.data.Room
import util.ToastUtils

enum class ViewType { GALLERY_VIEW, SPEAKER_VIEW }

object ChimeUtils {
    /** The end code of a meeting left because a moderator removed the user. */
    const val CODE_REMOVED = 1

    fun formatShareText(room: Room): String =
        AndroidUtil.context.getString(R.string.chime_meeting_share_text, room.name(), room.getId())

    /**
     * A removal code wins over byModerator, and any other code falls back to the moderator flag.
     * For example, code 0 with byModerator true shows the ended-by-moderator text.
     */
    fun showMeetingEnded(userId: String?, attendeeId: String?, byModerator: Boolean, code: Int) =
        ToastUtils.show(when {
            code == CODE_REMOVED -> R.string.chime_meeting_removed
            byModerator -> R.string.chime_meeting_ended_by_moderator
            else -> R.string.chime_meeting_ended
        })

    /**
     * A null device gives an empty string, the built-in earpiece and speaker get localized names,
     * and every other type uses the device's product name.
     */
    fun formatAudioDeviceName(device: AudioDeviceInfo?): String = when (device?.type) {
        null -> ""
        AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> AndroidUtil.context.getString(R.string.chime_audio_earpiece)
        AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> AndroidUtil.context.getString(R.string.chime_audio_speaker)
        else -> device.productName.toString()
    }
}
