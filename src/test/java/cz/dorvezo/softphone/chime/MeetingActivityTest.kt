/*
 * Tests MeetingActivity under Robolectric against the in-memory MeetingServer. Each test opens the
 * screen with an intent that carries the setup. It plays the other attendees by calling the
 * Meeting directly, then runs the main looper and checks views, toasts, dialogs and the server's
 * own state. The server posts its pushes and its delayed recording switch to the main looper, so a
 * step only reaches the screen after idle(). Helpers find sheets, menus and dialogs by their
 * visible text rather than by id.
 */
package cz.dorvezo.softphone.chime

import android.Manifest.permission.RECORD_AUDIO
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.Switch
import android.widget.TextView
import cz.dorvezo.softphone.chime.fragment.ChimeConversationFragment
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.softphone.chime.controller.MeetingController
import cz.dorvezo.softphone.chime.role.UserRole
import cz.dorvezo.softphone.chime.role.UserRole.*
import meetingdata.MeetingInitialSetup
import meetingserver.MeetingServer
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/**
 * Flattens a view tree depth first, with each parent before its children. The tests and
 * MeetingLauncher search this list for texts, lists and edit fields.
 */
fun allViews(view: View): List<View> =
    listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { allViews(group.getChildAt(it)) } } ?: emptyList())

