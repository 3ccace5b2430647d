/*
 * Runs the main screen of a camera viewer. It streams RTSP video into a TextureView, sends SOAP
 * pan, tilt and zoom commands while on-screen buttons are held, and lets the user mark shots in
 * colored groups on an overlay. onCreate only picks a layout, and every onResume calls setUpView
 * to wire the handlers and the preset lists stored in GlobalConfigValues, with PTZ and preset
 * calls going through TargetScopeViewModel and globals.onvifURL. Streaming runs on a fresh
 * RtspThread, which posts onRtspClientStarted and onRtspClientStopped to the main looper around a
 * blocking RtspClient.execute. The AtomicBoolean rtspStopped is both the UI's playing state and
 * the client's stop signal, and decoder threads are created from the surface and negotiated track
 * settings.
 */
package com.zendania.targetscope

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.content.Context
import android.graphics.Insets
import android.graphics.Matrix
import android.graphics.Point
import android.graphics.SurfaceTexture
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast

import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView

import com.alexvas.rtsp.RtspClient
import com.alexvas.utils.NetUtils
import com.zendania.targetscope.decode.AudioDecodeThread
import com.zendania.targetscope.decode.FrameQueue
import com.zendania.targetscope.decode.VideoDecodeThread

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

private const val DEBUG = true

/**
 * Internal and top-level, so other classes in this module can log under the activity's simple
 * class name.
 */
internal val TAG = MainActivity::class.java.simpleName

/**
 * The standard RTSP port, used by RtspThread only when the stream URI carries no explicit port.
 */
private const val DEFAULT_RTSP_PORT = 554

/**
 * A SOAP ContinuousMove request with pan velocity 0.0 and tilt velocity 0.2. setTouchListener
 * sends it on press of the up button, and the motion lasts until STOP_CMD is sent on release. The
 * security header is fixed text, so every request sends identical bytes.
 */
private const val UP_CMD = "<v:Envelope xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:d=\"http://www.w3.org/2001/XMLSchema\" xmlns:c=\"http://www.w3.org/2003/05/soap-encoding\" xmlns:v=\"http://www.w3.org/2003/05/soap-envelope\">\n\t<v:Header>\n\t\t<Action mustUnderstand=\"1\" xmlns=\"http://www.w3.org/2005/08/addressing\">http://www.onvif.org/ver20/ptz/wsdl/ContinuousMove</Action>\n\t\t<Security xmlns=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\">\n\t\t\t<UsernameToken>\n\t\t\t\t<Username>admin</Username>\n\t\t\t\t<Password Type=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordDigest\">PASSWORD_DIGEST_PLACEHOLDER</Password>\n\t\t\t\t<Nonce EncodingType=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary\">MWQ5MTkwNDQ0MzJjY2YzNg==</Nonce>\n\t\t\t\t<Created xmlns=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\">2021-05-16T02:04:16Z</Created>\n\t\t\t</UsernameToken>\n\t\t</Security>\n\t</v:Header>\n\t<v:Body>\n\t\t<ContinuousMove xmlns=\"http://www.onvif.org/ver20/ptz/wsdl\">\n\t\t\t<ProfileToken>PROFILE_000</ProfileToken>\n\t\t\t<Velocity> \n\t\t\t\t<PanTilt x=\"0.0\" y=\"0.2\" xmlns=\"http://www.onvif.org/ver10/schema\" /> \n\t\t\t</Velocity>\n\t\t</ContinuousMove>\n\t</v:Body>\n</v:Envelope>"

/**
 * The same ContinuousMove envelope as UP_CMD, but with tilt velocity -0.2, sent while the down
 * button is held.
 */
private const val DOWN_CMD = "<v:Envelope xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:d=\"http://www.w3.org/2001/XMLSchema\" xmlns:c=\"http://www.w3.org/2003/05/soap-encoding\" xmlns:v=\"http://www.w3.org/2003/05/soap-envelope\">\n\t<v:Header>\n\t\t<Action mustUnderstand=\"1\" xmlns=\"http://www.w3.org/2005/08/addressing\">http://www.onvif.org/ver20/ptz/wsdl/ContinuousMove</Action>\n\t\t<Security xmlns=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\">\n\t\t\t<UsernameToken>\n\t\t\t\t<Username>admin</Username>\n\t\t\t\t<Password Type=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordDigest\">PASSWORD_DIGEST_PLACEHOLDER</Password>\n\t\t\t\t<Nonce EncodingType=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary\">MWQ5MTkwNDQ0MzJjY2YzNg==</Nonce>\n\t\t\t\t<Created xmlns=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\">2021-05-16T02:04:16Z</Created>\n\t\t\t</UsernameToken>\n\t\t</Security>\n\t</v:Header>\n\t<v:Body>\n\t\t<ContinuousMove xmlns=\"http://www.onvif.org/ver20/ptz/wsdl\">\n\t\t\t<ProfileToken>PROFILE_000</ProfileToken>\n\t\t\t<Velocity> \n\t\t\t\t<PanTilt x=\"0.0\" y=\"-0.2\" xmlns=\"http://www.onvif.org/ver10/schema\" /> \n\t\t\t</Velocity>\n\t\t</ContinuousMove>\n\t</v:Body>\n</v:Envelope>"

/**
 * The same ContinuousMove envelope with pan velocity -0.2 and tilt 0.0, sent while the left button
 * is held.
 */
private const val LEFT_CMD = "<v:Envelope xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:d=\"http://www.w3.org/2001/XMLSchema\" xmlns:c=\"http://www.w3.org/2003/05/soap-encoding\" xmlns:v=\"http://www.w3.org/2003/05/soap-envelope\">\n\t<v:Header>\n\t\t<Action mustUnderstand=\"1\" xmlns=\"http://www.w3.org/2005/08/addressing\">http://www.onvif.org/ver20/ptz/wsdl/ContinuousMove</Action>\n\t\t<Security xmlns=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\">\n\t\t\t<UsernameToken>\n\t\t\t\t<Username>admin</Username>\n\t\t\t\t<Password Type=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordDigest\">PASSWORD_DIGEST_PLACEHOLDER</Password>\n\t\t\t\t<Nonce EncodingType=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary\">MWQ5MTkwNDQ0MzJjY2YzNg==</Nonce>\n\t\t\t\t<Created xmlns=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\">2021-05-16T02:04:16Z</Created>\n\t\t\t</UsernameToken>\n\t\t</Security>\n\t</v:Header>\n\t<v:Body>\n\t\t<ContinuousMove xmlns=\"http://www.onvif.org/ver20/ptz/wsdl\">\n\t\t\t<ProfileToken>PROFILE_000</ProfileToken>\n\t\t\t<Velocity> \n\t\t\t\t<PanTilt x=\"-0.2\" y=\"0.0\" xmlns=\"http://www.onvif.org/ver10/schema\" /> \n\t\t\t</Velocity>\n\t\t</ContinuousMove>\n\t</v:Body>\n</v:Envelope>"

