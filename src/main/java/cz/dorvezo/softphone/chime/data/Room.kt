package cz.dorvezo.softphone.chime.data

import cz.dorvezo.softphone.chime.role.UserRole
import java.io.Serializable

/** A meeting room as the local user sees it, with the user's role in it. */
data class Room(
    private val id: Long,
    private val version: Long,
    private val name: String,
    private val role: UserRole,
    private val lockedMeetingSession: Boolean,
    private val lockedScreenSharingSession: Boolean
) : Serializable {
    fun getId() = id
    fun getVersion() = version
    fun name() = name
    fun userRole() = role
    fun isModerator() = role != UserRole.ATTENDEE
    fun meetingLocked() = lockedMeetingSession
    fun screenSharingLocked() = lockedScreenSharingSession
}
