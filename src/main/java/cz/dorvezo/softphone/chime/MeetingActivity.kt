/*
 * Hosts an ongoing meeting screen: it builds the meeting view, then either starts a session from
 * the intent's initial setup or re-attaches to a session already active in the shared controller,
 * and mirrors controller state into the view through LiveData observers. Actions from the view,
 * dialogs and fragments arrive through listener callbacks and are forwarded to the controller, the
 * moderator controls or the room handler. The controller listener is attached in onResume and
 * detached in onStop, and the controller is released on destroy only when no session is active.
 * Lock toggles update the view at once, then are confirmed or reverted when the room update
 * completes.
 */
package cz.dorvezo.softphone.chime

import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentTransaction
import audioroute.AudioRouteDialogFragment
import chimeutil.ChimeUtils
import chimeutil.ViewType
import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.ali.Json
import cz.dorvezo.ali.Log
import cz.dorvezo.app.ThemedActivity
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.libsoftphone.permission.PermissionResult
import cz.dorvezo.softphone.chime.controller.AttendeesUpdateInfo
import cz.dorvezo.softphone.chime.controller.MeetingController
import cz.dorvezo.softphone.chime.data.FieldChange
import cz.dorvezo.softphone.chime.data.RecordingStatus
import cz.dorvezo.softphone.chime.data.StatusInfo
import cz.dorvezo.softphone.chime.fragment.ChimeConversationFragment
import cz.dorvezo.softphone.chime.fragment.LeaveMeetingFragment
import cz.dorvezo.softphone.chime.fragment.MeetingInfoFragment
import cz.dorvezo.softphone.chime.fragment.MeetingParticipantsFragment
import cz.dorvezo.softphone.chime.handler.ChimeMeetingHandler
import cz.dorvezo.softphone.chime.role.UserRole
import listener.ChimeFragmentListener
import listener.MeetingInfoListener
import meetingdata.AudioFocusInfo
import meetingdata.MeetingInitialSetup
import meetingstate.RecordingInfo
import meetingstate.TileInfo
import meetingview.MeetingViewMvx
import meetingview.MeetingViewMvxImpl
import moderation.ModeratorControls
import theme.ThemeHelper
import util.DialogUtils
import util.PermissionHelper
import util.ShareHelper
import util.ToastUtils

/**
 * The lint suppression covers the code below that sets requestedOrientation to fixed landscape or
 * portrait values while the meeting runs.
 */