/**
 * The same ContinuousMove envelope with pan velocity 0.2 and tilt 0.0, sent while the right button
 * is held.
 */
private const val RIGHT_CMD = "<v:Envelope xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:d=\"http://www.w3.org/2001/XMLSchema\" xmlns:c=\"http://www.w3.org/2003/05/soap-encoding\" xmlns:v=\"http://www.w3.org/2003/05/soap-envelope\">\n\t<v:Header>\n\t\t<Action mustUnderstand=\"1\" xmlns=\"http://www.w3.org/2005/08/addressing\">http://www.onvif.org/ver20/ptz/wsdl/ContinuousMove</Action>\n\t\t<Security xmlns=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\">\n\t\t\t<UsernameToken>\n\t\t\t\t<Username>admin</Username>\n\t\t\t\t<Password Type=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordDigest\">PASSWORD_DIGEST_PLACEHOLDER</Password>\n\t\t\t\t<Nonce EncodingType=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary\">MWQ5MTkwNDQ0MzJjY2YzNg==</Nonce>\n\t\t\t\t<Created xmlns=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\">2021-05-16T02:04:16Z</Created>\n\t\t\t</UsernameToken>\n\t\t</Security>\n\t</v:Header>\n\t<v:Body>\n\t\t<ContinuousMove xmlns=\"http://www.onvif.org/ver20/ptz/wsdl\">\n\t\t\t<ProfileToken>PROFILE_000</ProfileToken>\n\t\t\t<Velocity> \n\t\t\t\t<PanTilt x=\"0.2\" y=\"0.0\" xmlns=\"http://www.onvif.org/ver10/schema\" /> \n\t\t\t</Velocity>\n\t\t</ContinuousMove>\n\t</v:Body>\n</v:Envelope>"

/**
 * A ContinuousMove envelope whose Velocity holds only a Zoom value of 0.2, so it changes zoom
 * without any pan or tilt, sent while zoom_in_button is held.
 */
private const val ZOOM_IN_CMD = "<v:Envelope xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:d=\"http://www.w3.org/2001/XMLSchema\" xmlns:c=\"http://www.w3.org/2003/05/soap-encoding\" xmlns:v=\"http://www.w3.org/2003/05/soap-envelope\">\n\t<v:Header>\n\t\t<Action mustUnderstand=\"1\" xmlns=\"http://www.w3.org/2005/08/addressing\">http://www.onvif.org/ver20/ptz/wsdl/ContinuousMove</Action>\n\t\t<Security xmlns=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\">\n\t\t\t<UsernameToken>\n\t\t\t\t<Username>admin</Username>\n\t\t\t\t<Password Type=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordDigest\">PASSWORD_DIGEST_PLACEHOLDER</Password>\n\t\t\t\t<Nonce EncodingType=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary\">MWQ5MTkwNDQ0MzJjY2YzNg==</Nonce>\n\t\t\t\t<Created xmlns=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\">2021-05-16T02:04:16Z</Created>\n\t\t\t</UsernameToken>\n\t\t</Security>\n\t</v:Header>\n\t<v:Body>\n\t\t<ContinuousMove xmlns=\"http://www.onvif.org/ver20/ptz/wsdl\">\n\t\t\t<ProfileToken>PROFILE_000</ProfileToken>\n\t\t\t<Velocity> \n\t\t\t\t<Zoom x=\"0.2\" xmlns=\"http://www.onvif.org/ver10/schema\" /> \n\t\t\t</Velocity>\n\t\t</ContinuousMove>\n\t</v:Body>\n</v:Envelope>"

/**
 * The zoom-out counterpart of ZOOM_IN_CMD, with Zoom velocity -0.2.
 */
private const val ZOOM_OUT_CMD = "<v:Envelope xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:d=\"http://www.w3.org/2001/XMLSchema\" xmlns:c=\"http://www.w3.org/2003/05/soap-encoding\" xmlns:v=\"http://www.w3.org/2003/05/soap-envelope\">\n\t<v:Header>\n\t\t<Action mustUnderstand=\"1\" xmlns=\"http://www.w3.org/2005/08/addressing\">http://www.onvif.org/ver20/ptz/wsdl/ContinuousMove</Action>\n\t\t<Security xmlns=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\">\n\t\t\t<UsernameToken>\n\t\t\t\t<Username>admin</Username>\n\t\t\t\t<Password Type=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordDigest\">PASSWORD_DIGEST_PLACEHOLDER</Password>\n\t\t\t\t<Nonce EncodingType=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary\">MWQ5MTkwNDQ0MzJjY2YzNg==</Nonce>\n\t\t\t\t<Created xmlns=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\">2021-05-16T02:04:16Z</Created>\n\t\t\t</UsernameToken>\n\t\t</Security>\n\t</v:Header>\n\t<v:Body>\n\t\t<ContinuousMove xmlns=\"http://www.onvif.org/ver20/ptz/wsdl\">\n\t\t\t<ProfileToken>PROFILE_000</ProfileToken>\n\t\t\t<Velocity> \n\t\t\t\t<Zoom x=\"-0.2\" xmlns=\"http://www.onvif.org/ver10/schema\" /> \n\t\t\t</Velocity>\n\t\t</ContinuousMove>\n\t</v:Body>\n</v:Envelope>"

/**
 * A Stop request with both PanTilt and Zoom set to true. Every button release sends this one
 * envelope, so it must halt whichever of the six moves was started.
 */
