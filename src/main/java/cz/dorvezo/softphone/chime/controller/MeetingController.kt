/*
 * Runs the local user's meeting session against MeetingServer. startSession joins a meeting and
 * keeps the returned attendee id, then every server event for that meeting passes through onEvent.
 * onEvent forwards ending, removal and audio drops to the Listener and otherwise calls sync, which
 * rebuilds the tile map from the server's attendees, diffs it against the previous map, and
 * publishes the differences and session state to the LiveData that screens observe. Server calls
 * other than sendMessage go through the nullable meeting and do nothing outside a session. Pin and
 * hidden-video choices exist only here and last until leave clears them.
 */
package cz.dorvezo.softphone.chime.controller

import android.Manifest
import android.content.pm.PackageManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData
import chimeutil.ChimeUtils
import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.softphone.chime.data.RecordingStatus
import cz.dorvezo.softphone.chime.data.Room
import cz.dorvezo.softphone.chime.data.StatusInfo
import cz.dorvezo.softphone.chime.role.UserRole
import meetingdata.AudioFocusInfo
import meetingdata.MeetingInitialSetup
import meetingserver.Attendee
import meetingserver.Event
import meetingserver.Meeting
import meetingserver.MeetingServer
import meetingstate.RecordingInfo
import meetingstate.TileInfo
import meetingstate.TileInfo.AttendeeKind
import util.ToastUtils

/**
 * The meeting session, shared by every meeting screen: mirrors the server's state into LiveData
 * and its events into Listener calls. The attendee list holds the others' and all content tiles.
 */
class MeetingController private constructor() {
    /**
     * Callbacks for the screen currently attached. Only one listener is held at a time, and each
     * attach replaces the previous one.
     */
    interface Listener {
        fun onMeetingEnded(userId: String?, attendeeId: String?, byModerator: Boolean, code: Int)
        fun onSessionEnded()
        fun onStartError()
        fun onOwnerChanged(role: UserRole, meetingLocked: Boolean)
        fun onModeratorChanged(role: UserRole?)
        fun onRoleChanged(role: UserRole, screenSharingLocked: Boolean)
        fun onMicMutedByModerator()
        fun onCameraDisabled()
        fun onAttendeeRemoved(attendeeId: String)
        fun onAudioSessionDropped()
        fun onParticipantsChanged()
        fun onVideoChanged()
        fun requestAudioPermission()
    }

    class LockState {
        var meeting = false
        var screenSharing = false

        fun setMeetingLocked(locked: Boolean) { meeting = locked }
        fun setScreenSharingLocked(locked: Boolean) { screenSharing = locked }
        fun reset() { meeting = false; screenSharing = false }
    }

    /** The id of the attendee whose shared content shows, or null. */
    class ContentState : MutableLiveData<String?>() {
        /**
         * Returns this object itself, so observers and callers of value() share one LiveData.
         */
        fun liveData() = this
        fun value() = value
    }

