/*
 * Renders the meeting screen once, outside the test suite's assertions. The room's name, the user
 * and the role come from system properties, with the defaults Meeting, User and attendee. The Room
 * snapshot is taken before anyone joins. NATIVE graphics and the fixed w411dp-h891dp size give the
 * drawing real pixels at a set size.
 */
package cz.dorvezo.softphone.chime

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.widget.TextView
import cz.dorvezo.softphone.chime.role.UserRole
import meetingdata.MeetingInitialSetup
import meetingserver.MeetingServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the meeting screen under Robolectric, the app's host here, in a new room of the stand-in
 * server: mvn test -Dtest=MeetingLauncher -Dmeeting=Standup -Duser=Alice -Dmoderator=true
 * Prints the screen's visible texts and writes target/meeting.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class MeetingLauncher {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Any value other than exactly "true" gives ATTENDEE, so this launcher never opens as
        // owner.
        val role = if (System.getProperty("moderator") == "true") UserRole.MODERATOR else UserRole.ATTENDEE
        val room = MeetingServer.meeting(MeetingServer.createRoom(System.getProperty("meeting", "Meeting")))!!.room(role)
        val intent = Intent(app, MeetingActivity::class.java)
            .putExtra("extra_meeting_initial_setup", MeetingInitialSetup(room, System.getProperty("user", "User")))
        val activity = Robolectric.buildActivity(MeetingActivity::class.java, intent).setup().get()
        // One idle runs the queued join and the server's pushes, so the texts and the picture show
        // the joined state.
        shadowOf(Looper.getMainLooper()).idle()
        val root = activity.window.decorView
        allViews(root).filterIsInstance<TextView>().filter { it.isShown && it.text.isNotEmpty() }.forEach { println(it.text) }
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The file is overwritten on each run. Its target directory is resolved against the
        // working directory.
        File("target/meeting.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
