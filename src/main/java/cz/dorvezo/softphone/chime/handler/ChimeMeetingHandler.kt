package cz.dorvezo.softphone.chime.handler

import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.softphone.chime.data.FieldChange
import cz.dorvezo.softphone.chime.data.Room
import cz.dorvezo.softphone.chime.data.StatusInfo
import cz.dorvezo.softphone.chime.role.UserRole
import meetingserver.MeetingServer

/** Room requests to the server; every answer arrives on the main thread. */
class ChimeMeetingHandler private constructor() {
    /** The server refuses a stale version; the room given to onSuccess has no user role. */
    fun updateRoom(
        id: Long,
        changes: Array<FieldChange>,
        version: Long,
        timeout: Int,
        onError: (StatusInfo) -> Unit,
        onSuccess: (Room) -> Unit
    ) {
        val meeting = MeetingServer.meeting(id)
        val error = if (meeting == null) "" else meeting.update(changes, version)
        AndroidUtil.handler.post {
            if (error == null) onSuccess(meeting!!.room(UserRole.ATTENDEE)) else onError(StatusInfo(false, error))
        }
    }

    fun destroyRoom(id: Long, callback: (Boolean) -> Unit) {
        val destroyed = MeetingServer.destroyRoom(id)
        AndroidUtil.handler.post { callback(destroyed) }
    }

    companion object {
        private val instance = ChimeMeetingHandler()

        fun getInstance() = instance
    }
}