private const val STOP_CMD = "<v:Envelope xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:d=\"http://www.w3.org/2001/XMLSchema\" xmlns:c=\"http://www.w3.org/2003/05/soap-encoding\" xmlns:v=\"http://www.w3.org/2003/05/soap-envelope\">\n\t<v:Header>\n\t\t<Action mustUnderstand=\"1\" xmlns=\"http://www.w3.org/2005/08/addressing\">http://www.onvif.org/ver20/ptz/wsdl/Stop</Action>\n\t\t<Security xmlns=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\">\n\t\t\t<UsernameToken>\n\t\t\t\t<Username>admin</Username>\n\t\t\t\t<Password Type=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordDigest\">PASSWORD_DIGEST_PLACEHOLDER</Password>\n\t\t\t\t<Nonce EncodingType=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary\">MWQ5MTkwNDQ0MzJjY2YzNg==</Nonce>\n\t\t\t\t<Created xmlns=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\">2021-05-16T02:04:16Z</Created>\n\t\t\t</UsernameToken>\n\t\t</Security>\n\t</v:Header>\n\t<v:Body>\n\t\t<Stop xmlns=\"http://www.onvif.org/ver20/ptz/wsdl\">\n\t\t\t<ProfileToken>PROFILE_000</ProfileToken>\n\t\t\t<PanTilt>true</PanTilt>\n\t\t\t<Zoom>true</Zoom>\n\t\t</Stop>\n\t</v:Body>\n</v:Envelope>"

/**
 * Acts as its own SurfaceTextureListener, so it owns the Surface that video decoders render into.
 * It also acts as the MatrixListener, but its onMatrixUpdated ignores every update.
 */
class MainActivity : AppCompatActivity(), TextureView.SurfaceTextureListener, MatrixListener {

    internal var textStatus: TextView? = null
    /**
     * Read only in onRtspClientConnected, and only when an audio track was negotiated; its checked
     * state decides whether an audio decoder starts.
     */
    private var checkAudio: CheckBox? = null

    // Video
    private var mSurface: Surface? = null
    /**
     * Non-null only while a video decoder thread exists. onSurfaceTextureAvailable replaces it,
     * and onRtspClientStopped and onSurfaceTextureDestroyed interrupt and clear it.
     */
    private var videoDecodeThread: VideoDecodeThread? = null
    /**
     * Each VideoDecodeThread gets this same instance, so a decoder rebuilt for a new surface keeps
     * reading the queue the old one read.
     */
    internal var videoFrameQueue: FrameQueue = FrameQueue()
    internal var audioFrameQueue: FrameQueue = FrameQueue()
    /**
     * Starts true, meaning idle. RtspThread hands this same object to RtspClient.Builder, so
     * setting it to true from the play/pause handlers or onRtspClientStopped is how a running
     * client is asked to stop.
     */
    internal var rtspStopped = AtomicBoolean(true)

    /**
     * The defaults are 1920x1080, changed to 1280x720 for the small layout in onCreate. Once a
     * surface exists they hold its real size, and onRtspClientConnected passes them to the
     * decoder.
     */
    private var mSurfaceWidth: Int = 1920
    private var mSurfaceHeight: Int = 1080

    /**
     * An empty string means no video track. onRtspClientConnected starts a video decoder only when
     * the string is non-empty, and the audio MIME type below is tested the same way.
     */
    internal var videoMimeType = ""
    internal var audioMimeType = ""
    /**
     * These three values, with audioCodecConfig, are passed unchanged to AudioDecodeThread.
     */
    internal var audioSampleRate = 0
    internal var audioChannelCount = 0
    internal var audioCodecConfig: ByteArray? = null

    private var RTSP_URL = "rtsp://192.168.1.110:554/live/0/main"
    private var PTZ_URL = "http://192.168.1.110:80/onvif/ptz_service"

    /**
     * True while the settings dropdown is closed; handleSettings flips it on each open and close.
     */
    private var toggleSettingsButton = true

    /**
     * Scoped to this activity through the viewModels delegate, so it outlives configuration-change
     * recreation of the activity.
     */
    private val viewModel: TargetScopeViewModel by viewModels()
    internal val context: Context = this
    /**
     * Lazy, so GlobalConfigValues is first built inside a lifecycle callback rather than during
     * field initialization.
     */
    private val globals: GlobalConfigValues by lazy { GlobalConfigValues(context) }
    /**
     * Kept as a field so pulseAnimation and onRtspClientStarted can cancel whichever pulse is
     * running.
     */
    private var objAnim = ObjectAnimator()
    /**
     * Assigned in setUpView. The rename callback refreshes both adapters, so both must already be
     * set before any preset dialog can call back.
     */
    private lateinit var presetsAdapter: PresetsAdapter
    private lateinit var editPresetsAdapter: EditPresetsAdapter
    /**
     * Lazy, because findViewById only works after setContentView. It is first reached from
     * onSurfaceTextureAvailable or the goToPreset lambda, and both run after onCreate.
     */
    private val overlayListener: ImageViewZoomTouchListener by lazy { ImageViewZoomTouchListener(context, findViewById(R.id.overlay), this, findViewById<TextureView>(R.id.texture_view)) }

