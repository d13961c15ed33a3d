/*
 * Stand-in for the meeting and room backend, which can't be had here: meetings in memory under the
 * backend's rules; joined clients hear of each change on the main thread. Media (microphone,
 * camera, screen capture) are devices: only their on/off state is kept.
 */
package meetingserver

import android.os.Handler
import android.os.Looper
import cz.dorvezo.softphone.chime.data.FieldChange
import cz.dorvezo.softphone.chime.data.RecordingStatus
import cz.dorvezo.softphone.chime.data.Room
import cz.dorvezo.softphone.chime.role.UserRole

/** A client's push channel: the event, the attendee it concerns and the one who caused it. */
typealias Client = (event: Event, target: String?, actor: String?) -> Unit

enum class Event { CHANGED, MUTED, CAMERA_OFF, ROLE, OWNER, REMOVED, ENDED, AUDIO_DROPPED }

object MeetingServer {
    private var nextId = 1L
    private val meetings = HashMap<Long, Meeting>()

    fun createRoom(name: String): Long = (nextId++).also { meetings[it] = Meeting(it, name) }

    fun meeting(id: Long) = meetings[id]

    fun destroyRoom(id: Long) = meetings.remove(id) != null
}

class Attendee(val id: String, val name: String, var role: UserRole, val client: Client?) {
    var muted = false
    var video = false
    var content = false
    var volume = 0
}

/** Each call returns null when done, or the refusal's message. */
class Meeting(val id: Long, val name: String) {
    var version = 0L
    var locked = false
    var screenSharingLocked = false
    var recording = RecordingStatus.Stopped
    var recordedBy: String? = null
    val attendees = LinkedHashMap<String, Attendee>()
    val messages = ArrayList<String>()
    private var joins = 0
    private val main = Handler(Looper.getMainLooper())

    fun room(role: UserRole) = Room(id, version, name, role, locked, screenSharingLocked)

    fun join(name: String, role: UserRole, client: Client? = null): Attendee? {
        if (locked) return null
        val attendee = Attendee("attendee-${++joins}", name, role, client)
        attendees[attendee.id] = attendee
        notify(Event.CHANGED, attendee.id, attendee.id)
        return attendee
    }

    /** An owner who leaves hands the ownership to the attendee who joined first. */
    fun leave(id: String) {
        val attendee = attendees.remove(id) ?: return
        notify(Event.CHANGED, id, id)
        if (attendee.role == UserRole.OWNER) attendees.values.firstOrNull()?.let {
            it.role = UserRole.OWNER
            notify(Event.OWNER, it.id, id)
        }
    }

    fun setMuted(actor: String, target: String, muted: Boolean) = act(actor, target) {
        it.muted = muted
        if (actor != target && muted) Event.MUTED else Event.CHANGED
    }

    fun setVideo(actor: String, target: String, on: Boolean) = act(actor, target) {
        it.video = on
        if (actor != target && !on) Event.CAMERA_OFF else Event.CHANGED
    }

    /** The speaking level that the media measures; 0 is silent. */
    fun speak(id: String, volume: Int) = act(id, id) {
        it.volume = volume
        Event.CHANGED
    }

    fun share(actor: String, on: Boolean): String? {
        if (on && screenSharingLocked && attendees[actor]?.role != UserRole.OWNER) {
            return "Screen sharing is locked by the owner."
        }
        return act(actor, actor) {
            it.content = on
            Event.CHANGED
        }
    }

    fun remove(actor: String, target: String) = act(actor, target) {
        attendees.remove(target)
        Event.REMOVED
    }

    fun setRole(actor: String, target: String, role: UserRole): String? {
        if (attendees[target]?.role == UserRole.OWNER) return "The owner's role can't be changed."
        return act(actor, target) {
            it.role = role
            Event.ROLE
        }
    }

    fun muteAll(actor: String): String? {
        if (!moderates(actor)) return REFUSED
        attendees.values.filter { it.id != actor }.forEach { setMuted(actor, it.id, true) }
        return null
    }

    fun setRecording(actor: String, on: Boolean) = act(actor, null) {
        recording = if (on) RecordingStatus.Starting else RecordingStatus.Stopped
        recordedBy = actor.takeIf { on }
        if (on) main.postDelayed({
            if (recording == RecordingStatus.Starting) {
                recording = RecordingStatus.Running
                notify(Event.CHANGED, null, actor)
            }
        }, RECORDING_START_MS)
        Event.CHANGED
    }

    fun end(actor: String) = act(actor, null) {
        attendees.clear()
        recording = RecordingStatus.Stopped
        Event.ENDED
    }

    fun post(actor: String, text: String) = act(actor, actor) {
        messages += "${it.name}: $text"
        Event.CHANGED
    }

    /** The media drops the attendee's audio session. */
    fun dropAudio(target: String) = notify(Event.AUDIO_DROPPED, target, null)

    fun update(changes: Array<FieldChange>, version: Long): String? {
        if (version != this.version) return "The room was changed meanwhile."
        for (change in changes) when (change.name) {
            "lockedMeetingSession" -> locked = change.value.asBoolean()
            "lockedScreenSharingSession" -> screenSharingLocked = change.value.asBoolean()
        }
        this.version++
        notify(Event.CHANGED, null, null)
        return null
    }

    private fun moderates(id: String) = attendees[id]?.role.let { it == UserRole.OWNER || it == UserRole.MODERATOR }

    /** Acting on others or on the meeting (no target) needs a moderator; an unknown attendee gets no message. */
    private fun act(actor: String, target: String?, change: (Attendee) -> Event): String? {
        val attendee = attendees[target ?: actor] ?: return ""
        if (actor != target && !moderates(actor)) return REFUSED
        val clients = clients()
        notify(change(attendee), target, actor, clients)
        return null
    }

    private fun clients() = attendees.values.mapNotNull { it.client }

    private fun notify(event: Event, target: String?, actor: String?, clients: List<Client> = clients()) {
        main.post { clients.forEach { it(event, target, actor) } }
    }

    private companion object {
        const val REFUSED = "Only owners and moderators may do this."
        const val RECORDING_START_MS = 1000L
    }
}
