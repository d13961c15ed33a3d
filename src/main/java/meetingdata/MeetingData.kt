/*
 * Values passed between meeting screens: the two loudest speaker ids published by
 * MeetingController.sync, and the room and display name that start a session. MeetingInitialSetup
 * writes the room as a Serializable and then the name, and CREATOR must read them back in that
 * order.
 */
package meetingdata

import android.os.Parcel
import android.os.Parcelable
import cz.dorvezo.softphone.chime.data.Room

/** The two loudest speakers, loudest first. */
data class AudioFocusInfo(private val first: String?, private val second: String?) {
    fun firstAttendeeId() = first
    fun secondAttendeeId() = second
}

/** The room to join and the name the user joins under. */
class MeetingInitialSetup(private val room: Room, private val userName: String) : Parcelable {
    fun room() = room
    fun userName() = userName

    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeSerializable(room)
        parcel.writeString(userName)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<MeetingInitialSetup> {
            override fun createFromParcel(parcel: Parcel) =
                MeetingInitialSetup(parcel.readSerializable() as Room, parcel.readString()!!)

            override fun newArray(size: Int) = arrayOfNulls<MeetingInitialSetup>(size)
        }
    }
}
