/*
 * Participants dialog listing the person tiles the controller holds, which excludes content tiles
 * and the local user. For owners and moderators, each row gets remove, mute and camera-off buttons
 * and the dialog gets mute-all. Each row button closes the dialog and passes the attendee id to
 * the hosting activity, which must implement ChimeFragmentListener. The list is a snapshot taken
 * when the dialog is built.
 */
package cz.dorvezo.softphone.chime.fragment

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.softphone.chime.controller.MeetingController
import listener.ChimeFragmentListener
import meetingstate.TileInfo

/** The attendees, each with remove, mute and camera-off buttons for moderators. */
class MeetingParticipantsFragment : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val listener = requireActivity() as ChimeFragmentListener
        val controller = MeetingController.getInstance()
        // Read once from the last published room; true for owners and moderators, and false when
        // no room exists yet.
        val moderator = controller.roomLiveData().value?.isModerator() == true
        val list = LinearLayout(requireContext())
        list.orientation = LinearLayout.VERTICAL
        for (attendee in controller.attendeeList().filter { it.kind == TileInfo.AttendeeKind.ATTENDEE }) {
            val row = LinearLayout(requireContext())
            row.addView(TextView(requireContext()).apply { text = attendee.name }, LinearLayout.LayoutParams(0, -2, 1f))
            // Adds one button to this row. The lambda captures row and attendee, so each button
            // acts on its own attendee.
            val action = { title: Int, call: (String) -> Unit ->
                row.addView(Button(requireContext()).apply {
                    setText(title)
                    // The dialog is dismissed before the id goes to the activity.
                    setOnClickListener { dismiss(); call(attendee.id) }
                })
            }
            if (moderator) {
                action(R.string.chime_meeting_remove, listener::onRemoveAttendee)
                action(R.string.chime_meeting_mute, listener::onMuteAttendee)
                action(R.string.chime_meeting_stop_camera, listener::onCameraAttendee)
            }
            list.addView(row)
        }
        val builder = AlertDialog.Builder(requireContext())
            .setTitle(R.string.chime_meeting_participants)
            .setView(list)
            .setNegativeButton(R.string.close, null)
        if (moderator) builder.setPositiveButton(R.string.chime_meeting_mute_all) { _, _ -> listener.onMuteAllClicked() }
        return builder.create()
    }

    /**
     * The activity is told on every dismissal, whether from a row button, close or mute all. It is
     * skipped when the fragment has no activity or the activity is not a listener.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        (activity as? ChimeFragmentListener)?.onDismiss()
    }
}