    /**
     * Only chooses the layout and the default decode size; all view wiring happens in onResume
     * through setUpView.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val point = currentWindowMetricsPointCompat()
        // Only a window exactly 800 px wide gets the small layout with a 1280x720 default. Any
        // other width, such as 1024, keeps activity_main and 1920x1080.
        if (point.x != 800){
            setContentView(R.layout.activity_main)
        }else{
            mSurfaceWidth = 1280
            mSurfaceHeight = 720
            setContentView(R.layout.activity_main_small)
        }

    }

    /**
     * On API 30 and later it returns the width and height of currentWindowMetrics.bounds. On older
     * versions it fills a Point from defaultDisplay.getSize.
     */
    fun currentWindowMetricsPointCompat(): Point {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val windowInsets = windowManager.currentWindowMetrics.windowInsets
            val insets = windowInsets.getInsets(WindowInsets.Type.navigationBars())
            windowInsets.displayCutout?.apply {
                Insets.max(
                    insets,
                    Insets.of(safeInsetLeft, safeInsetTop, safeInsetRight, safeInsetBottom)
                )
            }
            val bounds = windowManager.currentWindowMetrics.bounds
            Point(bounds.width(), bounds.height())
        } else {
            val size = Point()
            windowManager.defaultDisplay.getSize(size)
            size
        }
    }

    /**
     * Runs on every onResume, so all listeners are registered again, both preset adapters are
     * rebuilt from stored presets, and the markState and deleteState closures start over at false.
     */
    private fun setUpView() {
        // hide status bar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.hide(WindowInsets.Type.statusBars())
        } else {
            @Suppress("DEPRECATION")
            window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
        }
        // hide action bar
        supportActionBar?.hide()
        // Without this registration the surface callbacks never run, so mSurface stays null and no
        // overlay touch listener is attached.
        findViewById<TextureView>(R.id.texture_view).let { view ->
            view.surfaceTextureListener = this
        }

        // presetsInitialized is read and written through globals, so default presets are seeded
        // only while it is false, not on every resume.
        if (!globals.presetsInitialized) {
            globals.initPresets()
            globals.presetsInitialized = true
        }

        // The rename callback given to EntryDialog. It reads a fresh copy of the presets, renames
        // index i, stores them, and pushes the same object to both adapters so the two lists
        // agree. The toast is 1-based: i = 0 shows "Preset 1".
        val action: (String, Int) -> Unit = { nm, i ->
            globals.getPresets().let { presets ->
                presets.list[i].name = nm
                globals.storePresets(presets)
                presetsAdapter.updateList(presets)
                editPresetsAdapter.updateList(presets)
                Toast.makeText(context, "Preset ${i + 1} name set to $nm", Toast.LENGTH_LONG)
                    .show()
            }
        }

        // The EditPresetsAdapter callback. When myEdit is true it opens the rename dialog
        // prefilled with preset i's current name. When it is false it asks the view model to save
        // the camera's current position as preset i under its existing name.
        val callback: (Int, Boolean) -> Unit = { i, myEdit ->
            Vibe.vibrate(this)
            if (myEdit) {
                globals.getPresets().let { presets ->
                    EntryDialog.getDialog(this, context, action, presets.list[i].name, i).show()
                }
            } else {
                globals.getPresets().list[i].let { preset ->
                    viewModel.editPreset(i, preset.name, globals.onvifURL)
                    Toast.makeText(context, "${preset.name} position set", Toast.LENGTH_LONG)
                        .show()
                }
            }
        }

        // The overlay's zoom and pan are reset before the camera moves, so the view starts from
        // its base framing at the new preset.
        val goToPreset: (Int) -> Unit = { i ->
            Vibe.vibrate(this)
            overlayListener.resetToBase()
            viewModel.goToPreset(i, globals.onvifURL)
        }

        // Each adapter gets its own getPresets result at setup; later edits reach both lists only
        // through updateList in the rename action.
        editPresetsAdapter = EditPresetsAdapter(globals.getPresets(), callback)
        findViewById<RecyclerView>(R.id.recycler_view).adapter = editPresetsAdapter

        presetsAdapter = PresetsAdapter(globals.getPresets(), goToPreset)
        findViewById<RecyclerView>(R.id.preset_recycler_view).adapter = presetsAdapter

        // When stopped, it always builds a new RtspThread, because a finished Thread cannot be
        // started again. When running, it sets the shared flag the client watches and interrupts
        // the thread; the UI flips back once the thread posts onRtspClientStopped.
        findViewById<Button>(R.id.play_pause).setOnClickListener {
            Vibe.vibrate(this)
            if (rtspStopped.get()) {
                rtspThread = RtspThread()
                rtspThread?.start()
            } else {
                rtspStopped.set(true)
                rtspThread?.interrupt()
            }
        }

        // pause_play carries the same toggle as play_pause. Only one of the two is visible at a
        // time, and onRtspClientStarted and onRtspClientStopped swap them.
        findViewById<Button>(R.id.pause_play).setOnClickListener {
            Vibe.vibrate(this)
            if (rtspStopped.get()) {
                rtspThread = RtspThread()
                rtspThread?.start()
            } else {
                rtspStopped.set(true)
                rtspThread?.interrupt()
            }
        }

        // There are three paths. With no PIN stored it opens SetPinDialog. With a PIN stored but
        // not yet entered it opens EnterPinDialog, which routes to onCorrectPin. Once the PIN is
        // passed, it toggles settings directly, until handleSettings closes the panel and clears
        // pinPassed.
        findViewById<ImageButton>(R.id.settings).setOnClickListener {
            Vibe.vibrate(this)
            if (!pinPassed) {
                if (globals.pin == "") {
                    SetPinDialog.getDialog(this, context, { p -> setPin(p) }).show()
                } else {
                    EnterPinDialog.getDialog(this, context, { p -> onCorrectPin(p) }).show()
                }
            } else {
                handleSettings()
            }
        }

        // Turns on PTZ edit mode. Setting ptzModeOn makes the next handleSettings call leave this
        // mode and return to the dropdown instead of closing settings.
        findViewById<TextView>(R.id.edit_presets).setOnClickListener {
            Vibe.vibrate(this)
            findViewById<LinearLayout>(R.id.mode_dropdown).visibility = View.GONE
            ptzModeOn = true
            findViewById<LinearLayout>(R.id.ptz).visibility = View.VISIBLE
            findViewById<RecyclerView>(R.id.recycler_view).visibility = View.VISIBLE
            findViewById<TextView>(R.id.preset_options).visibility = View.GONE
        }

        // Each direction button sends its move on press and STOP_CMD on release, so the camera
        // moves only while the button is held.
        findViewById<ImageButton>(R.id.up_button).setOnTouchListener(setTouchListener(UP_CMD))
        findViewById<ImageButton>(R.id.down_button).setOnTouchListener(setTouchListener(DOWN_CMD))
        findViewById<ImageButton>(R.id.left_button).setOnTouchListener(setTouchListener(LEFT_CMD))
        findViewById<ImageButton>(R.id.right_button).setOnTouchListener(setTouchListener(RIGHT_CMD))

        // The zoom buttons use the same press-to-move, release-to-stop listener as the direction
        // buttons.
        findViewById<ImageButton>(R.id.zoom_in_button).setOnTouchListener(
            setTouchListener(
                ZOOM_IN_CMD
            )
        )
        findViewById<ImageButton>(R.id.zoom_out_button).setOnTouchListener(
            setTouchListener(
                ZOOM_OUT_CMD
            )
        )

        // group controls functionality
        var markState = false
        // markState lives in this closure and flips on each tap. It resets to false whenever
        // setUpView runs again or group_control_back closes the group controls.
        findViewById<TextView>(R.id.add_shot).setOnClickListener {
            Vibe.vibrate(this)
            // Entering mark mode lets the overlay accept taps in MARK state. It hides the delete,
            // clear and new-group buttons so only one shot mode is active at a time.
            if (!markState) {
                findViewById<GroupRenderView>(R.id.overlay).ignoreTap = false
                findViewById<GroupRenderView>(R.id.overlay).currentState = GroupRenderView.state.MARK
                findViewById<TextView>(R.id.delete_shot).visibility = View.GONE
                findViewById<TextView>(R.id.clear_markings).visibility = View.GONE
                findViewById<TextView>(R.id.new_group).visibility = View.GONE

                findViewById<TextView>(R.id.add_shot).background =
                    ContextCompat.getDrawable(context, R.drawable.donebox)
                findViewById<TextView>(R.id.add_shot).text = "Done Marking"
                markState = !markState
            } else {
                // Leaving mark mode keeps the MARK state but sets ignoreTap, so further taps add
                // nothing until the mode is entered again.
                findViewById<GroupRenderView>(R.id.overlay).ignoreTap = true
                findViewById<GroupRenderView>(R.id.overlay).currentState =
                    GroupRenderView.state.MARK
                findViewById<TextView>(R.id.delete_shot).visibility = View.VISIBLE
                findViewById<TextView>(R.id.clear_markings).visibility = View.VISIBLE
                findViewById<TextView>(R.id.new_group).visibility = View.VISIBLE

                findViewById<TextView>(R.id.add_shot).background =
                    ContextCompat.getDrawable(context, R.drawable.textbox)
                findViewById<TextView>(R.id.add_shot).text = " Mark Shots "
                markState = !markState
            }
        }
        // Works like markState: this is the delete-mode toggle, with the same resets.
        var deleteState = false
        findViewById<TextView>(R.id.delete_shot).setOnClickListener {
            Vibe.vibrate(this)
            // Entering delete mode switches the overlay to REMOVE and hides the other group
            // buttons. Leaving it sets the state back to MARK with taps ignored, the same resting
            // state that leaving mark mode produces.
            if (!deleteState) {
                findViewById<GroupRenderView>(R.id.overlay).ignoreTap = false
                findViewById<GroupRenderView>(R.id.overlay).currentState =
                    GroupRenderView.state.REMOVE
                findViewById<TextView>(R.id.add_shot).visibility = View.GONE
                findViewById<TextView>(R.id.clear_markings).visibility = View.GONE
                findViewById<TextView>(R.id.new_group).visibility = View.GONE

                findViewById<TextView>(R.id.delete_shot).background =
                    ContextCompat.getDrawable(context, R.drawable.donebox)
                findViewById<TextView>(R.id.delete_shot).text = "Done Deleting"
                deleteState = !deleteState
            } else {
                findViewById<GroupRenderView>(R.id.overlay).ignoreTap = true
                findViewById<GroupRenderView>(R.id.overlay).currentState =
                    GroupRenderView.state.MARK
                findViewById<TextView>(R.id.add_shot).visibility = View.VISIBLE
                findViewById<TextView>(R.id.clear_markings).visibility = View.VISIBLE
                findViewById<TextView>(R.id.new_group).visibility = View.VISIBLE

                findViewById<TextView>(R.id.delete_shot).background =
                    ContextCompat.getDrawable(context, R.drawable.textbox)
                findViewById<TextView>(R.id.delete_shot).text = " Delete Shot "
                deleteState = !deleteState
            }
        }

        // The dialog passes "yes" only on confirmation. Any other string leaves the shots alone;
        // "yes" clears them, sets the state to NULL and redraws.
        val clearCallback: (String) -> Unit = { s ->
            if (s == "yes") {
                findViewById<GroupRenderView>(R.id.overlay).currentState =
                    GroupRenderView.state.NULL
                findViewById<GroupRenderView>(R.id.overlay).clearShots()
                findViewById<GroupRenderView>(R.id.overlay).invalidate()
            }
        }

        findViewById<TextView>(R.id.clear_markings).setOnClickListener {
            Vibe.vibrate(this)
            // The confirmation appears only when shots exist, and otherwise the tap does nothing.
            if (findViewById<GroupRenderView>(R.id.overlay).hasMarkings()) {
                ClearDialog.getDialog(this, context, clearCallback, "Are you sure you want to clear all shots?").show()
            }
        }

        // Shows the color picker. onRadioButtonClicked then sets the overlay's current group and
        // hides the picker again.
        findViewById<TextView>(R.id.new_group).setOnClickListener {
            Vibe.vibrate(this)
            findViewById<GroupRenderView>(R.id.overlay).currentState = GroupRenderView.state.MARK
            findViewById<LinearLayout>(R.id.color_modal).visibility = View.VISIBLE
        }

        // Builds both camera URLs from the host the user typed. At most one trailing slash is
        // dropped, so "cam/" gives host "cam" while "cam//" keeps "cam/". The host gets RTSP port
        // 554 with path /live/0/main and PTZ service port 80. RtspThread reads globals.rtspURL at
        // each start, so a change takes effect on the next play.
        val setURL: (String) -> Unit = { u ->
            var url = u
            if (url.endsWith("/")) { url = url.dropLast(1) }
            val rtspUrl = "rtsp://$url:554/live/0/main"
            val onvifUrl = "http://$url:80/onvif/ptz_service"
            globals.rtspURL = rtspUrl
            globals.onvifURL = onvifUrl
        }

        findViewById<TextView>(R.id.enter_url).setOnClickListener {
            Vibe.vibrate(this)
            URLDialog.getDialog(this, context, setURL).show()
        }

        // Hides the color picker without touching the overlay's current group.
        findViewById<TextView>(R.id.cancel_button).setOnClickListener {
            Vibe.vibrate(this)
            findViewById<LinearLayout>(R.id.color_modal).visibility = View.GONE
        }

        // Blue is checked again on every setUpView; in onRadioButtonClicked it maps to group 0.
        findViewById<RadioButton>(R.id.blue).isChecked = true

        // Opens the group controls: it shows the four shot buttons and a back button and hides the
        // shot_options entry.
        findViewById<TextView>(R.id.shot_options).setOnClickListener {
            Vibe.vibrate(this)
            findViewById<TextView>(R.id.add_shot).visibility = View.VISIBLE
            findViewById<TextView>(R.id.delete_shot).visibility = View.VISIBLE
            findViewById<TextView>(R.id.clear_markings).visibility = View.VISIBLE
            findViewById<TextView>(R.id.new_group).visibility = View.VISIBLE

            findViewById<TextView>(R.id.shot_options).visibility = View.GONE
            findViewById<ImageButton>(R.id.group_control_back).visibility = View.VISIBLE
        }

        // Closing the group controls puts both mode buttons back to their idle look and ignores
        // overlay taps. It also clears both toggle flags, so the next tap on either button enters
        // its mode rather than leaving it.
        findViewById<ImageButton>(R.id.group_control_back).setOnClickListener {
            Vibe.vibrate(this)
            findViewById<TextView>(R.id.add_shot).visibility = View.GONE
            findViewById<TextView>(R.id.add_shot).background =
                ContextCompat.getDrawable(context, R.drawable.textbox)
            findViewById<TextView>(R.id.add_shot).text = " Mark Shots "

            findViewById<TextView>(R.id.delete_shot).visibility = View.GONE
            findViewById<TextView>(R.id.delete_shot).background =
                ContextCompat.getDrawable(context, R.drawable.textbox)
            findViewById<TextView>(R.id.delete_shot).text = "Delete Shot"

            findViewById<TextView>(R.id.clear_markings).visibility = View.GONE
            findViewById<TextView>(R.id.new_group).visibility = View.GONE

            findViewById<TextView>(R.id.shot_options).visibility = View.VISIBLE
            findViewById<ImageButton>(R.id.group_control_back).visibility = View.GONE

            findViewById<GroupRenderView>(R.id.overlay).ignoreTap = true
            markState = false
            deleteState = false
        }

        // Opening the preset list clears all shots, so it runs only after the user answers "yes"
        // to the warning.
        val presetOptionsDialogCallback: (String) -> Unit = { s ->
            if (s == "yes") {
                handlePresetOptions()
            }
        }

        // The confirmation is shown only when the overlay has markings. With none, the preset list
        // opens at once, since there is nothing to lose.
        findViewById<TextView>(R.id.preset_options).setOnClickListener {
            Vibe.vibrate(this)
            if (findViewById<GroupRenderView>(R.id.overlay).hasMarkings()) {
                ClearDialog.getDialog(this, context, presetOptionsDialogCallback, "All shots on screen will clear when preset changes. Do you want to continue?").show()
            } else {
                handlePresetOptions()
            }
        }

        // Returns from the preset list to the options row, hides the PTZ pad and opens
        // PresetDialog.
        findViewById<ImageButton>(R.id.preset_list_back).setOnClickListener {
            Vibe.vibrate(this)
            findViewById<ImageButton>(R.id.preset_list_back).visibility = View.GONE
            findViewById<RecyclerView>(R.id.preset_recycler_view).visibility = View.GONE
            findViewById<LinearLayout>(R.id.ptz).visibility = View.GONE
            findViewById<TextView>(R.id.preset_options).visibility = View.VISIBLE
            findViewById<TextView>(R.id.shot_options).visibility = View.VISIBLE
            PresetDialog.getDialog(this, context).show()
            findViewById<LinearLayout>(R.id.ptz_preset_ll).visibility = View.GONE
        }
    }

    /**
     * Scales the play button to 1.25 and back, 300 ms each way, and repeats until
     * onRtspClientStarted, or the next pulse, cancels it.
     */
    private fun pulseAnimation() {
        objAnim.cancel()
        val pvhX = PropertyValuesHolder.ofFloat("scaleX", 1.25F)
        val pvhY = PropertyValuesHolder.ofFloat("scaleY", 1.25F)
        // ObjectAnimator resolves "scaleX" and "scaleY" to the button's setters; REVERSE with
        // INFINITE repeats makes it swell to 1.25 and shrink back endlessly.
        objAnim = ObjectAnimator.ofPropertyValuesHolder(findViewById<Button>(R.id.play_pause), pvhX, pvhY)
        objAnim.duration = 300
        objAnim.repeatCount = ObjectAnimator.INFINITE
        objAnim.repeatMode = ObjectAnimator.REVERSE
        objAnim.start()
    }

    /**
     * Puts the group controls back in their closed state and wipes every shot from the overlay.
     * With hideShotOptions true the shot_options entry stays hidden, which handlePresetOptions
     * needs because it has just hidden that entry.
     */
    private fun clearShots(hideShotOptions: Boolean = false) {
        findViewById<TextView>(R.id.add_shot).visibility = View.GONE
        findViewById<TextView>(R.id.add_shot).background = ContextCompat.getDrawable(context, R.drawable.textbox)
        findViewById<TextView>(R.id.add_shot).text = " Mark Shots "

        findViewById<TextView>(R.id.delete_shot).visibility = View.GONE
        findViewById<TextView>(R.id.delete_shot).background = ContextCompat.getDrawable(context, R.drawable.textbox)
        findViewById<TextView>(R.id.delete_shot).text = "Delete Shot"

        findViewById<TextView>(R.id.clear_markings).visibility = View.GONE
        findViewById<TextView>(R.id.new_group).visibility = View.GONE

        if (!hideShotOptions) { findViewById<TextView>(R.id.shot_options).visibility = View.VISIBLE }
        findViewById<ImageButton>(R.id.group_control_back).visibility = View.GONE

        findViewById<GroupRenderView>(R.id.overlay).currentState = GroupRenderView.state.NULL
        findViewById<GroupRenderView>(R.id.overlay).ignoreTap = true
        findViewById<GroupRenderView>(R.id.overlay).clearShots()
        findViewById<GroupRenderView>(R.id.overlay).invalidate()
    }

    /**
     * Shows the preset list, the PTZ pad and the preset row, and hides the option entries. It then
     * clears all shots while keeping shot_options hidden, as the preset_options warning says it
     * will.
     */
    private fun handlePresetOptions() {
        findViewById<ImageButton>(R.id.preset_list_back).visibility = View.VISIBLE
        findViewById<RecyclerView>(R.id.preset_recycler_view).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.ptz).visibility = View.VISIBLE
        findViewById<TextView>(R.id.preset_options).visibility = View.GONE
        findViewById<TextView>(R.id.shot_options).visibility = View.GONE
        findViewById<LinearLayout>(R.id.ptz_preset_ll).visibility = View.VISIBLE

        clearShots(true)
    }

    /**
     * Public, with a single View parameter, the form that layout onClick attributes call. The
     * mapping is blue 0, teal 1, yellow 2, orange 3, red 4, pink 5 and purple 6. The group changes
     * only for a checked button, but any radio tap closes the picker and redraws the overlay.
     */
    fun onRadioButtonClicked(view: View) {
        if (view is RadioButton) {
            Vibe.vibrate(this)
            val checked = view.isChecked

            when (view.id) {
                R.id.blue -> {
                    if (checked) {
                        findViewById<GroupRenderView>(R.id.overlay).currentGroup = 0
                    }
                }
                R.id.teal -> {
                    if (checked) {
                        findViewById<GroupRenderView>(R.id.overlay).currentGroup = 1
                    }
                }
                R.id.yellow -> {
                    if (checked) {
                        findViewById<GroupRenderView>(R.id.overlay).currentGroup = 2
                    }
                }
                R.id.orange -> {
                    if (checked) {
                        findViewById<GroupRenderView>(R.id.overlay).currentGroup = 3
                    }
                }
                R.id.red -> {
                    if (checked) {
                        findViewById<GroupRenderView>(R.id.overlay).currentGroup = 4
                    }
                }
                R.id.pink -> {
                    if (checked) {
                        findViewById<GroupRenderView>(R.id.overlay).currentGroup = 5
                    }
                }
                R.id.purple -> {
                    if (checked) {
                        findViewById<GroupRenderView>(R.id.overlay).currentGroup = 6
                    }
                }
            }
            findViewById<LinearLayout>(R.id.color_modal).visibility = View.GONE
            findViewById<GroupRenderView>(R.id.overlay).invalidate()
        }
    }

    /**
     * The dialog reports an invalid entry with the string "error". That reopens the dialog and
     * shows a toast; any other string is stored as the PIN.
     */
    fun setPin(pin: String) {
        if (pin == "error") {
            SetPinDialog.getDialog(this, context, { p -> setPin(p) }).show()
            Toast.makeText(context, "Invalid entry PIN - Please retry", Toast.LENGTH_LONG).show()
        } else {
            globals.pin = pin
        }
    }

    /**
     * True from a correct PIN entry until handleSettings closes the settings panel, so the PIN is
     * asked again on each new opening.
     */
    private var pinPassed = false

    /**
     * "incorrect" is the dialog's failure value and reopens the prompt, with no limit on retries.
     * Any other value unlocks settings and opens them at once.
     */
    fun onCorrectPin(pin: String) {
        if (pin != "incorrect") {
            pinPassed = true
            handleSettings()
        } else {
            EnterPinDialog.getDialog(this, context, { p -> onCorrectPin(p) }).show()
            Toast.makeText(context, "Incorrect PIN - Please retry", Toast.LENGTH_LONG).show()
        }
    }

    private var ptzModeOn = false
    /**
     * This is a three-state toggle. When settings are closed and PTZ mode is off, it opens the
     * dropdown, hides the preset and group controls and wipes shots. When settings are open and
     * PTZ mode is off, it closes them and locks the PIN again. In PTZ edit mode it only leaves
     * that mode and shows the dropdown again.
     */
    private fun handleSettings() {
        if (toggleSettingsButton && !ptzModeOn) {
            toggleSettingsButton = false
            findViewById<LinearLayout>(R.id.mode_dropdown).visibility = View.VISIBLE
            findViewById<ImageButton>(R.id.settings).setImageResource(R.drawable.ic_baseline_arrow_back_24)
            findViewById<RecyclerView>(R.id.preset_recycler_view).visibility = View.GONE
            findViewById<TextView>(R.id.preset_options).visibility = View.GONE
            findViewById<ImageButton>(R.id.preset_list_back).visibility = View.GONE
            findViewById<LinearLayout>(R.id.group_control).visibility = View.GONE
            cleanGroup()
        } else if (!ptzModeOn) {
            pinPassed = false
            toggleSettingsButton = true
            findViewById<LinearLayout>(R.id.mode_dropdown).visibility = View.GONE
            findViewById<ImageButton>(R.id.settings).setImageResource(R.drawable.ic_baseline_settings_24)
            findViewById<TextView>(R.id.preset_options).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.group_control).visibility = View.VISIBLE
        } else{
            ptzModeOn=false
            findViewById<LinearLayout>(R.id.ptz).visibility = View.GONE
            findViewById<RecyclerView>(R.id.recycler_view).visibility = View.GONE
            findViewById<LinearLayout>(R.id.mode_dropdown).visibility = View.VISIBLE
        }
    }

    /**
     * Has the same effect as clearShots with hideShotOptions false: it closes the group controls,
     * shows shot_options and wipes the overlay.
     */
    private fun cleanGroup() {
        findViewById<TextView>(R.id.add_shot).visibility = View.GONE
        findViewById<TextView>(R.id.add_shot).background = ContextCompat.getDrawable(context, R.drawable.textbox)
        findViewById<TextView>(R.id.add_shot).text = " Mark Shots "

        findViewById<TextView>(R.id.delete_shot).visibility = View.GONE
        findViewById<TextView>(R.id.delete_shot).background = ContextCompat.getDrawable(context, R.drawable.textbox)
        findViewById<TextView>(R.id.delete_shot).text = "Delete Shot"

        findViewById<TextView>(R.id.clear_markings).visibility = View.GONE
        findViewById<TextView>(R.id.new_group).visibility = View.GONE

        findViewById<TextView>(R.id.shot_options).visibility = View.VISIBLE
        findViewById<ImageButton>(R.id.group_control_back).visibility = View.GONE

        findViewById<GroupRenderView>(R.id.overlay).currentState = GroupRenderView.state.NULL
        findViewById<GroupRenderView>(R.id.overlay).ignoreTap = true
        findViewById<GroupRenderView>(R.id.overlay).clearShots()
        findViewById<GroupRenderView>(R.id.overlay).invalidate()
    }

    /**
     * Returning true consumes the event. A view must claim ACTION_DOWN to receive the matching
     * ACTION_UP, so without this the release, and with it STOP_CMD, would never arrive. Other
     * actions are ignored.
     */
    private fun setTouchListener(command: String): View.OnTouchListener {
        return View.OnTouchListener { _, motionEvent ->
            when (motionEvent.action) {
                MotionEvent.ACTION_DOWN -> { viewModel.continuousMove(command, globals.onvifURL) }
                MotionEvent.ACTION_UP -> { viewModel.stop(STOP_CMD, globals.onvifURL) }
            }
            true
        }
    }

    override fun onStart() {
        super.onStart()
    }

    /**
     * setUpView runs here, not in onCreate, so each return to the foreground rebuilds the
     * handlers. The play button pulses whenever it is showing, and with no PIN stored the user is
     * sent straight to PIN setup.
     */
    override fun onResume() {
        super.onResume()
        setUpView()
        if (findViewById<Button>(R.id.play_pause).visibility == View.VISIBLE) { pulseAnimation() }
        if (globals.pin == "") {
            SetPinDialog.getDialog(this, context, { p -> setPin(p) }).show()
        }
    }

    override fun onPause() {
        super.onPause()
    }

    /**
     * Leaving the foreground marks the stream stopped, which a running client sees through the
     * shared flag. It also swaps back to the play button and interrupts both decoder threads.
     */
    override fun onStop() {
        super.onStop()
        onRtspClientStopped()
    }


    /**
     * A new instance is made for each play. The field keeps only the latest, so a pause tap
     * interrupts the thread that is current.
     */
    private var rtspThread: RtspThread? = null
    private var audioDecodeThread: AudioDecodeThread? = null


    /**
     * Posted by RtspThread before it connects, so the flag is already false and the pause button
     * showing while the socket is still opening. A pause tap during the connect is therefore seen
     * by the client.
     */
    fun onRtspClientStarted() {
        rtspStopped.set(false)
        findViewById<Button>(R.id.play_pause).visibility = View.GONE
        findViewById<Button>(R.id.pause_play).visibility = View.VISIBLE
        objAnim.cancel()
    }

    /**
     * Reached from onStop and posted at the end of every RtspThread run. Each decoder field is
     * nulled after its interrupt, so a second call only updates the buttons and restarts the
     * pulse.
     */
    fun onRtspClientStopped() {
        rtspStopped.set(true)
        findViewById<Button>(R.id.play_pause).visibility = View.VISIBLE
        pulseAnimation()
        findViewById<Button>(R.id.pause_play).visibility = View.GONE
        if (videoDecodeThread != null) {
            videoDecodeThread!!.interrupt()
            videoDecodeThread = null
        }
        if (audioDecodeThread != null) {
            audioDecodeThread!!.interrupt()
            audioDecodeThread = null
        }
    }

    /**
     * Starts a decoder only for tracks whose MIME type was filled in. The video decoder expects
     * mSurface to be set already, which means the TextureView's surface must be available before
     * this runs.
     */
    fun onRtspClientConnected() {
        if (videoMimeType.length > 0) {
            videoDecodeThread = VideoDecodeThread(mSurface!!, videoMimeType, mSurfaceWidth, mSurfaceHeight, videoFrameQueue)
            videoDecodeThread!!.start()
        }
        if (audioMimeType.length > 0) {
            // Requested and got audio stream. Is it checked in UI?
            if (checkAudio!!.isChecked) {
                audioDecodeThread = AudioDecodeThread(audioMimeType, audioSampleRate, audioChannelCount, audioCodecConfig, audioFrameQueue)
                audioDecodeThread!!.start()
            }
        }
    }

    /**
     * Launches on the main dispatcher, so RtspThread can call it from its worker thread. It swaps
     * back to the play button and restarts the pulse.
     */
    fun handleStreamFailure() {
        lifecycleScope.launch(Dispatchers.Main) {
            findViewById<Button>(R.id.pause_play).visibility = View.GONE
            findViewById<Button>(R.id.play_pause).visibility = View.VISIBLE
            pulseAnimation()
        }
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
    }

    /**
     * Stops the decoder that drew into the old surface. Returning true tells TextureView it may
     * release the SurfaceTexture itself.
     */
    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        if (videoDecodeThread != null) {
            videoDecodeThread!!.interrupt()
            videoDecodeThread = null
        }
        return true
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
    }

    /**
     * Called whenever a new texture is ready. It attaches the overlay's zoom listener, which is
     * its first use and so creates it, then wraps the texture in a fresh Surface and records its
     * size. A decoder that is still running is rebuilt so its output goes to the new surface.
     */
    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        // Attach listener
        findViewById<GroupRenderView>(R.id.overlay).setOnTouchListener(overlayListener)

        mSurface?.release()
        mSurface = Surface(surface)
        mSurfaceWidth = width
        mSurfaceHeight = height
        if (videoDecodeThread != null) {
            videoDecodeThread!!.interrupt()
            videoDecodeThread = VideoDecodeThread(mSurface!!, videoMimeType, width, height, videoFrameQueue)
            videoDecodeThread!!.start()
        }
    }

    override fun onMatrixUpdated(matrix: Matrix, scale: Float) {
    }

    /**
     * An inner class, so run can use the activity's globals, lifecycleScope, shared flag and UI
     * callbacks directly. Every UI change is posted to the main looper, because run executes on
     * this worker thread.
     */
    inner class RtspThread : Thread() {
        /**
         * Lets holders of this thread, such as the RtspEventListener built in run, reach the
         * activity.
         */
        val activity: MainActivity get() = this@MainActivity

        override fun run() {
            Handler(Looper.getMainLooper()).post { onRtspClientStarted() }
            val listener = RtspEventListener(this)
            val uri = Uri.parse(globals.rtspURL)
            val port = if (uri.port == -1) DEFAULT_RTSP_PORT else uri.port
            try {
                // Connects with a 5000 ms timeout. A failure here jumps to the catch block before
                // any client exists.
                val socket = NetUtils.createSocketAndConnect(uri.host.toString(), port, 5000)
                // execute blocks this thread for the life of the stream, until the shared
                // rtspStopped flag stops it or it throws. Only video is requested.
                RtspClient.Builder(socket,uri.toString(),rtspStopped,listener)
                    .requestVideo(true)
                    .requestAudio(false)
                    .withDebug(true)
                    .withUserAgent("RTSP test")
                    .withCredentials(USER_NAME, PASSWORD)
                    .build().execute()
                NetUtils.closeSocket(socket)
            } catch (e: Exception) {
                e.printStackTrace()
                // On any failure the play button is restored, a connect-failure toast is posted,
                // and control still falls through to the final onRtspClientStopped post.
                lifecycleScope.launch(Dispatchers.Main) { handleStreamFailure() }
                Handler(Looper.getMainLooper()).post { showRtspConnectFailedToast(this) }
            }
            // Posted on both the normal and the failure path, so the stop state is restored
            // however run ends.
            Handler(Looper.getMainLooper()).post { onRtspClientStopped() }
        }
    }

    /**
     * Passed to the RTSP client through withCredentials. These are ordinary instance properties,
     * set when the activity is constructed and so before any RtspThread can run.
     */
    private val USER_NAME = "admin"
    private val PASSWORD = PTZCommands.PASSWORD
}
