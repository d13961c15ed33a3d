/*
 * Confirmation dialog for leaving a meeting, with choices sent to the hosting activity, which must
 * implement Listener. End-for-all is offered only when the room the controller last published
 * marks the user as a moderator.
 */
package cz.dorvezo.softphone.chime.fragment

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.softphone.chime.controller.MeetingController

/** Leave the meeting, or, for owners and moderators, end it for all. */
class LeaveMeetingFragment : DialogFragment() {
    interface Listener {
        fun onLeaveClicked()
        fun onEndMeetingClicked()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val listener = requireActivity() as Listener
        val builder = AlertDialog.Builder(requireContext())
            .setTitle(R.string.chime_meeting_leave_title)
            .setPositiveButton(R.string.leave) { _, _ -> listener.onLeaveClicked() }
            .setNegativeButton(android.R.string.cancel, null)
        // isModerator is true for OWNER and MODERATOR; with no room published yet, the button is
        // left out.
        if (MeetingController.getInstance().roomLiveData().value?.isModerator() == true) {
            builder.setNeutralButton(R.string.chime_meeting_end_for_all) { _, _ -> listener.onEndMeetingClicked() }
        }
        return builder.create()
    }
}