/** MeetingActivity opened as the app opens it, in a new room of the stand-in server where others join and act. */
@RunWith(RobolectricTestRunner::class)
class MeetingActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    // JUnit builds a new instance for each test, so each test gets a fresh room, numbered by
    // MeetingServer's counter.
    private val roomId = MeetingServer.createRoom("Standup")
    private val meeting = MeetingServer.meeting(roomId)!!
    private lateinit var screen: ActivityController<MeetingActivity>
    private val activity get() = screen.get()
    // Finds Alice by name on each read, so it throws once she has left or the meeting has ended.
    private val me get() = meeting.attendees.values.first { it.name == "Alice" }

    // Granting before each test lets the activity start audio without asking. The permission test
    // revokes it again.
    @Before
    fun grantAudio() = shadowOf(app).grantPermissions(RECORD_AUDIO)

    /** The shared controller and the resumed activity outlive a test. */
    @After
    fun leave() {
        MeetingController.getInstance().leave()
        screen.pause()
    }

    // Default arguments are evaluated at each call, so the Room snapshot carries the meeting's
    // version and lock flags at that moment. Passing setup = null puts a null extra, which the
    // first test expects to finish the activity.
    private fun open(role: UserRole = OWNER, setup: MeetingInitialSetup? = MeetingInitialSetup(meeting.room(role), "Alice")): MeetingActivity {
        val intent = Intent(app, MeetingActivity::class.java).putExtra("extra_meeting_initial_setup", setup)
        // setup() drives the activity through create, start and resume. The idle after it delivers
        // the join's queued CHANGED push.
        screen = Robolectric.buildActivity(MeetingActivity::class.java, intent).setup()
        idle()
        return activity
    }

    // Advances the paused main looper by the given time and runs every task due by then. A value
    // of 0 runs only what is queued, while 1000 also reaches the server's delayed recording
    // switch.
    private fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
    // Joins on the server with no client, so this attendee receives no pushes. The !! fails the
    // test if the room is locked.
    private fun join(name: String, role: UserRole = ATTENDEE) = meeting.join(name, role)!!.id.also { idle() }
    private fun view(id: Int): View = activity.findViewById(id)
    private fun text(id: Int) = (view(id) as TextView).text.toString()
    private fun click(id: Int) = view(id).performClick().also { idle() }
    private fun toast() = ShadowToast.getTextOfLatestToast()
    private fun dialog() = ShadowDialog.getLatestDialog().window!!.decorView
    private fun texts(root: View) = allViews(root).filterIsInstance<TextView>().map { it.text.toString() }
    // Tile labels include the state suffixes, for example "Bob · video · speaking".
    private fun tiles() = texts(view(R.id.tiles))
    private fun shown(id: Int) = view(id).visibility == View.VISIBLE
    private fun panel() = activity.supportFragmentManager.findFragmentById(R.id.meeting_info_view)

    /** Clicks the text, in the row showing the name if given; the looper doesn't run. */
    private fun clickText(root: View, text: String, row: String? = null) {
        // With a row name, the search is narrowed to the first ViewGroup that has a direct
        // TextView child equal to that name, such as Bob's participant row. The action text is
        // then looked for only inside that row.
        val scope = if (row == null) root else allViews(root).filterIsInstance<ViewGroup>()
            .first { group -> (0 until group.childCount).any { (group.getChildAt(it) as? TextView)?.text == row } }
        allViews(scope).first { (it as? TextView)?.text?.toString() == text }.performClick()
    }

    private fun pick(item: String) {
        // Takes the first ListView of the latest dialog and clicks the item whose toString equals
        // the label. first throws when nothing matches.
        val list = allViews(dialog()).filterIsInstance<ListView>().first()
        list.performItemClick(null, (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == item }, 0)
        idle()
    }

    private fun contextMenu(tile: String, item: String) {
        // Matches by prefix, so "Bob" finds the tile "Bob · video · speaking". The long press
        // opens the menu that pick then reads.
        allViews(view(R.id.tiles)).first { (it as? TextView)?.text?.startsWith(tile) == true }.performLongClick()
        pick(item)
    }

    @Test
    fun joinsOnceAndFinishesWithoutSetup() {
        // A missing setup must finish the activity at once. A second open must not join Alice
        // again.
        assertTrue(open(setup = null).isFinishing)
        open()
        assertEquals(listOf("Alice"), meeting.attendees.values.map { it.name })
        assertEquals("Standup", text(R.id.meeting_name))
        // The second activity runs on the shared controller, which is still in the meeting, so the
        // count stays at 1.
        open()
        assertEquals(1, meeting.attendees.size)
        assertTrue(text(R.id.local_participant).startsWith("Alice"))
    }

    @Test
    fun liveMeetingShowsInTilesAndSlots() {
        open()
        val bob = join("Bob")
        val carol = join("Carol")
        // Speaking levels of 5 and 9 are expected to put Carol, the louder one, into the first
        // focus slot. The tiles keep Bob first.
        meeting.setVideo(bob, bob, true)
        meeting.speak(bob, 5)
        meeting.speak(carol, 9)
        meeting.setMuted(carol, carol, true)
        idle()
        assertEquals("Carol · muted · speaking", text(R.id.focus_first))
        assertEquals("Bob · video · speaking", text(R.id.focus_second))
        assertEquals(listOf("Bob · video · speaking", "Carol · muted · speaking"), tiles())
        // Pin and Hide video are expected to change Bob's tile label, with both marks added after
        // "speaking".
        contextMenu("Bob", "Pin")
        contextMenu("Bob", "Hide video")
        assertEquals("Bob · video hidden · speaking · pinned", tiles()[0])
        // Carol's leave is a CHANGED push, and after idle her tile is gone.
        meeting.leave(carol)
        idle()
        assertEquals(1, tiles().size)
    }

    @Test
    fun ownMicAndCameraToggleThroughTheServer() {
        open()
        click(R.id.mic)
        click(R.id.camera)
        // These read the server's Attendee, so they pass only if the screen's toggles went through
        // the meeting.
        assertTrue(me.muted && me.video)
        assertEquals("Unmute", text(R.id.mic))
        assertEquals("Stop camera", text(R.id.camera))
    }

    @Test
    fun moderatorActsFromTheParticipantsSheetAndRefusalsAreShown() {
        open(MODERATOR)
        click(R.id.participants)
        // With no one else in the room, the participants button opens no sheet.
        assertNull(activity.supportFragmentManager.findFragmentByTag("MeetingParticipantsFragment"))
        // Olga joins as owner so that the owner refusal can be checked later.
        join("Olga", OWNER)
        val bob = join("Bob")
        val carol = join("Carol")
        meeting.setVideo(bob, bob, true)
        click(R.id.participants)
        // clickText does not run the looper, so the progress view is checked while the server's
        // answer is still queued.
        clickText(dialog(), "Mute", "Bob")
        assertTrue(shown(R.id.progress))
        idle()
        assertFalse(shown(R.id.progress))
        // The three actions are made without idling in between, then one idle delivers all the
        // answers. Mute all skips the acting attendee, which is why Alice is the only one left
        // unmuted.
        for ((action, row) in listOf("Stop camera" to "Bob", "Mute all" to null, "Remove" to "Carol")) {
            click(R.id.participants)
            clickText(dialog(), action, row)
        }
        idle()
        assertFalse(shown(R.id.progress) || meeting.attendees[bob]!!.video || carol in meeting.attendees)
        assertTrue(meeting.attendees.values.all { it.muted || it.name == "Alice" })
        contextMenu("Bob", "Make moderator")
        assertEquals(MODERATOR, meeting.attendees[bob]!!.role)
        // setRole refuses any change to an owner, and the screen shows the server's text as a
        // toast.
        contextMenu("Olga", "Make moderator")
        assertEquals("The owner's role can't be changed.", toast())
        click(R.id.participants)
        // Bob leaves after the sheet is built, so the Mute click targets an attendee that the
        // server no longer holds. The screen then shows its own failure text.
        meeting.leave(bob)
        clickText(dialog(), "Mute", "Bob")
        idle()
        assertEquals("The moderator action failed", toast())
    }

    @Test
    fun moderationByOthersIsTold() {
        // Olga joins before Alice and Bob after her, which sets the attendee order that the
        // ownership handover uses.
        val olga = join("Olga", OWNER)
        open(ATTENDEE)
        val bob = join("Bob", MODERATOR)
        val alice = me.id
        // Alice turns her camera on first, so Olga turning it off counts as a CAMERA_OFF from
        // someone else.
        click(R.id.camera)
        meeting.setMuted(olga, alice, true)
        idle()
        assertEquals("A moderator muted your microphone", toast())
        meeting.setVideo(olga, alice, false)
        idle()
        assertEquals("A moderator turned off your camera", toast())
        // Promotion arrives as a ROLE push, and the moderator-only controls appear.
        meeting.setRole(olga, alice, MODERATOR)
        idle()
        assertEquals("You are now a moderator", toast())
        assertTrue(shown(R.id.lock_screen_sharing) && shown(R.id.recording))
        meeting.setRole(olga, alice, ATTENDEE)
        idle()
        assertEquals("You are no longer a moderator", toast())
        // Olga, the owner, leaves, and ownership passes to the first attendee left in join order.
        // That is Alice, who joined before Bob, so an OWNER push reveals lock_meeting.
        meeting.leave(olga)
        idle()
        assertTrue(shown(R.id.lock_meeting))
        // The server's remove does not check the target's role, so Bob can remove Alice even
        // though she now owns the room.
        meeting.remove(bob, alice)
        idle()
        assertEquals("A moderator removed you from the meeting", toast())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun infoPanelSharesTheRoomAndClosesWithCloseOrBack() {
        open()
        click(R.id.info)
        val panel = panel()!!.requireView()
        clickText(panel, "Share")
        // The chooser intent is what gets started. The ACTION_SEND intent from ShareHelper sits in
        // its EXTRA_INTENT.
        val shared = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT)!!.contains("\"Standup\" in the app with meeting ID $roomId"))
        clickText(panel, "Close")
        idle()
        assertNull(panel())
        click(R.id.info)
        // The first back only closes the info panel. The second one finishes the activity.
        activity.onBackPressed()
        idle()
        assertNull(panel())
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun moderatorLocksAndALockedRoomRefuses() {
        open(MODERATOR)
        // Without idle, the switch flips at once, before the server's change arrives. After idle,
        // both the meeting and the controller's room are locked.
        view(R.id.lock_meeting).performClick()
        assertTrue((view(R.id.lock_meeting) as Switch).isChecked)
        idle()
        assertTrue(meeting.locked && MeetingController.getInstance().roomLiveData().value!!.meetingLocked())
        click(R.id.lock_meeting)
        click(R.id.lock_screen_sharing)
        assertTrue(!meeting.locked && meeting.screenSharingLocked)
        // Alice is a moderator here, not an owner, so share refuses her while screen sharing is
        // locked.
        click(R.id.share_screen)
        assertEquals("Screen sharing is locked by the owner.", toast())
        // An update with no changes still bumps meeting.version, and its push stays queued. The
        // following toggle carries the older version, so the server refuses it and the lock stays
        // on.
        meeting.update(arrayOf(), meeting.version)
        click(R.id.lock_screen_sharing)
        assertTrue(meeting.screenSharingLocked && (view(R.id.lock_screen_sharing) as Switch).isChecked)
        // The room is locked again before Alice leaves, so the next join returns null and the
        // activity finishes with the join-failure toast.
        click(R.id.lock_meeting)
        MeetingController.getInstance().leave()
        assertTrue(open().isFinishing)
        assertEquals("Could not join the meeting", toast())
    }

    @Test
    fun recordingBannerFollowsTheStateAndOwnRecordingAsksBeforeLeaving() {
        open()
        // Recording starts as Starting. idle(1000) reaches RECORDING_START_MS, and the delayed
        // task switches it to Running.
        click(R.id.recording)
        assertEquals("Recording is starting…", text(R.id.recording_banner))
        idle(1000)
        assertEquals("Recording", text(R.id.recording_banner))
        click(R.id.leave)
        // While Alice's own recording runs, confirming Leave opens a second dialog, and Cancel
        // keeps her in the meeting.
        clickText(dialog(), "Leave")
        idle()
        assertTrue("Recording in progress" in texts(dialog()))
        clickText(dialog(), "Cancel")
        click(R.id.recording)
        assertFalse(shown(R.id.recording_banner))
        click(R.id.leave)
        clickText(dialog(), "Leave")
        idle()
        // Alice was the only attendee, so her leaving empties the room.
        assertTrue(activity.isFinishing && meeting.attendees.isEmpty())
    }

    @Test
    fun leaveAndEndTheMeeting() {
        val olga = join("Olga", OWNER)
        open(ATTENDEE)
        click(R.id.leave)
        // An attendee's leave dialog has no option to end the meeting.
        assertFalse("End meeting for all" in texts(dialog()))
        clickText(dialog(), "Leave")
        idle()
        assertTrue(activity.isFinishing && meeting.attendees.keys == setOf(olga))
        open(ATTENDEE)
        // Ending clears every attendee, Olga included, but the room itself remains, so the later
        // opens can join it.
        meeting.end(olga)
        idle()
        assertEquals("The meeting has ended", toast())
        open(ATTENDEE)
        // Alice is alone here, so the drop concerns her. After it she must have left the room.
        meeting.dropAudio(me.id)
        idle()
        assertEquals("The meeting audio was lost", toast())
        assertTrue(activity.isFinishing && meeting.attendees.isEmpty())
        open(OWNER)
        click(R.id.leave)
        // Ending as owner must destroy the room on the server.
        clickText(dialog(), "End meeting for all")
        idle()
        assertNull(MeetingServer.meeting(roomId))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun audioRouteSwitchesAtOnceOrIsChosen() {
        val (earpiece, speaker, headset) = listOf(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER,
            AudioDeviceInfo.TYPE_WIRED_HEADSET).map { AudioDeviceInfoBuilder.newBuilder().setType(it).build() }
        val audio = app.getSystemService(AudioManager::class.java)
        // With two devices, the button is expected to switch straight to the other one.
        shadowOf(audio).setAvailableCommunicationDevices(listOf(earpiece, speaker))
        audio.setCommunicationDevice(earpiece)
        open()
        click(R.id.audio_route)
        assertTrue(audio.communicationDevice === speaker)
        idle(900)
        assertEquals("Audio now plays on Speaker", text(R.id.message))
        // With a third device, the button is expected to open a chooser, where "Phone" selects the
        // earpiece.
        shadowOf(audio).setAvailableCommunicationDevices(listOf(earpiece, speaker, headset))
        click(R.id.audio_route)
        pick("Phone")
        assertTrue(audio.communicationDevice === earpiece)
    }

    @Test
    fun chatSendsToOthersAndShowsTheirMessages() {
        open()
        val bob = join("Bob")
        click(R.id.chat)
        val chat = dialog()
        // Alice's send and Bob's post are both made before a single idle. The expected order is
        // Alice's message first.
        allViews(chat).filterIsInstance<EditText>().first().setText("Hello")
        clickText(chat, "Send")
        meeting.post(bob, "Hi Alice")
        idle()
        assertEquals(listOf("Alice: Hello", "Bob: Hi Alice"), meeting.messages)
        assertTrue("Alice: Hello\nBob: Hi Alice" in texts(chat))
        // A CHIME_MESSAGE intent delivered to the running activity is expected to add a second
        // ChimeConversationFragment.
        screen.newIntent(Intent("cz.dorvezo.softphone.CHIME_MESSAGE"))
        idle()
        assertEquals(2, activity.supportFragmentManager.fragments.count { it is ChimeConversationFragment })
    }

    @Test
    fun sharedScreenInSpeakerViewTurnsToLandscape() {
        open()
        click(R.id.share_screen)
        assertEquals("Stop sharing", text(R.id.share_screen))
        // Speaker view while sharing hides the tiles and asks for landscape. Stopping the share
        // returns the request to portrait.
        click(R.id.view_type)
        assertFalse(shown(R.id.tiles))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
        click(R.id.share_screen)
        assertFalse(me.content)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        // The assertion expects the view-type button to read "Gallery view" after recreate.
        screen.recreate()
        idle()
        assertEquals("Gallery view", text(R.id.view_type))
    }

    @Test
    fun audioStartsOnceRecordAudioIsGranted() {
        // The permission is denied before open so that the activity has to ask for it.
        shadowOf(app).denyPermissions(RECORD_AUDIO)
        open()
        assertEquals(RECORD_AUDIO, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])
        assertFalse(shown(R.id.voice_focus))
        shadowOf(app).grantPermissions(RECORD_AUDIO)
        // The request code 1 matches the one PermissionHelper.ask uses. PermissionHelper reads
        // only the first grant result.
        activity.onRequestPermissionsResult(1, arrayOf(RECORD_AUDIO), intArrayOf(PackageManager.PERMISSION_GRANTED))
        idle()
        assertTrue(shown(R.id.voice_focus))
    }
}
