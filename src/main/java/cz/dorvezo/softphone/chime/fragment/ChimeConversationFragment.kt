/*
 * Chat dialog built in code. It shows the controller's message list joined by line breaks and
 * sends typed text to the meeting whose id arrives in the meeting_id argument. The list refreshes
 * whenever the controller publishes new messages, for as long as the view exists.
 */
package cz.dorvezo.softphone.chime.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.softphone.chime.controller.MeetingController

/** The chat of the meeting named by the meeting_id argument: its messages and a send box. */
class ChimeConversationFragment : DialogFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val controller = MeetingController.getInstance()
        // requireArguments throws when no arguments were set, and a missing key reads as 0.
        val meetingId = requireArguments().getLong("meeting_id")
        val messages = TextView(requireContext())
        val input = EditText(requireContext())
        controller.messagesLiveData().observe(viewLifecycleOwner) { messages.text = it.joinToString("\n") }
        val send = Button(requireContext())
        send.setText(R.string.send)
        send.setOnClickListener {
            // The box is cleared right after the text is handed to the controller, whatever it
            // contained.
            controller.sendMessage(meetingId, input.text.toString())
            input.text.clear()
        }
        val panel = LinearLayout(requireContext())
        panel.orientation = LinearLayout.VERTICAL
        panel.setPadding(32, 32, 32, 32)
        panel.addView(messages)
        panel.addView(input)
        panel.addView(send)
        return panel
    }
}
