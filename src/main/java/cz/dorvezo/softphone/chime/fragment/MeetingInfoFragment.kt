/*
 * Info panel built in code from the room the controller last published: its name, a details line
 * with the room id, and share and close buttons. The buttons call the hosting activity, which must
 * implement MeetingInfoListener. The room is read once when the view is created, so later room
 * changes appear only when the view is rebuilt.
 */
package cz.dorvezo.softphone.chime.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.softphone.chime.controller.MeetingController
import listener.MeetingInfoListener

/** The room's name and details, with share and close. */
class MeetingInfoFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val listener = requireActivity() as MeetingInfoListener
        val room = MeetingController.getInstance().roomLiveData().value
        val panel = LinearLayout(requireContext())
        panel.orientation = LinearLayout.VERTICAL
        panel.setPadding(32, 32, 32, 32)
        // The color is resolved through the application context held by AndroidUtil.
        panel.setBackgroundColor(AndroidUtil.color(R.color.chime_panel_color))
        panel.addView(TextView(requireContext()).apply { text = room?.name() })
        panel.addView(TextView(requireContext()).apply { text = getString(R.string.chime_meeting_room_details, room?.getId()) })
        panel.addView(Button(requireContext()).apply {
            setText(R.string.share)
            setOnClickListener { listener.shareMeetingRoom() }
        })
        panel.addView(Button(requireContext()).apply {
            setText(R.string.close)
            setOnClickListener { listener.onCancelClicked() }
        })
        return panel
    }
}
