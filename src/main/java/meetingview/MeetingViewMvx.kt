/*
 * Contract between the meeting screen's view and the code that drives it. Tiles, speaker slots,
 * lock switches, recording state and button labels are pushed in through these setters, and user
 * actions come back through Listener once registered. ParticipantViews groups the tiles for the
 * fixed speaker slots, where every slot except local may be empty.
 */
package meetingview

import android.view.View
import chimeutil.ViewType
import meetingstate.TileInfo

interface MeetingViewMvx {
    val rootView: View

    fun registerListener(listener: Listener)
    fun setParticipants(attendees: List<TileInfo>)
    fun updateAttendee(attendee: TileInfo)
    /**
     * Redraws existing tiles from current state without rebuilding the tile list.
     */
    fun refreshVideoTiles()
    fun isContextMenuShowing(): Boolean
    fun updateParticipantViews(views: ParticipantViews)
    fun setOwnerControls(visible: Boolean, meetingLocked: Boolean, animate: Boolean)
    fun setScreenShareControls(visible: Boolean, screenSharingLocked: Boolean, animate: Boolean)
    fun showRecordingStarting(own: Boolean, starting: Boolean = false)
    fun showRecordingState(active: Boolean)
    fun viewType(): ViewType
    fun setContentState(sharingAttendeeId: String?)
    fun setVoiceFocusMenuVisible(visible: Boolean)
    fun showMessage(message: String)
    fun setMicMuted(muted: Boolean)
    fun setVideoStarted(started: Boolean)
    fun setProgress(show: Boolean)

    /** The two loudest speakers, the first speaking attendee and the local user. */
    class ParticipantViews(
        val firstFocus: TileInfo?,
        val secondFocus: TileInfo?,
        val active: TileInfo?,
        val local: TileInfo
    )

    interface Listener {
        fun onMeetingInfoClicked()
        fun onChatClicked()
        fun onParticipantsClicked()
        fun onAudioRouteClicked()
        fun onLeaveMeetingRequested()
        fun onStartSharing()
        fun onStopSharing()
        fun onAttendeeVideoChanged(attendeeId: String, enabled: Boolean)
        fun onAttendeeAction(attendeeId: String)
        fun onViewTypeChanged(viewType: ViewType, clear: Int)
        fun setOrientationLocked(locked: Boolean)
        fun onLockMeetingClicked()
        fun onUnlockMeetingClicked()
        fun lockScreenSharingAction()
        fun unlockScreenSharing()
    }
}
