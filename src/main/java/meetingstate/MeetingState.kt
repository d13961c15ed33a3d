/*
 * TileInfo describes one person tile or one shared-content tile, and RecordingInfo describes the
 * recording state and whether the local user started it. Both are data classes, so equality
 * compares every field, which the controller's diffing relies on.
 */
package meetingstate

import cz.dorvezo.softphone.chime.data.RecordingStatus
import cz.dorvezo.softphone.chime.role.UserRole

/** One attendee's tile, or the tile of the content an attendee shares. */
data class TileInfo(
    val id: String,
    val name: String,
    val kind: AttendeeKind,
    val muted: Boolean,
    val video: Boolean,
    private val active: Boolean,
    val role: UserRole,
    val pinned: Boolean,
    val videoHidden: Boolean
) {
    enum class AttendeeKind { ATTENDEE, CONTENT }

    fun isActive() = active
}

data class RecordingInfo(private val status: RecordingStatus, private val own: Boolean) {
    fun status() = status
    fun isOwnRecording() = own
    fun isRecordingActive() = status != RecordingStatus.Stopped
}