    private var listener: Listener? = null
    private var meeting: Meeting? = null
    /**
     * The server-given id of the local user, set by startSession and sent as the actor in every
     * request.
     */
    private var me = ""
    /**
     * The local user's own tile, kept apart from attendees, which holds only other people and
     * content tiles.
     */
    private var local: TileInfo? = null
    /**
     * People are keyed by attendee id and shared content by attendee id plus CONTENT, in the
     * server's attendee order. sync swaps in a new map instead of editing this one, so the
     * previous map stays intact for diffing.
     */
    private var attendees = LinkedHashMap<String, TileInfo>()
    /**
     * At most one pinned tile id; pin toggles it.
     */
    private var pinned: String? = null
    /**
     * Ids whose video the user hid on this device; tile copies membership into videoHidden.
     */
    private val hiddenVideo = HashSet<String>()
    private val lockState = LockState()
    private val contentState = ContentState()
    private val room = MutableLiveData<Room>()
    private val sessionActive = MutableLiveData(false)
    private val micMuted = MutableLiveData<Boolean>()
    private val videoStarted = MutableLiveData<Boolean>()
    /**
     * Tiles added, removed or changed in any field, plus pin changes from pin.
     */
    private val attendeesChange = MutableLiveData<AttendeesUpdateInfo>()
    /**
     * Only tiles whose video state changed, as defined in sync, with the change sets narrowed to
     * those ids.
     */
    private val attendeesRefresh = MutableLiveData<AttendeesUpdateInfo>()
    private val audioFocus = MutableLiveData<AudioFocusInfo>()
    private val recording = MutableLiveData<RecordingInfo>()
    private val audioSwitch = MutableLiveData<AudioDeviceInfo>()
    /**
     * Becomes true once audio permission is granted during a session, and false on leave.
     */
    private val voiceFocusMenu = MutableLiveData(false)
    private val messages = MutableLiveData<List<String>>()
    var voiceFocus = false

    fun roomLiveData() = room
    fun sessionActiveLiveData() = sessionActive
    fun micMutedLiveData() = micMuted
    fun videoStartedLiveData() = videoStarted
    fun attendeesChangeLiveData() = attendeesChange
    fun attendeesRefreshLiveData() = attendeesRefresh
    fun audioFocusLiveData() = audioFocus
    fun recordingLiveData() = recording
    fun audioSwitchLiveData() = audioSwitch
    fun voiceFocusMenuLiveData() = voiceFocusMenu
    fun messagesLiveData() = messages
    fun lockState() = lockState
    fun contentState() = contentState
    /**
     * A snapshot list that later syncs do not change.
     */
    fun attendeeList() = attendees.values.toList()
    /**
     * The live current map. Because sync swaps in a new map, a held reference goes stale after the
     * next sync.
     */
    fun attendeeMap(): Map<String, TileInfo> = attendees
    fun localAttendee() = local
    fun countAttendees(kind: AttendeeKind) = attendees.values.count { it.kind == kind }
    /**
     * 0 when no session is active.
     */
    fun meetingId() = meeting?.id ?: 0L
    fun recordingState() = meeting?.recording == RecordingStatus.Running

    fun attachListener(listener: Listener) { this.listener = listener }
    fun detachListener() { listener = null }
    /**
     * Only drops the listener; the session stays joined.
     */
    fun release() = detachListener()

    /**
     * Joins the server meeting of the setup's room, wires its events to onEvent, publishes the
     * first state, then checks audio permission. If the meeting is missing or join returns null,
     * the listener gets onStartError and no other state changes.
     */
    fun startSession(setup: MeetingInitialSetup, listener: Listener) {
        this.listener = listener
        val meeting = MeetingServer.meeting(setup.room().getId())
        // Events are handled only while this meeting is the stored one, so events from a left or
        // replaced meeting are dropped. So are any events delivered before the assignment below.
        val attendee = meeting?.join(setup.userName(), setup.room().userRole()) { event, target, actor ->
            if (this.meeting === meeting) onEvent(event, target, actor)
        } ?: return listener.onStartError()
        this.meeting = meeting
        me = attendee.id
        // sync must run after me is set, because it finds the local attendee by that id.
        sync()
        sessionActive.value = true
        // If RECORD_AUDIO is already granted, audio starts at once. Otherwise the listener must
        // ask for it and later call onPermissionGranted.
        if (ContextCompat.checkSelfPermission(AndroidUtil.context, Manifest.permission.RECORD_AUDIO)
            == PackageManager.PERMISSION_GRANTED) onPermissionGranted() else listener.requestAudioPermission()
    }

    /** Starts the meeting audio. */
    fun onPermissionGranted() {
        // Does nothing outside a session, so a grant that arrives after leave keeps the menu
        // hidden.
        if (meeting != null) voiceFocusMenu.value = true
    }

