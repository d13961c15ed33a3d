package moderation

import cz.dorvezo.softphone.chime.controller.MeetingController
import cz.dorvezo.softphone.chime.data.Room
import cz.dorvezo.softphone.chime.data.StatusInfo
import cz.dorvezo.softphone.chime.role.UserRole

/** A moderator's actions on other attendees: progress shows until the server has answered. */
class ModeratorControls(
    private val controller: MeetingController,
    private val onStatus: (StatusInfo) -> Unit,
    private val onProgress: (Boolean) -> Unit
) {
    /** A removal waits until the attendee has left. */
    private val removing = HashSet<String>()

    fun removeAttendee(room: Room?, attendeeId: String) {
        room ?: return
        removing += attendeeId
        onProgress(true)
        controller.removeAttendee(attendeeId) {
            if (!it.isSuccess() && removing.remove(attendeeId)) onStatus(it)
        }
    }

    fun handleAttendeeRemoved(attendeeId: String) {
        if (removing.remove(attendeeId)) onStatus(StatusInfo(true, ""))
    }

    fun muteAttendee(attendeeId: String) = wait { controller.muteAttendee(attendeeId, it) }

    fun toggleAttendeeCamera(room: Room?, attendeeId: String) {
        room ?: return
        wait { controller.disableCamera(attendeeId, it) }
    }

    /** Gives moderator access, or takes it from a moderator. */
    fun handleAttendeeAction(attendeeId: String) {
        val attendee = controller.attendeeMap()[attendeeId] ?: return
        wait { controller.setModerator(attendeeId, attendee.role != UserRole.MODERATOR, it) }
    }

    private fun wait(call: ((StatusInfo) -> Unit) -> Unit) {
        onProgress(true)
        call(onStatus)
    }
}
