/*
 * Meeting screen over an inflated layout. Mic, camera, recording and pin go straight to the
 * controller, and other actions go through the registered listener. Each tile is a TextView in the
 * tiles container that stores its latest TileInfo in its tag, so the long-press menu acts on
 * current state. The view type is read from the view_type entry of saved state, and switching it
 * shows or hides the tile list and rechecks the orientation lock.
 */
package meetingview

import android.os.Bundle
import android.view.ContextMenu
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import chimeutil.ViewType
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.softphone.chime.controller.MeetingController
import cz.dorvezo.softphone.chime.role.UserRole
import meetingstate.TileInfo
import meetingstate.TileInfo.AttendeeKind

/** The meeting screen: participant slots, attendee tiles with their context menu, and controls. */
class MeetingViewMvxImpl(
    inflater: LayoutInflater,
    savedState: Bundle?,
    parent: ViewGroup?,
    private val controller: MeetingController,
    private val isModerator: Boolean,
    private val activity: AppCompatActivity
) : MeetingViewMvx {
    /**
     * Inflated without attaching to parent; the caller places rootView.
     */
    override val rootView: View = inflater.inflate(R.layout.meeting_view, parent, false)
    private var listener: MeetingViewMvx.Listener? = null
    /**
     * A missing or wrongly typed entry falls back to the gallery.
     */
    private var viewType = savedState?.getSerializable("view_type") as? ViewType ?: ViewType.GALLERY_VIEW
    private var contextMenuShowing = false
    /**
     * Tile id to its view. Only ids from the last setParticipants are present, and updateAttendee
     * skips any others.
     */
    private val tileViews = HashMap<String, TextView>()
    private val tiles: LinearLayout = rootView.findViewById(R.id.tiles)
    private val lockMeeting: Switch = rootView.findViewById(R.id.lock_meeting)
    private val lockScreenSharing: Switch = rootView.findViewById(R.id.lock_screen_sharing)
    private val voiceFocus: Switch = rootView.findViewById(R.id.voice_focus)
    private val recordingBanner: TextView = rootView.findViewById(R.id.recording_banner)
    private val recording: Button = rootView.findViewById(R.id.recording)
    private val shareScreen: Button = rootView.findViewById(R.id.share_screen)

    /**
     * Taps on listener-routed buttons before registerListener do nothing.
     */
    init {
        click(R.id.mic) { controller.toggleMic() }
        click(R.id.camera) { controller.toggleVideo() }
        click(R.id.audio_route) { listener?.onAudioRouteClicked() }
        click(R.id.participants) { listener?.onParticipantsClicked() }
        click(R.id.chat) { listener?.onChatClicked() }
        click(R.id.info) { listener?.onMeetingInfoClicked() }
        click(R.id.leave) { listener?.onLeaveMeetingRequested() }
        // An active or starting recording is stopped. Anything else, including no state yet,
        // starts one.
        click(R.id.recording) { controller.setRecording(controller.recordingLiveData().value?.isRecordingActive() != true) }
        click(R.id.share_screen) {
            // Sharing state is read from the controller at tap time, not from the button label.
            if (sharesScreen()) listener?.onStopSharing() else listener?.onStartSharing()
        }
        click(R.id.view_type) {
            viewType = if (viewType == ViewType.GALLERY_VIEW) ViewType.SPEAKER_VIEW else ViewType.GALLERY_VIEW
            showViewType()
            listener?.onViewTypeChanged(viewType, 0)
            lockOrientation()
        }
        // A switch has already toggled when its click fires, so isChecked is the state the user
        // asked for.
        click(R.id.lock_meeting) {
            if (lockMeeting.isChecked) listener?.onLockMeetingClicked() else listener?.onUnlockMeetingClicked()
        }
        click(R.id.lock_screen_sharing) {
            if (lockScreenSharing.isChecked) listener?.lockScreenSharingAction() else listener?.unlockScreenSharing()
        }
        voiceFocus.isChecked = controller.voiceFocus
        // Voice focus is only a flag on the controller: the switch starts from it and writes back
        // on each tap.
        click(R.id.voice_focus) { controller.voiceFocus = voiceFocus.isChecked }
        showViewType()
        // Observed with the activity as owner, so updates stop once the activity is destroyed.
        controller.roomLiveData().observe(activity) { text(R.id.meeting_name, it.name()) }
    }

    private fun click(id: Int, action: () -> Unit) = rootView.findViewById<View>(id).setOnClickListener { action() }

    private fun text(id: Int, text: CharSequence) {
        rootView.findViewById<TextView>(id).text = text
    }

    private fun View.show(visible: Boolean) {
        visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * Content state holds a plain attendee id without the content suffix, so it is compared with
     * the local tile's id.
     */
    private fun sharesScreen() = controller.localAttendee()?.let { it.id == controller.contentState().value() } == true

    /**
     * Locks only in speaker view with at least one content tile and unlocks otherwise. Nothing
     * happens without a listener.
     */
    private fun lockOrientation() = listener?.setOrientationLocked(
        viewType == ViewType.SPEAKER_VIEW && controller.countAttendees(AttendeeKind.CONTENT) > 0
    )

    /** The gallery lists every tile; the speaker view shows only the participant slots. */
    private fun showViewType() {
        tiles.show(viewType == ViewType.GALLERY_VIEW)
        // The button names the view it switches to, not the current one.
        rootView.findViewById<Button>(R.id.view_type).setText(
            if (viewType == ViewType.GALLERY_VIEW) R.string.chime_meeting_speaker_view else R.string.chime_meeting_gallery_view
        )
    }

    /**
     * Joins the name and state words with " · ". A muted, speaking attendee with visible video
     * gives four parts. A null tile gives an empty string.
     */
    private fun describe(tile: TileInfo?): String {
        tile ?: return ""
        // The video word appears only when video is on, and its wording depends on whether it is
        // hidden on this device.
        val states = listOfNotNull(
            R.string.chime_meeting_tile_muted.takeIf { tile.muted },
            (if (tile.videoHidden) R.string.chime_meeting_tile_video_hidden else R.string.chime_meeting_tile_video)
                .takeIf { tile.video },
            R.string.chime_meeting_tile_speaking.takeIf { tile.isActive() },
            R.string.chime_meeting_tile_pinned.takeIf { tile.pinned }
        ).map { activity.getString(it) }
        // Content tiles wrap the owner's name in the screen string.
        val name = if (tile.kind == AttendeeKind.CONTENT) activity.getString(R.string.chime_meeting_tile_screen, tile.name) else tile.name
        return (listOf(name) + states).joinToString(" · ")
    }

    /**
     * Every tile gets hide or show video and pin or unpin. Person tiles also get a moderator
     * toggle when this screen was built for a moderator.
     */
    private fun createContextMenu(menu: ContextMenu, tile: TileInfo) {
        contextMenuShowing = true
        val item = { title: Int, action: () -> Unit ->
            menu.add(title).setOnMenuItemClickListener {
                contextMenuShowing = false
                action()
                true
            }
        }
        item(if (tile.videoHidden) R.string.chime_meeting_show_video else R.string.chime_meeting_hide_video) {
            // Passing videoHidden as enabled shows a hidden video and hides a shown one.
            listener?.onAttendeeVideoChanged(tile.id, tile.videoHidden)
        }
        item(if (tile.pinned) R.string.chime_meeting_unpin else R.string.chime_meeting_pin) { controller.pin(tile.id) }
        // isModerator is fixed at construction, so later role changes do not alter this menu.
        if (isModerator && tile.kind == AttendeeKind.ATTENDEE) {
            item(if (tile.role == UserRole.MODERATOR) R.string.chime_meeting_take_moderator else R.string.chime_meeting_make_moderator) {
                listener?.onAttendeeAction(tile.id)
            }
        }
    }

    override fun registerListener(listener: MeetingViewMvx.Listener) {
        this.listener = listener
    }

    /**
     * Rebuilds all tile views from scratch, in the order of the given list.
     */
    override fun setParticipants(attendees: List<TileInfo>) {
        tiles.removeAllViews()
        tileViews.clear()
        for (attendee in attendees) {
            val view = TextView(activity)
            view.setPadding(0, 12, 0, 12)
            // The tile is read from the view's tag when the menu opens, so it reflects the last
            // updateAttendee, not the list passed here.
            view.setOnCreateContextMenuListener { menu, v, _ -> createContextMenu(menu, v.tag as TileInfo) }
            tileViews[attendee.id] = view
            tiles.addView(view)
            // The view is registered in tileViews first, so this call finds it and sets its tag
            // and text.
            updateAttendee(attendee)
        }
    }

    /**
     * Ids without a view, such as tiles that arrived after the last setParticipants, are ignored.
     */
    override fun updateAttendee(attendee: TileInfo) {
        tileViews[attendee.id]?.let {
            it.tag = attendee
            it.text = describe(attendee)
        }
    }

    /**
     * Redraws from the controller's current map. The local tile is not in that map and has no tile
     * view.
     */
    override fun refreshVideoTiles() = controller.attendeeMap().values.forEach { updateAttendee(it) }

    override fun isContextMenuShowing() = contextMenuShowing

    override fun updateParticipantViews(views: MeetingViewMvx.ParticipantViews) {
        text(R.id.focus_first, describe(views.firstFocus))
        text(R.id.focus_second, describe(views.secondFocus))
        text(R.id.active_speaker, describe(views.active))
        // The local line wraps its description in the you string.
        text(R.id.local_participant, activity.getString(R.string.chime_meeting_tile_you, describe(views.local)))
    }

    override fun setOwnerControls(visible: Boolean, meetingLocked: Boolean, animate: Boolean) =
        setSwitch(lockMeeting, visible, meetingLocked, animate)

    override fun setScreenShareControls(visible: Boolean, screenSharingLocked: Boolean, animate: Boolean) =
        setSwitch(lockScreenSharing, visible, screenSharingLocked, animate)

    /**
     * Without animate, the switch jumps to its new position instead of sliding.
     */
    private fun setSwitch(switch: Switch, visible: Boolean, checked: Boolean, animate: Boolean) {
        switch.show(visible)
        // Setting isChecked does not run the click handlers, so no lock request is sent.
        switch.isChecked = checked
        if (!animate) switch.jumpDrawablesToCurrentState()
    }

    /**
     * Always shows the banner, with the starting text while a recording starts.
     */
    override fun showRecordingStarting(own: Boolean, starting: Boolean) =
        showRecording(true, if (starting) R.string.chime_meeting_recording_starting else R.string.chime_meeting_recording)

    override fun showRecordingState(active: Boolean) = showRecording(active, R.string.chime_meeting_recording)

    /** The banner shows while a recording runs; owners and moderators get the button. */
    private fun showRecording(active: Boolean, banner: Int) {
        recordingBanner.show(active)
        recordingBanner.setText(banner)
        // The button shows only when the last published room marks the user as a moderator, and
        // its label offers the opposite of active.
        recording.show(controller.roomLiveData().value?.isModerator() == true)
        recording.setText(if (active) R.string.chime_meeting_stop_recording else R.string.chime_meeting_start_recording)
    }

    override fun viewType() = viewType

    /**
     * The label follows sharesScreen, which reads the controller's content state. The orientation
     * lock is rechecked because content may have appeared or gone.
     */
    override fun setContentState(sharingAttendeeId: String?) {
        shareScreen.setText(if (sharesScreen()) R.string.chime_meeting_stop_sharing else R.string.chime_meeting_share_screen)
        lockOrientation()
    }

    override fun setVoiceFocusMenuVisible(visible: Boolean) = voiceFocus.show(visible)

    override fun showMessage(message: String) = text(R.id.message, message)

    /**
     * The label offers the opposite action, so a muted mic shows unmute.
     */
    override fun setMicMuted(muted: Boolean) =
        text(R.id.mic, activity.getString(if (muted) R.string.chime_meeting_unmute else R.string.chime_meeting_mute))

    override fun setVideoStarted(started: Boolean) =
        text(R.id.camera, activity.getString(if (started) R.string.chime_meeting_stop_camera else R.string.chime_meeting_start_camera))

    override fun setProgress(show: Boolean) = rootView.findViewById<View>(R.id.progress).show(show)
}
