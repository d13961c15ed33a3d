package cz.dorvezo.softphone.chime.controller

/** Which tiles changed, joined, left or had their pin changed since the last update. */
class AttendeesUpdateInfo(
    private val type: Type,
    private val changed: Set<String>,
    private val added: Set<String>,
    private val removed: Set<String>,
    private val pinned: Set<String> = emptySet()
) {
    enum class Type { VIDEO_STATE, ATTENDEE }

    fun type() = type
    fun changed() = changed
    fun pinned() = pinned
    fun hasChanged() = changed.isNotEmpty()
    fun hasNewAttendees() = added.isNotEmpty()
    fun hasRemovedAttendees() = removed.isNotEmpty()
    fun hasPinnedChanges() = pinned.isNotEmpty()
}