    /**
     * Tells the server, then resets the per-session state. A new map replaces the old one instead
     * of clearing it, so any map already handed out by attendeeMap stays unchanged.
     */
    fun leave() {
        meeting?.leave(me)
        meeting = null
        attendees = LinkedHashMap()
        local = null
        pinned = null
        hiddenVideo.clear()
        voiceFocusMenu.value = false
        sessionActive.value = false
    }

    fun endMeeting() { meeting?.end(me) }
    fun muteAll() { meeting?.muteAll(me) }
    /**
     * Asks for the opposite of the last published mute state, and a missing state counts as
     * unmuted. micMuted itself changes only through sync.
     */
    fun toggleMic() { meeting?.setMuted(me, me, micMuted.value != true) }
    fun toggleVideo() { meeting?.setVideo(me, me, videoStarted.value != true) }
    /**
     * Any non-empty error text from the server is shown as a toast.
     */
    fun startSharing() = report(meeting?.share(me, true))
    fun stopSharing() = report(meeting?.share(me, false))
    fun setRecording(on: Boolean) = report(meeting?.setRecording(me, on))
    /**
     * Posts to the meeting with the given id, not necessarily the joined one, with the local
     * attendee id as sender.
     */
    fun sendMessage(meetingId: Long, text: String) { MeetingServer.meeting(meetingId)?.post(me, text) }

    /**
     * All four moderation calls go through moderate, which reports the result on the main thread.
     */
    fun removeAttendee(id: String, callback: (StatusInfo) -> Unit) = moderate(callback) { it.remove(me, id) }
    fun muteAttendee(id: String, callback: (StatusInfo) -> Unit) = moderate(callback) { it.setMuted(me, id, true) }
    fun disableCamera(id: String, callback: (StatusInfo) -> Unit) = moderate(callback) { it.setVideo(me, id, false) }
    fun setModerator(id: String, moderator: Boolean, callback: (StatusInfo) -> Unit) = moderate(callback) {
        it.setRole(me, id, if (moderator) UserRole.MODERATOR else UserRole.ATTENDEE)
    }

    /** On this device only. */
    fun setAttendeeVideo(attendeeId: String, enabled: Boolean) {
        // After the id is added or removed, sync rebuilds every tile, so the new videoHidden
        // reaches attendeesRefresh for tiles that have video.
        if (enabled) hiddenVideo.remove(attendeeId) else hiddenVideo.add(attendeeId)
        sync()
    }

    /**
     * Pinning the pinned tile clears the pin, and pinning another tile moves it. With a pinned,
     * pin(b) gives ids {a, b} and pinned b. Calling pin(b) again gives ids {b} and pinned null.
     * Both tiles are rewritten and reported without a sync.
     */
    fun pin(attendeeId: String) {
        val ids = setOfNotNull(pinned, attendeeId)
        pinned = attendeeId.takeIf { it != pinned }
        // Ids with no tile, such as the local user's own, are skipped here but still reported.
        ids.forEach { id -> attendees[id]?.let { attendees[id] = it.copy(pinned = id == pinned) } }
        attendeesChange.value = AttendeesUpdateInfo(AttendeesUpdateInfo.Type.ATTENDEE, emptySet(), emptySet(), emptySet(), ids)
    }

    /** A room that this user changed: the server doesn't push it back. */
    fun updateRoom(updated: Room) {
        // Keeps the local tile's role over the role in the given room, because rooms from
        // ChimeMeetingHandler.updateRoom carry ATTENDEE. With no local tile, the room's own role
        // is used.
        room.value = updated.copy(role = local?.role ?: updated.userRole())
    }

    private fun audioManager() = AndroidUtil.context.getSystemService(AudioManager::class.java)
    /**
     * Read fresh on each call, so a position taken from an earlier list can point at a different
     * device now.
     */
    fun audioRoutes(): List<AudioDeviceInfo> = audioManager().availableCommunicationDevices
    fun audioDevice(): AudioDeviceInfo? = audioManager().communicationDevice