@SuppressLint("SourceLockedOrientationActivity")
class MeetingActivity: ThemedActivity(), MeetingViewMvx.Listener, MeetingController.Listener,
    LeaveMeetingFragment.Listener, MeetingInfoListener, ChimeFragmentListener, AudioRouteDialogFragment.Listener {
    /**
     * Both handler and controller come from getInstance, so their state outlives this activity;
     * that is what lets a recreated activity re-attach to a running session in onCreate instead of
     * starting a new one.
     */
    private val chimeMeetingHandler = ChimeMeetingHandler.getInstance()

    private val meetingController = MeetingController.getInstance()
    /**
     * Assigned in onCreate; reading this or moderatorControls before then throws, because both are
     * lateinit.
     */
    private lateinit var viewMvx: MeetingViewMvx

    private lateinit var moderatorControls: ModeratorControls

    /**
     * Starts with both focus ids null, so refreshParticipantViews shows no focused attendees until
     * audioFocusLiveData first emits.
     */
    private var audioFocusInfo: AudioFocusInfo = AudioFocusInfo(null, null)

    /**
     * With an empty attendee list no sheet is shown at all.
     */
    private fun showParticipants() {
        if (meetingController.attendeeList().isNotEmpty()) {
            val fragment = MeetingParticipantsFragment()
            fragment.show(supportFragmentManager, "MeetingParticipantsFragment")
        }
    }

    /**
     * Reached only from onLeaveClicked when the local user's own recording is active; the positive
     * button leaves, while cancel just closes the dialog and the meeting continues.
     */
    private fun showLeaveConfirmDialog() {
        val alertDialog = AlertDialog.Builder(this)
            .setTitle(R.string.chime_meeting_recording_in_progress)
            .setMessage(R.string.chime_meeting_recording_in_progress_msg)
            .setPositiveButton(R.string.leave) { _, _ ->
                leaveMeeting()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
        DialogUtils.style(alertDialog)
        alertDialog.show()
    }

    /**
     * Does nothing when the room LiveData holds no value yet; otherwise the room is turned into
     * plain text by ChimeUtils.formatShareText and handed to the share sheet.
     */
    override fun shareMeetingRoom() {
        meetingController.roomLiveData().value?.let { room ->
            ShareHelper.share(
                this,
                ShareHelper.Data.Builder()
                    .setText(ChimeUtils.formatShareText(room))
                    .setTitle(getString(R.string.share))
                    .setMimeType("text/plain")
                    .setSubject(getString(R.string.chime_meeting_share_meeting_room_info))
                    .build()
            )
        }
    }

    override fun onAttendeeAction(attendeeId: String) {
        moderatorControls.handleAttendeeAction(attendeeId)
    }

    override fun onMeetingInfoClicked() {
        showMeetingInfo()
    }

    override fun onChatClicked() {
        showChatFragment()
    }

    override fun onLockMeetingClicked() {
        lockMeetingSession(true)
    }

    /**
     * Example: with three routes the user picks one in the dialog, which gets the controller to
     * act on; with two or fewer, switchAudio toggles directly without any dialog.
     */
    override fun onAudioRouteClicked() {
        if (meetingController.audioRoutes().size > 2) {
            val audioRouteDialogFragment = AudioRouteDialogFragment()
            audioRouteDialogFragment.setController(meetingController)
            audioRouteDialogFragment.show(supportFragmentManager, "ChimeAudioRouteDialogFragment")
        } else {
            meetingController.switchAudio()
        }
    }

    override fun onLeaveClicked() {
        val status = meetingController.recordingLiveData().value
        // Confirmation is asked only when a status exists, recording is active and it is the
        // user's own; a null status or another attendee's recording leaves at once.
        if (status != null && status.isRecordingActive() && status.isOwnRecording()) {
            showLeaveConfirmDialog()
        }
        else {
            leaveMeeting()
        }
    }

    override fun onEndMeetingClicked() {
        meetingController.endMeeting()
    }

    override fun onRemoveAttendee(attendeeId: String) {
        moderatorControls.removeAttendee(meetingController.roomLiveData().value, attendeeId)
    }

    override fun onMuteAttendee(attendeeId: String) {
        moderatorControls.muteAttendee(attendeeId)
    }

    override fun onCameraAttendee(attendeeId: String) {
        moderatorControls.toggleAttendeeCamera(meetingController.roomLiveData().value, attendeeId)
    }

    override fun onLeaveMeetingRequested() {
        // The fragment reports back through LeaveMeetingFragment.Listener, which this activity
        // implements.
        val fragment = LeaveMeetingFragment()
        fragment.show(supportFragmentManager, "LeaveMeetingFragment")
    }

    /**
     * Ignored while the activity is not resumed, so onResume re-applies it via updateOrientation.
     * Locked means landscape and unlocked portrait, and the property is written only when it
     * differs from the current value.
     */
    override fun setOrientationLocked(locked: Boolean) {
        if (!isActivityResumed()) {
            return
        }
        if (locked && requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        } else if (!locked && requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }

    override fun onMeetingEnded(
        userId: String?,
        attendeeId: String?,
        byModerator: Boolean,
        code: Int
    ) {
        // The notice is shown before leaving, so it is raised while the activity is still alive;
        // leaveMeeting then calls the controller's leave and finishes.
        ChimeUtils.showMeetingEnded(
            userId,
            attendeeId,
            byModerator,
            code
        )
        leaveMeeting()
    }

    override fun onUnlockMeetingClicked() {
        lockMeetingSession(false)
    }

    override fun onOwnerChanged(role: UserRole, meetingLocked: Boolean) {
        updateOwnerControls(role, meetingLocked, true)
    }

    override fun onMuteAllClicked() {
        meetingController.muteAll()
    }

    override fun onMicMutedByModerator() {
        ToastUtils.show(R.string.chime_meeting_mic_muted_moderator)
    }

    /**
     * Only the gallery view triggers a refresh of the participant slots; other view types are
     * ignored here.
     */
    override fun onViewTypeChanged(viewType: ViewType, clear: Int) {
        if (viewType == ViewType.GALLERY_VIEW) {
            refreshParticipantViews()
        }
    }

    override fun onAttendeeRemoved(attendeeId: String) {
        moderatorControls.handleAttendeeRemoved(attendeeId)
    }

    override fun onStopSharing() {
        meetingController.stopSharing()
    }

    override fun onModeratorChanged(role: UserRole?) {
        // The recording indicator is redrawn from the current LiveData value; a MODERATOR role
        // shows the assigned message, any other role including null shows the revoked one.
        updateRecordingState(meetingController.recordingLiveData().value!!)
        ToastUtils.show(if (role == UserRole.MODERATOR)
            R.string.chime_meeting_assigned_moderator_access
        else
            R.string.chime_meeting_revoked_moderator_access)
    }

    /**
     * The user is told first, then the meeting is left and the activity finished.
     */
    override fun onAudioSessionDropped() {
        ToastUtils.show(R.string.chime_meeting_audio_session_dropped)
        leaveMeeting()
    }

    override fun onParticipantsChanged() {
        refreshParticipantViews()
    }

    override fun onRoleChanged(role: UserRole, screenSharingLocked: Boolean) {
        updateScreenShareControls(role, screenSharingLocked, true)
    }

    override fun onVideoChanged() {
        refreshParticipantViews()
    }

    override fun onStartSharing() {
        meetingController.startSharing()
    }

    override fun onAttendeeVideoChanged(attendeeId: String, enabled: Boolean) {
        meetingController.setAttendeeVideo(attendeeId, enabled)
    }

    override fun onCameraDisabled() {
        ToastUtils.show(R.string.chime_meeting_camera_disabled_moderator)
    }

    override fun unlockScreenSharing() {
        lockScreenSharing(false)
    }

    /**
     * Back first closes an open meeting info panel; default back handling runs only when no panel
     * was removed.
     */
    override fun onBackPressed() {
        if (!onCancelClicked()) {
            super.onBackPressed()
        }
    }

    /**
     * Orientation is re-evaluated even when nothing is removed; returns true only when a fragment
     * sat in the meeting_info_view container and was removed.
     */
    override fun onCancelClicked(): Boolean {
        var found = false
        updateOrientation()
        val fragment = supportFragmentManager.findFragmentById(R.id.meeting_info_view)
        if (fragment != null) {
            val transaction: FragmentTransaction = supportFragmentManager.beginTransaction()
            found = true
            transaction.remove(fragment)
            transaction.commit()
        }
        return found
    }

    /**
     * The view and moderator controls are created before the session is started or attached, so
     * controller callbacks that arrive once this listener is registered find them initialized.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // May be null; the view then gets false for the moderator flag, and if no session is
        // active initMeetingSession logs and finishes.
        val initialSetup = intent.getParcelableExtra<MeetingInitialSetup>("extra_meeting_initial_setup")

        viewMvx = MeetingViewMvxImpl(
            layoutInflater,
            savedInstanceState,
            null,
            meetingController,
            initialSetup?.room()?.isModerator() ?: false,
            this
        )

        // Status errors go to handleStatusError and progress changes to the view's progress
        // indicator.
        moderatorControls = ModeratorControls(
            meetingController,
            { message -> handleStatusError(message) },
            { show -> showProgressDialog(show) }
        )

        // A value of false or null starts a new session; only true means a running session, which
        // is joined by attaching this activity as listener.
        if (meetingController.sessionActiveLiveData().value != true) {
            initMeetingSession(initialSetup)
        } else {
            meetingController.attachListener(this)
        }

        viewMvx.registerListener(this)

        setContentView(viewMvx.rootView)

        // Seeds the list from the controller before any observer fires.
        viewMvx.setParticipants(meetingController.attendeeList())

        // Initial control state without a room stays whatever the view defaults to; with a room
        // both owner and screen-share controls are set from its role and lock flags.
        meetingController.roomLiveData().value?.let { room ->
            updateOwnerControls(room.userRole(), room.meetingLocked(), true)
            updateScreenShareControls(room.userRole(), room.screenSharingLocked(), true)
        }

        // Observers are bound to this activity's lifecycle, so they deliver only while it is
        // started and are removed on destroy; both attendee change and refresh streams share one
        // handler.
        meetingController.micMutedLiveData().observe(this) { muted -> applyMicMuted(muted)}
        meetingController.videoStartedLiveData().observe(this) { started -> applyVideoStarted(started)}
        meetingController.attendeesChangeLiveData().observe(this) { changes -> handleAttendeesUpdate(changes)}
        meetingController.attendeesRefreshLiveData().observe(this) { changes -> handleAttendeesUpdate(changes)}
        meetingController.audioFocusLiveData().observe(this) { audioFocus -> handleAudioFocus(audioFocus) }
        meetingController.recordingLiveData().observe(this) { status -> updateRecordingState(status) }
        meetingController.audioSwitchLiveData().observe(this) { showAudioSwitchMessage() }
        meetingController.voiceFocusMenuLiveData().observe(this) { enable -> enableVoiceFocusMenu(enable)}
        // The emitted value is ignored; updateContentState reads the current state from the
        // controller instead.
        meetingController.contentState().liveData().observe(this) {_ -> updateContentState()}

        ThemeHelper.applyStatusBarStyle(this, false)
        window.navigationBarColor = AndroidUtil.color(R.color.chime_home_bg_color)
    }

    /**
     * Fills four slots: the first and second audio-focus attendees looked up in attendeeMap (null
     * when the id is null or unknown), the first active attendee in the list, and the local
     * attendee. Nothing is updated while there is no local attendee.
     */
    private fun refreshParticipantViews() {
        meetingController.localAttendee()?.let { local ->
            viewMvx.updateParticipantViews(
                MeetingViewMvx.ParticipantViews(
                    audioFocusInfo.firstAttendeeId()?.let { id -> meetingController.attendeeMap()[id] },
                    audioFocusInfo.secondAttendeeId()?.let { id -> meetingController.attendeeMap()[id] },
                    meetingController.attendeeList().firstOrNull { it.isActive() },
                    local
                )
            )
        }
    }

    private fun handleAttendeesUpdate(attendeesUpdateInfo: AttendeesUpdateInfo) {
        // VIDEO_STATE updates tiles only when attendees changed, joined or left; ATTENDEE updates
        // individual rows and the list; any other type is ignored.
        when (attendeesUpdateInfo.type()) {
            AttendeesUpdateInfo.Type.VIDEO_STATE -> {
                if (attendeesUpdateInfo.hasChanged() || attendeesUpdateInfo.hasNewAttendees() || attendeesUpdateInfo.hasRemovedAttendees()) {
                    viewMvx.refreshVideoTiles()
                    refreshParticipantViews()
                }
            }
            AttendeesUpdateInfo.Type.ATTENDEE -> {
                // Ids not present in attendeeMap are skipped; a focus update also refreshes the
                // participant slots.
                val updateAttendee = fun(attendeeIds: Set<String>, isFocusUpdate: Boolean) {
                    for (attendeeId in attendeeIds) {
                        meetingController.attendeeMap()[attendeeId]?.let { viewMvx.updateAttendee(it) }
                        if (isFocusUpdate) refreshParticipantViews()
                    }
                }

                if  (attendeesUpdateInfo.hasPinnedChanges()) {
                    updateAttendee(attendeesUpdateInfo.pinned(), true)
                }
                if  (attendeesUpdateInfo.hasChanged()) {
                    updateAttendee(attendeesUpdateInfo.changed(), false)
                    for (attendeeId in attendeesUpdateInfo.changed()) {
                        meetingController.attendeeMap()[attendeeId]?.let { viewMvx.updateAttendee(it) }
                    }
                }

                // Update whole list if anyone was (removed/added) if some was just added without
                // any further modification, no reason to update whole list
                if  (attendeesUpdateInfo.hasNewAttendees() || attendeesUpdateInfo.hasRemovedAttendees()) {
                    // The whole list is replaced here, and an open context menu is closed along
                    // with it.
                    viewMvx.setParticipants(meetingController.attendeeList())
                    if (viewMvx.isContextMenuShowing()) {
                        closeContextMenu()
                    }
                }
            }
            else -> {}
        }
    }

    /**
     * The focus is stored before refreshing, so refreshParticipantViews reads the new ids; row
     * updates skip null or empty ids.
     */
    private fun handleAudioFocus(audioFocus: AudioFocusInfo) {
        audioFocusInfo = audioFocus
        audioFocus.firstAttendeeId()?.takeIf { it.isNotEmpty() }?.let { id ->
            meetingController.attendeeMap()[id]?.let { viewMvx.updateAttendee(it) }
        }
        audioFocus.secondAttendeeId()?.takeIf { it.isNotEmpty() }?.let { id ->
            meetingController.attendeeMap()[id]?.let { viewMvx.updateAttendee(it) }
        }
        refreshParticipantViews()
    }

    /**
     * OWNER and MODERATOR both get controls, every other role none. The lock methods pass animate
     * false for the immediate update and true once the server answers.
     */
    private fun updateOwnerControls(role: UserRole, meetingLocked: Boolean, animate: Boolean) {
        viewMvx.setOwnerControls(
            (role == UserRole.OWNER || role == UserRole.MODERATOR),
            meetingLocked,
            animate
        )
    }

    private fun updateScreenShareControls(role: UserRole, screenSharingLocked: Boolean, animate: Boolean) {
        viewMvx.setScreenShareControls(
            (role == UserRole.OWNER || role == UserRole.MODERATOR),
            screenSharingLocked,
            animate
        )
    }

    /**
     * Starting calls showRecordingStarting with an extra true argument, Running calls it without
     * one, and every other status lets the controller's recordingState decide what is shown.
     */
    private fun updateRecordingState(status: RecordingInfo) {
        when (status.status()) {
            RecordingStatus.Starting -> {
                viewMvx.showRecordingStarting(status.isOwnRecording(), true)
            }
            RecordingStatus.Running -> {
                viewMvx.showRecordingStarting(status.isOwnRecording())
            }
            else -> {
                viewMvx.showRecordingState(meetingController.recordingState())
            }
        }
    }

    /**
     * Landscape is locked only in speaker view with at least one CONTENT attendee; for example,
     * gallery view with shared content stays portrait.
     */
    private fun updateOrientation() {
        setOrientationLocked(viewMvx.viewType() == ViewType.SPEAKER_VIEW
                && meetingController.countAttendees(TileInfo.AttendeeKind.CONTENT) > 0)
    }

    private fun updateContentState() {
        viewMvx.setContentState(meetingController.contentState().value())
    }

    private fun enableVoiceFocusMenu(menuEnabled: Boolean) {
        viewMvx.setVoiceFocusMenuVisible(menuEnabled)
    }

    /**
     * An intent with the CHIME_MESSAGE action opens the chat; other intents only reach super.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (intent.action == "cz.dorvezo.softphone.CHIME_MESSAGE") {
            showChatFragment()
        }
    }

    /**
     * Re-evaluates orientation when a dialog reports it was dismissed.
     */
    override fun onDismiss() {
        updateOrientation()
    }

    override fun onResume() {
        super.onResume()
        // Attached on every resume and paired with detachListener in onStop, so callbacks reach
        // the activity only while visible.
        meetingController.attachListener(this)
        updateOrientation()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The current view type is stored under "view_type" before super saves the rest of the
        // state.
        outState.putSerializable("view_type", viewMvx.viewType())
        super.onSaveInstanceState(outState)
    }

    override fun onStop() {
        super.onStop()
        meetingController.detachListener()
    }

    override fun onThemed() {
        setStatusBarColor(AndroidUtil.color(R.color.chime_home_bg_color))
    }

    override fun onDestroy() {
        super.onDestroy()
        // The controller is released only once its session has ended; a recreated activity
        // re-attaches to a running one.
        if (meetingController.sessionActiveLiveData().value != true) {
            meetingController.release()
        }
    }

    /**
     * Every exit path except a start error or missing setup goes through here, so the controller's
     * leave runs before the activity finishes.
     */
    private fun leaveMeeting() {
        meetingController.leave()
        finish()
    }

    /**
     * Without setup there is nothing to start, so the error is logged and the activity finished;
     * otherwise this activity is passed as the session's listener.
     */
    private fun initMeetingSession(initialSetup: MeetingInitialSetup?) {
        if (initialSetup == null) {
            LOG.error("Not able to init meeting session as missing setup.")
            finish()
        } else {
            meetingController.startSession(initialSetup, this)
        }
    }

    /**
     * Only a granted result is passed to the controller; a denial is dropped.
     */
    override fun requestAudioPermission() {
        PermissionHelper.request { onPermissionResult(it) }
    }

    override fun lockScreenSharingAction() {
        lockScreenSharing(true)
    }

    override fun onParticipantsClicked() {
        showParticipants()
    }

    /**
     * Lock state is reset and room destruction requested with its result ignored; the meeting is
     * left without waiting for that request.
     */
    override fun onSessionEnded() {
        meetingController.lockState().reset()
        chimeMeetingHandler.destroyRoom(meetingController.meetingId()) { _ -> }
        leaveMeeting()
    }

    override fun onStartError() {
        ToastUtils.show(R.string.chime_meeting_start_error)
        finish()
    }

    /**
     * The position is passed as is to the controller.
     */
    override fun onAudioRouteSelected(position: Int) {
        meetingController.selectAudioRoute(position)
    }

    /**
     * Nothing happens without a room. The view shows the new lock at once without animation; on
     * error it is animated back to the opposite value, and on success the lock state is stored,
     * the controls are animated and the returned room is handed to the controller. Role is read
     * from the room captured at call time.
     */
    private fun lockMeetingSession(lock: Boolean) {
        meetingController.roomLiveData().value?.let { room ->
            updateOwnerControls(room.userRole(), lock, false)
            chimeMeetingHandler.updateRoom(
                room.getId(),
                arrayOf(FieldChange("lockedMeetingSession", Json(lock))),
                room.getVersion(),
                -1,
                { _ -> updateOwnerControls(room.userRole(), !lock, true)},
                { updatedRoom ->
                    meetingController.lockState().setMeetingLocked(lock)
                    updateOwnerControls(room.userRole(), lock, true)
                    // Room changes originating from (local user) action won't propagate to us via
                    // RoomObserver, so we have to set manually the new state
                    meetingController.updateRoom(updatedRoom)
                }
            )
        }
    }

    /**
     * Works like lockMeetingSession but changes the lockedScreenSharingSession field and the
     * screen-share controls and lock state.
     */
    private fun lockScreenSharing(lock: Boolean) {
        meetingController.roomLiveData().value?.let { room ->
            updateScreenShareControls(room.userRole(), lock, false)
            chimeMeetingHandler.updateRoom(
                room.getId(),
                arrayOf(FieldChange("lockedScreenSharingSession", Json(lock))),
                room.getVersion(),
                -1,
                { _ -> updateScreenShareControls(room.userRole(), !lock, true)},
                { updatedRoom ->
                    meetingController.lockState().setScreenSharingLocked(lock)
                    updateScreenShareControls(room.userRole(), lock, true)
                    // Room changes originating from (local user) action won't propagate to us via
                    // RoomObserver, so we have to set manually the new state
                    meetingController.updateRoom(updatedRoom)
                }
            )
        }
    }

    /**
     * Progress is hidden first in all cases; on failure the server message is shown, or the
     * generic moderator error when that message is empty.
     */
    private fun handleStatusError(statusInfo: StatusInfo) {
        showProgressDialog(false)
        if (!statusInfo.isSuccess()) {
            if (statusInfo.message().isNotEmpty()) {
                ToastUtils.show(statusInfo.message())
            }
            else {
                ToastUtils.show(R.string.chime_meeting_moderator_access_error)
            }
        }
    }

    /**
     * Runs 900 ms later on AndroidUtil.handler, and the device name is read then, not when the
     * event arrived; an empty name gives the message without a device.
     */
    private fun showAudioSwitchMessage() {
        AndroidUtil.handler.postDelayed({
            val audioDeviceName = ChimeUtils.formatAudioDeviceName(meetingController.audioDevice())
            val msg = if (audioDeviceName.isNotEmpty())
                getString(R.string.chime_meeting_meeting_switch_audio_to, audioDeviceName)
            else
                getString(R.string.chime_meeting_meeting_switch_audio)
            viewMvx.showMessage(msg)
        }, 900L)
    }

    private fun applyMicMuted(mute: Boolean) {
        viewMvx.setMicMuted(mute)
    }

    private fun onPermissionResult(result: PermissionResult) {
        if (result.isGranted) meetingController.onPermissionGranted()
    }

    private fun applyVideoStarted(start: Boolean) {
        viewMvx.setVideoStarted(start)
    }

    private fun showProgressDialog(show: Boolean) {
        viewMvx.setProgress(show)
    }

    /**
     * A new chat fragment is built each time, carrying the meeting id under "meeting_id" in its
     * arguments.
     */
    private fun showChatFragment() {
        val fragment = ChimeConversationFragment()

        val bundle = Bundle()
        bundle.putLong("meeting_id", meetingController.meetingId())
        fragment.arguments = bundle

        fragment.show(supportFragmentManager, "ChimeConversationFragment")
    }

    private fun showMeetingInfo() {
        val fragment = MeetingInfoFragment()
        // Replaces any panel already in meeting_info_view, and runOnCommit forces portrait only
        // after the transaction is committed, with the panel in place.
        supportFragmentManager.beginTransaction().replace(R.id.meeting_info_view,fragment).apply {
            runOnCommit {
                restoreOrientation()
            }
        }.commit()
    }

    /**
     * Unlike setOrientationLocked, this sets portrait unconditionally, without checking whether
     * the activity is resumed.
     */
    private fun restoreOrientation() {
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    companion object {
        /**
         * One logger shared by all instances, used when a session cannot be started.
         */
        private val LOG = Log(MeetingActivity::class.java)
    }
}
