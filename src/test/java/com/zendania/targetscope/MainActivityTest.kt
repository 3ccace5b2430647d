/*
 * Drives the real MainActivity under Robolectric: first one test per feature, then the rules and
 * error paths. The tests run against CameraStandIn's RTSP and ONVIF servers, which the lazy
 * properties start once, on free ports. The @Before step points the stored ONVIF URL at that
 * server and empties the requests and bodies queues. The helpers perform the user's steps: start
 * stores a PIN, builds the activity and reports a surface; click, press and answer act and then
 * advance the main looper; touch, tap, drag and pinch send MotionEvents to the overlay; pixel
 * renders the overlay into a bitmap. Stored settings are read back through a fresh
 * GlobalConfigValues each time.
 */
package com.zendania.targetscope

import android.app.AlertDialog
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.media.MediaFormat
import android.os.Looper
import android.view.MotionEvent
import android.view.TextureView
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.net.ServerSocket
import java.security.MessageDigest
import java.time.Duration
import java.time.Instant
import java.util.Base64
import java.util.concurrent.TimeUnit

/** The camera stand-in from stubs/ on free ports, pointed at through the app's own settings. */
private val rtspPort by lazy { CameraStandIn.startRtsp(0) }
/**
 * lazy starts each server on first use and returns the same port afterwards. Port 0 lets the
 * system pick the port, and startOnvif returns the one it got.
 */
private val onvifPort by lazy { CameraStandIn.startOnvif(0) }