    /**
     * position indexes a fresh audioRoutes() list and must lie inside it.
     */
    fun selectAudioRoute(position: Int) {
        val device = audioRoutes()[position]
        audioManager().setCommunicationDevice(device)
        audioSwitch.value = device
    }

    /**
     * Toggles between the first two routes. With routes [earpiece, speaker] and the earpiece
     * active, the first type matches and the speaker is chosen. With the speaker active, the types
     * differ and the earpiece is chosen. With fewer than two routes, nothing happens.
     */
    fun switchAudio() {
        val routes = audioRoutes()
        if (routes.size > 1) selectAudioRoute(if (routes[0].type == audioDevice()?.type) 1 else 0)
    }

    /**
     * Both null and empty count as success.
     */
    private fun report(error: String?) {
        if (!error.isNullOrEmpty()) ToastUtils.show(error)
    }

    /**
     * Without a session the call is skipped and the callback never runs. Otherwise a null result
     * means success, and the callback is posted to the main thread with an empty message or the
     * error text.
     */
    private fun moderate(callback: (StatusInfo) -> Unit, call: (Meeting) -> String?) {
        val error = call(meeting ?: return)
        AndroidUtil.handler.post { callback(StatusInfo(error == null, error ?: "")) }
    }

    /**
     * The first when handles events that end the session for this user: ENDED for everyone,
     * REMOVED and AUDIO_DROPPED only when they target me. Each returns without a sync, and leave
     * runs directly only when no listener is attached.
     */
    private fun onEvent(event: Event, target: String?, actor: String?) {
        val listener = listener
        when {
            // The owner who ended the meeting gets onSessionEnded and everyone else gets
            // onMeetingEnded. byModerator is true only when the actor's tile in attendees has the
            // MODERATOR role, so an OWNER actor or one without a tile gives false.
            event == Event.ENDED -> return (if (actor == me && local?.role == UserRole.OWNER) listener?.onSessionEnded()
                else listener?.onMeetingEnded(actor, me, attendees[actor]?.role == UserRole.MODERATOR, 0)) ?: leave()
            // Events aimed at someone else fall through to sync.
            target != me -> {}
            event == Event.REMOVED -> return listener?.onMeetingEnded(actor, me, true, ChimeUtils.CODE_REMOVED) ?: leave()
            event == Event.AUDIO_DROPPED -> return listener?.onAudioSessionDropped() ?: leave()
        }
        sync()
        // Stops when no local tile has been built yet.
        val role = local?.role ?: return
        // room is set in the same sync that first sets local, so it is non-null here.
        val current = room.value!!
        // A removal done by me reports the removed attendee. The remaining events matter only when
        // they target me.
        when {
            event == Event.REMOVED && actor == me -> listener?.onAttendeeRemoved(target!!)
            target != me -> {}
            event == Event.MUTED -> listener?.onMicMutedByModerator()
            event == Event.CAMERA_OFF -> listener?.onCameraDisabled()
            event == Event.OWNER -> listener?.onOwnerChanged(role, current.meetingLocked())
            // A role change reports the new local role through both callbacks, together with the
            // room's screen-sharing lock.
            event == Event.ROLE -> listener?.run {
                onModeratorChanged(role)
                onRoleChanged(role, current.screenSharingLocked())
            }
        }
    }

    /**
     * A content tile is never muted or speaking and always counts as video, while a person tile is
     * speaking when its volume is above 0. pinned and videoHidden come from this controller's
     * state, so sync must run again after either changes.
     */
    private fun tile(id: String, attendee: Attendee, kind: AttendeeKind) = TileInfo(
        id, attendee.name, kind, kind == AttendeeKind.ATTENDEE && attendee.muted,
        kind == AttendeeKind.CONTENT || attendee.video, kind == AttendeeKind.ATTENDEE && attendee.volume > 0,
        attendee.role, id == pinned, id in hiddenVideo
    )

