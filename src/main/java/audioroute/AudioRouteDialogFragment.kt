/*
 * Shows the controller's current communication audio devices as a list dialog, each labelled by
 * ChimeUtils.formatAudioDeviceName, and hands the tapped index to the hosting activity. The
 * activity must implement Listener, or the cast throws on the first tap.
 */
package audioroute

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import chimeutil.ChimeUtils
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.softphone.chime.controller.MeetingController

/** Lists the audio routes; the pick goes to the hosting activity. */
class AudioRouteDialogFragment : DialogFragment() {
    interface Listener {
        fun onAudioRouteSelected(position: Int)
    }

    private var controller = MeetingController.getInstance()

    /**
     * Replaces the shared instance taken at construction, and must be called before the dialog is
     * built to take effect.
     */
    fun setController(controller: MeetingController) {
        this.controller = controller
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The index passed on is a position in this list, so it matches a later audioRoutes() call
        // only while the device list is unchanged.
        val routes = controller.audioRoutes().map { ChimeUtils.formatAudioDeviceName(it) }.toTypedArray()
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.chime_meeting_audio)
            .setItems(routes) { _, which -> (requireActivity() as Listener).onAudioRouteSelected(which) }
            .create()
    }
}
