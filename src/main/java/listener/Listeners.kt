package listener

interface ChimeFragmentListener {
    fun onRemoveAttendee(attendeeId: String)
    fun onMuteAttendee(attendeeId: String)
    fun onCameraAttendee(attendeeId: String)
    fun onMuteAllClicked()
    fun onDismiss()
}

interface MeetingInfoListener {
    fun shareMeetingRoom()

    /** Closes the info panel; true when one was open. */
    fun onCancelClicked(): Boolean
}