    private fun sync() {
        val meeting = meeting ?: return
        val self = meeting.attendees[me] ?: return
        // Other people get one tile each. Any attendee sharing content, the local user included,
        // also gets a content tile under id plus CONTENT.
        val fresh = LinkedHashMap<String, TileInfo>()
        for (attendee in meeting.attendees.values) {
            if (attendee.id != me) fresh[attendee.id] = tile(attendee.id, attendee, AttendeeKind.ATTENDEE)
            if (attendee.content) fresh[attendee.id + CONTENT] = tile(attendee.id + CONTENT, attendee, AttendeeKind.CONTENT)
        }
        val old = attendees
        attendees = fresh
        // The local tile is rebuilt on every sync and never enters the map.
        local = tile(self.id, self, AttendeeKind.ATTENDEE)
        // With old keys {a, b} and fresh keys {b, c, c#content}, added is {c, c#content}, removed
        // is {a}, and changed holds b only if its TileInfo differs.
        val added = fresh.keys - old.keys
        val removed = old.keys - fresh.keys
        val changed = fresh.keys.filter { it in old && old[it] != fresh[it] }.toSet()
        // No change event is posted when nothing differs.
        if (added.isNotEmpty() || removed.isNotEmpty() || changed.isNotEmpty()) {
            attendeesChange.value = AttendeesUpdateInfo(AttendeesUpdateInfo.Type.ATTENDEE, changed, added, removed)
        }
        // A tile's video state: null without video, else whether it is hidden here.
        val video = (old.keys + fresh.keys).filter { id ->
            old[id]?.takeIf { it.video }?.videoHidden != fresh[id]?.takeIf { it.video }?.videoHidden
        }.toSet()
        // Hiding a tile that has video moves it from false to true and reports it, and turning
        // video on or off also reports it. Hiding a tile without video stays null on both sides
        // and reports nothing.
        if (video.isNotEmpty()) attendeesRefresh.value = AttendeesUpdateInfo(
            AttendeesUpdateInfo.Type.VIDEO_STATE, changed intersect video, added intersect video, removed intersect video
        )
        // The local user's mic and video come from the server's own entry.
        micMuted.put(self.muted)
        videoStarted.put(self.video)
        // The room is built with the server's role for me, so role changes reach room observers
        // here.
        room.put(meeting.room(self.role))
        recording.put(RecordingInfo(meeting.recording, meeting.recordedBy == me))
        // Other attendees with volume above 0, loudest first. With a=3, b=0 and c=7 the focus is
        // (c, a), and fewer than two leaves the rest null.
        val loudest = meeting.attendees.values.filter { it.id != me && it.volume > 0 }.sortedByDescending { it.volume }
        audioFocus.put(AudioFocusInfo(loudest.getOrNull(0)?.id, loudest.getOrNull(1)?.id))
        // The first sharing attendee in server order, or null. Only one id is published even if
        // several share.
        contentState.put(meeting.attendees.values.firstOrNull { it.content }?.id)
        messages.put(meeting.messages.toList())
        // Only added or removed keys without the CONTENT suffix count as participant changes.
        if ((added + removed).any { !it.endsWith(CONTENT) }) listener?.onParticipantsChanged()
        if (video.isNotEmpty()) listener?.onVideoChanged()
    }

    /**
     * Sets the value only when it differs by equals, so observers are not woken by identical
     * values. setValue must run on the main thread.
     */
    private fun <T> MutableLiveData<T>.put(value: T) {
        if (this.value != value) this.value = value
    }

    companion object {
        /**
         * Suffix that turns an attendee id into its content tile's key.
         */
        private const val CONTENT = "#content"
        /**
         * The single instance every screen shares, created eagerly.
         */
        private val instance = MeetingController()

        fun getInstance() = instance
    }
}