/**
 * Native graphics mode makes Canvas drawing produce real pixels, which pixel() reads back.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    /**
     * A getter, not a field, so each use builds a new GlobalConfigValues on the application.
     */
    private val globals get() = GlobalConfigValues(RuntimeEnvironment.getApplication())
    private val blue get() = RuntimeEnvironment.getApplication().getColor(R.color.targetscope_blue)

    @Before
    fun pointAtTheStandIn() {
        // Only the ONVIF URL is set here. The playing tests set the RTSP URL themselves, and
        // anEmptyUrlIsRefused expects this exact value to survive a refused entry.
        globals.onvifURL = "http://127.0.0.1:$onvifPort/onvif/ptz_service"
        // Emptying both queues keeps a request left over from an earlier test from being taken as
        // this test's.
        CameraStandIn.requests.clear()
        CameraStandIn.bodies.clear()
    }

    private fun start(pin: String = "1234"): MainActivity {
        // The PIN is stored before the activity is built, and the settings tests later unlock with
        // "1234".
        globals.pin = pin
        return Robolectric.buildActivity(MainActivity::class.java).setup().get().also {
            // What the TextureView does once its window draws
            it.onSurfaceTextureAvailable(SurfaceTexture(false), 1280, 720)
        }
    }

    /**
     * idleFor advances the paused main looper's clock by 100 ms and runs everything due by then,
     * so work a click posted, even with a short delay, has run before the next assertion.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    private fun waitFor(condition: () -> Boolean) {
        // Polls every 20 ms for up to 15 s, idling the main looper on each turn so results from
        // background threads reach the UI. On timeout it fails rather than hanging.
        val end = System.currentTimeMillis() + 15000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(20)
            idle()
        }
    }

    private fun MainActivity.click(id: Int) = findViewById<View>(id).performClick().also { idle() }
    private fun MainActivity.visible(id: Int) = findViewById<View>(id).isShown
    /**
     * The most recent AlertDialog Robolectric has seen. A test that needs to know a new dialog
     * opened compares instances with assertNotSame.
     */
    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
    private fun title() = shadowOf(dialog()).title.toString()
    /**
     * poll returns null after 15 s, so a request that never came fails the assertEquals as null
     * instead of blocking.
     */
    private fun ptzRequest() = CameraStandIn.requests.poll(15, TimeUnit.SECONDS)

    private fun press(button: Int) {
        dialog().getButton(button).performClick()
        idle()
    }

    private fun answer(text: String, field: Int = R.id.pinedittext) {
        // field defaults to the PIN box. The preset-rename dialog passes R.id.edittext instead.
        dialog().findViewById<EditText>(field).setText(text)
        press(AlertDialog.BUTTON_POSITIVE)
    }

    private fun MainActivity.openSettings() {
        click(R.id.settings)
        answer("1234")
    }

    /**
     * Down and event times are both 0, and each event carries one pointer.
     */
    private fun MainActivity.touch(action: Int, x: Float, y: Float) =
        findViewById<View>(R.id.overlay).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))

    private fun MainActivity.tap(x: Float, y: Float) {
        // With no MOVE between DOWN and UP, the finger never passes the touch slop, so the gesture
        // counts as a tap.
        touch(MotionEvent.ACTION_DOWN, x, y)
        touch(MotionEvent.ACTION_UP, x, y)
    }

    private fun MainActivity.drag(dx: Float, dy: Float) {
        touch(MotionEvent.ACTION_DOWN, 200f, 300f)
        // A single MOVE jumps the whole offset. For 60, 40 that is about 72 px, which the tests
        // need to be past the slop so the full offset pans.
        touch(MotionEvent.ACTION_MOVE, 200f + dx, 300f + dy)
        touch(MotionEvent.ACTION_UP, 200f + dx, 300f + dy)
    }

    /** Two fingers about (cx, cy) spreading from span to 2 * span: a zoom in about that point. */
    private fun MainActivity.pinch(cx: Float, cy: Float, span: Float) {
        val props = Array(2) { i -> MotionEvent.PointerProperties().apply { id = i; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        // With one finger, only finger 0 is placed, at cx - s. With two, the fingers sit at cx - s
        // and cx + s, so they are 2s apart and their focus stays at (cx, cy).
        fun event(action: Int, s: Float, fingers: Int = 2) = MotionEvent.obtain(0, 0, action, fingers, props,
            Array(fingers) { i -> MotionEvent.PointerCoords().apply { x = cx + if (i == 0) -s else s; y = cy; pressure = 1f; size = 1f } },
            0, 0, 1f, 1f, 0, 0, 0, 0)
        val overlay = findViewById<View>(R.id.overlay)
        overlay.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, span, 1))
        // The pointer index goes in the action's index bits, making this a POINTER_DOWN for index
        // 1.
        overlay.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), span))
        // Ten MOVEs widen the half-span from 1.1 to 2 times span. For span 100 the fingers go from
        // 200 to 400 px apart, an overall factor of 2 about the focus.
        for (step in 1..10) overlay.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, span * (1 + step / 10f)))
        overlay.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2 * span))
        // The final UP carries finger 0 alone, at its last place.
        overlay.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 2 * span, 1))
    }

    /** The overlay's colour at (x, y), as it draws itself. */
    private fun MainActivity.pixel(x: Int, y: Int): Int {
        val overlay = findViewById<View>(R.id.overlay)
        // Only the overlay is drawn, not the video under it, and the bitmap is the overlay's size,
        // so (x, y) are overlay coordinates.
        val bitmap = Bitmap.createBitmap(overlay.width, overlay.height, Bitmap.Config.ARGB_8888)
        overlay.draw(Canvas(bitmap))
        return bitmap.getPixel(x, y)
    }

    /** Mark Shots, a tap at each point, Done Marking */
    private fun MainActivity.markAt(vararg points: Pair<Float, Float>) {
        click(R.id.shot_options)
        click(R.id.add_shot)
        for ((x, y) in points) tap(x, y)
        click(R.id.add_shot)
    }

    /**
     * Creates and binds a fresh holder at position instead of reading a laid-out child, so any row
     * can be reached whether or not it has been laid out.
     */
    private fun MainActivity.row(list: Int, position: Int): View {
        val recycler = findViewById<RecyclerView>(list)
        val holder = recycler.adapter!!.createViewHolder(recycler, 0)
        recycler.adapter!!.bindViewHolder(holder, position)
        return holder.itemView
    }

    private fun MainActivity.hasShots() = findViewById<GroupRenderView>(R.id.overlay).hasMarkings()

    // ---- One test for each feature ----

    @Test
    fun startShowsTheScreenAndAsksForAPin() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // play_pause and pause_play are shown one at a time, and play_pause shows first.
        assertTrue(activity.visible(R.id.play_pause))
        assertFalse(activity.visible(R.id.pause_play))
        assertFalse(activity.supportActionBar?.isShowing ?: false)
        // No PIN is stored in this test, and the first dialog asks to set one.
        assertEquals("SET PIN", title())
    }

    @Test
    fun setPinStoresAFourDigitPin() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // answer types into the SET PIN dialog that setup left open.
        answer("4321")
        assertEquals("4321", globals.pin)
    }

    @Test
    fun theRightPinOpensSettingsAndTheButtonLocksThemAgain() {
        val activity = start()
        activity.click(R.id.settings)
        assertEquals("Enter PIN to access settings", title())
        answer("1234")
        assertTrue(activity.visible(R.id.mode_dropdown))
        assertTrue(activity.visible(R.id.edit_presets) && activity.visible(R.id.enter_url))
        // A second click on settings locks them again and hides the mode dropdown.
        activity.click(R.id.settings)
        assertFalse(activity.visible(R.id.mode_dropdown))
        val locked = dialog()
        activity.click(R.id.settings)
        // The next click must open a new PIN dialog, not bring back the old one.
        assertNotSame(locked, dialog())
        assertEquals("Enter PIN to access settings", title())
    }

    @Test
    fun enterUrlStoresTheCameraAddresses() {
        val activity = start()
        activity.openSettings()
        activity.click(R.id.enter_url)
        // The entry is a bare host with a trailing slash. Both URLs come out with the host, ports
        // 554 and 80, and their fixed paths.
        answer("127.0.0.1/")
        assertEquals("rtsp://127.0.0.1:554/live/0/main", globals.rtspURL)
        assertEquals("http://127.0.0.1:80/onvif/ptz_service", globals.onvifURL)
    }

    @Test
    fun playStreamsTheCameraIntoTheVideoDecoderAndPauseStopsIt() {
        val decoded = ByteArrayOutputStream()
        // Robolectric's AVC decoder copies each input buffer into decoded, so the test sees
        // exactly the bytes queued to the codec. Buffers of 100000 bytes hold CameraStandIn's IDR,
        // which is 3600 macroblocks at one byte each, about 3.6 KB.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, ShadowMediaCodec.CodecConfig(100000, 100000) { input, _ ->
            val bytes = ByteArray(input.remaining()).also { input.get(it) }
            // Synchronized because the codec callback runs on the decoder thread while waitFor
            // reads on the test thread.
            synchronized(decoded) { decoded.write(bytes) }
        })
        globals.rtspURL = "rtsp://127.0.0.1:$rtspPort/live/0/main"
        val activity = start()
        activity.click(R.id.play_pause)
        // The SPS and an IDR slice, each behind its start code
        waitFor { synchronized(decoded) { decoded.toByteArray() }.let { it.has(0x67) && it.has(0x65) } }
        assertTrue(activity.visible(R.id.pause_play))
        activity.click(R.id.pause_play)
        // The return to play_pause is waited for rather than asserted at once.
        waitFor { activity.visible(R.id.play_pause) }
        assertFalse(activity.visible(R.id.pause_play))
    }

    /**
     * Looks for a 00 00 00 01 start code followed by the header byte. The range ends at size - 5,
     * so this[it + 4] stays in bounds; for a 5-byte array only index 0 is tried.
     */
    private fun ByteArray.has(nalHeader: Int) =
        (0 until size - 4).any { this[it] == 0.toByte() && this[it + 1] == 0.toByte() && this[it + 2] == 0.toByte() && this[it + 3] == 1.toByte() && this[it + 4] == nalHeader.toByte() }

    @Test
    fun holdingAPtzButtonMovesTheCameraAndReleasingStopsIt() {
        val activity = start()
        val up = activity.findViewById<View>(R.id.up_button)
        up.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        // The expected line is the action, then each PanTilt or Zoom with its attributes: holding
        // up sends pan 0 and tilt 0.2.
        assertEquals("ContinuousMove PanTilt x=\"0.0\" y=\"0.2\"", ptzRequest())
        up.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0))
        assertEquals("Stop", ptzRequest())
        // Each request signs its UsernameToken afresh: a new nonce and time, and their digest with the password
        val (move, stop) = List(2) { CameraStandIn.bodies.poll(15, TimeUnit.SECONDS) }
        // The text between a tag, with any attributes, and the next <.
        fun String.field(tag: String) = Regex("<$tag\\b[^>]*>([^<]*)<").find(this)!!.groupValues[1]
        assertNotEquals(move.field("Nonce"), stop.field("Nonce"))
        // Created must be within a minute of now in either direction, so a fixed or stale time
        // fails.
        assertTrue(Duration.between(Instant.parse(stop.field("Created")), Instant.now()).abs() < Duration.ofMinutes(1))
        // The nonce is Base64-decoded before hashing because the digest covers its raw bytes,
        // followed by the Created text and the password.
        val digest = MessageDigest.getInstance("SHA-1").digest(Base64.getDecoder().decode(stop.field("Nonce")) + stop.field("Created").toByteArray() + PTZCommands.PASSWORD.toByteArray())
        assertEquals(Base64.getEncoder().encodeToString(digest), stop.field("Password"))
    }

    @Test
    fun tappingAPresetGoesThereAndResetsTheZoom() {
        val activity = start()
        // The drag first leaves a non-identity transform, so the identity checked after the preset
        // shows that the preset reset the zoom.
        activity.drag(60f, 40f)
        activity.click(R.id.preset_options)
        assertTrue(activity.visible(R.id.preset_recycler_view) && activity.visible(R.id.ptz))
        assertEquals(10, activity.findViewById<RecyclerView>(R.id.preset_recycler_view).adapter!!.itemCount)
        // Row 2 is the third preset, hence PresetToken 3.
        activity.row(R.id.preset_recycler_view, 2).performClick()
        assertEquals("GotoPreset PresetToken 3", ptzRequest())
        assertTrue(activity.findViewById<TextureView>(R.id.texture_view).getTransform(null).isIdentity)
        activity.click(R.id.preset_list_back)
        assertEquals("Pinch Zoom Available", title())
        assertFalse(activity.visible(R.id.preset_recycler_view) || activity.visible(R.id.ptz))
    }

    @Test
    fun editPresetsSetsAPositionAndRenamesAPreset() {
        val activity = start()
        activity.openSettings()
        activity.click(R.id.edit_presets)
        assertTrue(activity.visible(R.id.recycler_view) && activity.visible(R.id.ptz))
        assertEquals("Preset 1", activity.row(R.id.recycler_view, 0).findViewById<TextView>(R.id.name).text)
        activity.row(R.id.recycler_view, 0).findViewById<View>(R.id.position).performClick()
        assertEquals("SetPreset PresetToken 1", ptzRequest())
        assertEquals("Preset 1 position set", ShadowToast.getTextOfLatestToast())
        activity.row(R.id.recycler_view, 0).findViewById<View>(R.id.name).performClick()
        answer("Bench", R.id.edittext)
        assertEquals("Bench", activity.row(R.id.recycler_view, 0).findViewById<TextView>(R.id.name).text)
        // The new name shows both in the edit list and in the preset list, whose rows are
        // TextViews.
        assertEquals("Bench", (activity.row(R.id.preset_recycler_view, 0) as TextView).text)
        // Stored, and not set back to Preset 1 by the next start
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals("Bench", globals.getPresets().list[0].name)
    }

    @Test
    fun markShotsAddsARoundWhereTapped() {
        val activity = start()
        activity.click(R.id.shot_options)
        activity.click(R.id.add_shot)
        assertEquals("Done Marking", activity.findViewById<TextView>(R.id.add_shot).text)
        activity.tap(100f, 150f)
        // (106, 150) is 6 px right of the tap, inside the round, which the first group draws in
        // blue.
        assertEquals(blue, activity.pixel(106, 150))
        activity.click(R.id.add_shot)
        // After Done Marking, a tap draws nothing.
        activity.tap(200f, 150f)
        assertNotEquals(blue, activity.pixel(206, 150))
    }

    @Test
    fun deleteShotRemovesTheTappedRound() {
        val activity = start()
        activity.markAt(100f to 150f)
        activity.click(R.id.delete_shot)
        assertEquals("Done Deleting", activity.findViewById<TextView>(R.id.delete_shot).text)
        // (110, 155) is about 11 px from the round at (100, 150), close enough to remove it.
        activity.tap(110f, 155f)
        assertFalse(activity.hasShots())
    }

    @Test
    fun clearShotsClearsThemOnYesOnly() {
        val activity = start()
        activity.markAt(100f to 150f)
        activity.click(R.id.clear_markings)
        // No keeps the shots; only Yes clears them.
        press(AlertDialog.BUTTON_NEGATIVE)
        assertTrue(activity.hasShots())
        activity.click(R.id.clear_markings)
        press(AlertDialog.BUTTON_POSITIVE)
        assertFalse(activity.hasShots())
    }

    @Test
    fun newGroupMarksInTheChosenColour() {
        val activity = start()
        activity.click(R.id.shot_options)
        activity.click(R.id.new_group)
        assertTrue(activity.visible(R.id.color_modal))
        activity.click(R.id.purple)
        assertFalse(activity.visible(R.id.color_modal))
        activity.click(R.id.add_shot)
        activity.tap(100f, 150f)
        assertEquals(RuntimeEnvironment.getApplication().getColor(R.color.targetscope_purple), activity.pixel(106, 150))
        activity.click(R.id.add_shot)
        // This time the colour choice is cancelled, which also closes the modal.
        activity.click(R.id.new_group)
        activity.click(R.id.cancel_button)
        assertFalse(activity.visible(R.id.color_modal))
    }

    @Test
    fun pinchAndDragMoveTheVideoAndTheMarksTogether() {
        val activity = start()
        activity.markAt(100f to 150f)
        activity.drag(60f, 40f)
        // After the 60, 40 drag, the round marked at (100, 150) draws at (160, 190), so (166, 190)
        // is blue and its old spot is not.
        assertEquals(blue, activity.pixel(166, 190))
        assertNotEquals(blue, activity.pixel(106, 150))
        assertEquals(Matrix().apply { setTranslate(60f, 40f) }, activity.findViewById<TextureView>(R.id.texture_view).getTransform(null))
        // Zoomed in about (210, 190): the round stays on its spot of the video and grows with the zoom
        activity.pinch(210f, 190f, 100f)
        // getValues fills the 3x3 matrix row by row: m[0] is the x scale, m[2] the x shift, m[4]
        // the y scale and m[5] the y shift.
        val m = FloatArray(9).also { activity.findViewById<TextureView>(R.id.texture_view).getTransform(null).getValues(it) }
        // The fingers spread by a factor of 2, and 1.5 is a lower bound rather than an exact
        // value.
        assertTrue(m[0] > 1.5f)
        // The point 8 px right of the round's centre, (108, 150) on the picture, goes to screen
        // (108 * m[0] + m[2], 150 * m[4] + m[5]), which still falls inside the enlarged round.
        assertEquals(blue, activity.pixel((100 * m[0] + m[2] + 8 * m[0]).toInt(), (150 * m[4] + m[5]).toInt()))
    }

    // ---- The rules and error paths the jobs rest on ----

    @Test
    fun aBadPinIsRefusedAndAskedForAgain() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val setPin = dialog()
        // "12a4" contains a letter and is refused.
        answer("12a4")
        assertEquals("Please set a 4 digit pin for settings access", setPin.findViewById<TextInputLayout>(R.id.pintextinputlayout).error)
        assertEquals("Invalid entry PIN - Please retry", ShadowToast.getTextOfLatestToast())
        assertEquals("SET PIN", title())
        assertNotSame(setPin, dialog())
        assertEquals("", globals.pin)

        // A valid PIN is accepted, so the next launch asks for it before settings open.
        answer("1234")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.click(R.id.settings)
        answer("0000")
        assertEquals("Incorrect PIN - Please retry", ShadowToast.getTextOfLatestToast())
        assertEquals("Enter PIN to access settings", title())
        assertFalse(activity.visible(R.id.mode_dropdown))
    }

    @Test
    fun anEmptyUrlIsRefused() {
        val activity = start()
        activity.openSettings()
        activity.click(R.id.enter_url)
        val urlDialog = dialog()
        answer("")
        assertEquals("Invalid IP Address", urlDialog.findViewById<TextInputLayout>(R.id.pintextinputlayout).error)
        // The refused entry leaves the ONVIF URL as the @Before step set it.
        assertEquals("http://127.0.0.1:$onvifPort/onvif/ptz_service", globals.onvifURL)
    }

    @Test
    fun anEmptyPresetNameRenamesNothing() {
        val activity = start()
        activity.openSettings()
        activity.click(R.id.edit_presets)
        activity.row(R.id.recycler_view, 1).findViewById<View>(R.id.name).performClick()
        answer("", R.id.edittext)
        assertEquals("Preset 2", globals.getPresets().list[1].name)
    }

    @Test
    fun deleteRemovesOnlyTheNearestRoundWithinReach() {
        val activity = start()
        activity.markAt(100f to 150f, 140f to 150f)
        activity.click(R.id.delete_shot)
        // The nearer round, (140, 150), is about 63 px away and neither is removed. Had the second
        // gone here, the next tap would remove the first, 30 px away, and the blue check on it
        // would fail.
        activity.tap(200f, 170f) // 80 away: out of reach
        // (130, 150) is 10 px from (140, 150) and 30 px from (100, 150), so only the second round
        // goes.
        activity.tap(130f, 150f) // nearer the second
        assertEquals(blue, activity.pixel(96, 150))
        assertNotEquals(blue, activity.pixel(146, 150))
    }

    @Test
    fun tapsOnAZoomedViewMarkTheSpotOfTheImage() {
        val activity = start()
        activity.drag(60f, 40f)
        // While panned by (60, 40), a tap at (160, 190) lands on picture point (100, 150), so
        // after panning back the round shows at (100, 150) and (106, 150) is blue.
        activity.markAt(160f to 190f)
        activity.drag(-60f, -40f)
        assertEquals(blue, activity.pixel(106, 150))
    }

    @Test
    fun shotsOnScreenAreConfirmedAndClearedBeforeThePresets() {
        val activity = start()
        activity.markAt(100f to 150f)
        // Leaves the shot menu with the round still on screen.
        activity.click(R.id.group_control_back)
        activity.click(R.id.preset_options)
        // The preset list waits behind a confirm dialog, and Yes both shows it and clears the
        // shots.
        assertFalse(activity.visible(R.id.preset_recycler_view))
        press(AlertDialog.BUTTON_POSITIVE)
        assertTrue(activity.visible(R.id.preset_recycler_view))
        assertFalse(activity.hasShots())
    }

    @Test
    fun anUnreachableCameraReturnsToStoppedAndSaysSo() {
        // A port freshly taken from a closed ServerSocket has nothing listening, so the connection
        // is refused.
        globals.rtspURL = "rtsp://127.0.0.1:${ServerSocket(0).use { it.localPort }}/live/0/main"
        val activity = start()
        activity.click(R.id.play_pause)
        waitFor { ShadowToast.getTextOfLatestToast()?.startsWith("Unable to connect to camera") == true }
        assertTrue(activity.visible(R.id.play_pause))
        assertFalse(activity.visible(R.id.pause_play))
    }
}
