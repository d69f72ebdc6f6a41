/*
 * Runs the home screen of a VPN client: a connect button, a server picker, a drawer menu, ads and
 * a guided tour. appConfig.getMode() picks one of two backends. Mode 1 binds VpnServiceManager and
 * drives VpnController. Mode 2 parses the config text with ConfigParser into a profile, registers
 * it with ProfileManager, binds OpenVPNService and starts it through LaunchVPN. State reports from
 * both backends end in updateVpnState, which stores connectionState and chooses the connected UI,
 * the start UI, a countdown dialog or a retry. The flags trying, changing, awaitingResult and
 * clickable are shared by the touch handlers, the timers and those callbacks, and setupConnection
 * needs appConfig loaded before it runs.
 */
package com.valtavo.turbo.fast

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.RemoteException
import android.util.DisplayMetrics
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.cardview.widget.CardView
import androidx.drawerlayout.widget.DrawerLayout

import a1.PreferenceStore

import b3.VpnController

import com.bumptech.glide.Glide
import com.fast.vpnapp.bg.ConnectionState
import com.fast.vpnapp.database.ProfileEntity
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.VideoOptions
import com.google.android.gms.ads.formats.NativeAdOptions
import com.google.android.gms.ads.formats.UnifiedNativeAdView
import com.google.android.material.navigation.NavigationView
import com.google.android.material.progressindicator.CircularProgressIndicator
import com.skydoves.balloon.Balloon
import com.skydoves.balloon.BalloonAnimation
import com.skydoves.balloon.BalloonSizeSpec

import c9.BaseActivity

import d3.ServiceState
import d3.VpnCallbacks
import d3.VpnServiceManager
import d3.VpnStats

import d9.AdCloseListener
import d9.AdManager

import de.blinkt.openvpn.LaunchVPN
import de.blinkt.openvpn.core.ConfigParser
import de.blinkt.openvpn.core.ConnectionStatus
import de.blinkt.openvpn.core.IOpenVPNServiceInternal
import de.blinkt.openvpn.core.OpenVPNService
import de.blinkt.openvpn.core.ProfileManager
import de.blinkt.openvpn.core.VpnStatus
import de.blinkt.openvpn.core.t_2
import de.blinkt.openvpn.core.x0_2

import f9.AppConfig
import f9.StringCodec

import g3.ProfileMapper

import h9.ConfirmDialog
import h9.CountdownDialog
import h9.CountdownListener
import h9.DialogType
import h9.LangSelectListener
import h9.RateDialog

import i9.VpnProfile

import k3.AppDataStore
import k3.PreferenceListener

import m3.PermissionRequestContract

import ra.ErrorLogger

import z8.Spotlight
import z8.SpotlightBuilder
import z8.SpotlightCallback
import z8.Target
import z8.TargetBuilder
import z8.TargetListener

import b9.CircleShape
import b9.RectShape

import java.io.BufferedReader
import java.io.ByteArrayInputStream
import java.io.InputStreamReader
import java.util.UUID

/**
 * The state callbacks onStateUpdate, onStateReceived, updateState and onVpnIdle all pass into
 * updateVpnState. A serviceMode preference change and rebindVpnService both rebind the mode 1
 * service manager.
 */
class HomeActivity : BaseActivity(), VpnCallbacks, PreferenceListener, VpnStatus.StateListener, x0_2 {
    private var connectBtn: FrameLayout? = null
    private var roundBtn: CardView? = null
    private var btnIcon: ImageView? = null
    /**
     * Null until the first connectVpn, then 1 or 2 to match the bound backend. resetVpnMode reads
     * it to know which backend to tear down, and toggleConnection reads it to pick a stop or start
     * path.
     */
    private var connectMode: Int? = null
    private var progressIndicator: CircularProgressIndicator? = null
    private var profileManager: ProfileManager? = null
    private var serversBtn: CardView? = null
    private var btnText: TextView? = null
    private var countryImage: ImageView? = null
    private var countryName: TextView? = null
    private var appConfig: AppConfig? = null
    /**
     * Set when the server changes during a connection (onActivityResult) and after each later
     * setupConnection in mode 1. While set, a Stopped update does not reset the button, and a
     * Connected update skips the plain connected path.
     */
    private var changing: Boolean = false
    /**
     * True while a connect attempt is in flight. It is set by startVpnConnect and the countdown
     * retry, and cleared when a connection succeeds or when mode 1 gives up on an inactive state.
     */
    private var trying: Boolean = false
    private var tooltipBalloon: Balloon? = null
    private var menuBtn: ImageView? = null
    private var drawer: DrawerLayout? = null
    private var adManager: AdManager? = null
    private var shareBtn: ImageView? = null
    private var spotlight: Spotlight? = null
    private var bigNativeFrame: FrameLayout? = null
    private var personalAdImage: ImageView? = null
    private var personalAdTitle: TextView? = null
    private var personalAdDesc: TextView? = null
    private var personalAdButton: TextView? = null
    private var personalAd: CardView? = null
    /**
     * Used only in mode 2. setupConnection builds a new parser and a new profile on every mode 2
     * setup.
     */
    private var vpnConfigParser: ConfigParser? = null
    private var vpnProfile: VpnProfile? = null
    /**
     * Holds the OpenVPN service binder from vpnConnection, or null before binding and after a
     * disconnect. disconnectVpn skips its remote calls while this is null.
     */
    private var vpnService: IOpenVPNServiceInternal? = null
    /**
     * At most one timer runs at a time, because startVpnConnect cancels the old one before it
     * assigns a new one.
     */
    private var retryTimer: CountDownTimer? = null

    /**
     * The same instance must reach both bindService and unbindService, so it is kept as a field
     * rather than built per call.
     */
    private val vpnConnection =
        object : android.content.ServiceConnection {
            override fun onServiceConnected(
                className: android.content.ComponentName,
                service: android.os.IBinder,
            ) {
                setVpnService(IOpenVPNServiceInternal.Stub.asInterface(service))
            }

            override fun onServiceDisconnected(className: android.content.ComponentName) {
                setVpnService(null)
            }
        }

    /**
     * Starts as Idle. onConnectButtonClick begins a connection only from Stopped, so a tap starts
     * nothing until a backend has reported Stopped.
     */
    private var connectionState = ConnectionState.Idle
    /**
     * Retry delay in milliseconds. nextRetryDelay raises it before returning it.
     */
    private var retryDelay = 6000
    /**
     * False while the waiting or connecting UI is shown, and true again in the connected or start
     * UI. The touch handler and onConnectButtonClick both ignore input while it is false.
     */
    private var clickable: Boolean = true
    /**
     * Set when the user starts from Stopped and cleared only in onDestroy. While it is true, a
     * Connected update takes the branch of updateVpnState that handles the countdown dialog or
     * connects directly.
     */
    private var awaitingResult = false

    private var vpnServiceManager: VpnServiceManager? = VpnServiceManager(true)
    /**
     * Launched by toggleConnection in mode 1 when no connection is active. A true result shows a
     * toast, and any other result does nothing.
     */
    private val vpnPermissionLauncher: ActivityResultLauncher<Unit?> =
        registerForActivityResult(PermissionRequestContract()) { allow: Boolean? ->
            when (allow) {
                true -> {
                    Toast.makeText(this, "ccc", Toast.LENGTH_LONG).show()
                }

                else -> Unit
            }
        }

    /**
     * These accessors expose the activity's views, managers and state to code outside the class.
     */
    fun getMenuButton(): ImageView? = menuBtn

    fun getProfileManager(): ProfileManager? = profileManager

    fun getProgressIndicator(): CircularProgressIndicator? = progressIndicator

    fun getRoundButton(): CardView? = roundBtn

    fun getServersButton(): CardView? = serversBtn

    fun getConnectionState(): ConnectionState = connectionState

    fun getVpnProfile(): VpnProfile? = vpnProfile

    fun getAdManager(): AdManager? = adManager

    fun getTooltipBalloon(): Balloon? = tooltipBalloon

    fun getBigNativeFrame(): FrameLayout? = bigNativeFrame

    fun getBtnIcon(): ImageView? = btnIcon

    fun getBtnText(): TextView? = btnText

    fun getConnectFrame(): FrameLayout? = connectBtn

    fun getDrawer(): DrawerLayout? = drawer

    /**
     * Adds 1000 before returning, up to a cap. From 6000 the calls return 7000, 8000, 9000, 10000
     * and then 10000 again; below 10000 each call adds 1000, so the value never goes above 10000.
     */
    private fun nextRetryDelay(): Int {
        if (retryDelay < 10000) retryDelay += 1000
        return retryDelay
    }

    /**
     * Looks up its views on every call. The card is shown only when the personal-ad switch is on
     * and the last version passes the check. For language "fa" the text comes from the Fa fields
     * after URL-decoding, and other languages use the plain fields. The layout must contain
     * pAdImage, because it is force-unwrapped.
     */
    private fun setupPersonalAd() {
        personalAdButton = findViewById<TextView>(R.id.pAdButton)
        personalAd = findViewById<CardView>(R.id.personal_ad)
        personalAdImage = findViewById<ImageView>(R.id.pAdImage)
        personalAdTitle = findViewById<TextView>(R.id.pAdTitle)
        personalAdDesc = findViewById<TextView>(R.id.pAdDesc)

        val currentLang = getLang(this)
        val vConfig = appConfig?.versionConfig()

        if (vConfig?.getPersonalAd()?.getSwitch() == true) {
            val pAd = appConfig?.versionConfig()?.getPersonalAd()
            val url = pAd?.getUrl()
            // A missing last version counts as 0, and 0 fails the check below, so the card stays
            // hidden.
            val lastVer = pAd?.getLastVersion() ?: 0

            // Only show if within version constraint
            if (lastVer >= 103) {
                personalAdDesc?.text = when (currentLang) {
                    "fa" -> Uri.decode(pAd?.getDescFa())
                    else -> pAd?.getDesc()
                }
                personalAdTitle?.text = when (currentLang) {
                    "fa" -> Uri.decode(pAd?.getTitleFa())
                    else -> pAd?.getTitle()
                }
                Glide
                    .with(applicationContext)
                    .load(pAd?.getImage())
                    .into(personalAdImage!!)
                personalAdButton?.text = when (currentLang) {
                    "fa" -> Uri.decode(pAd?.getButtonFa())
                    else -> pAd?.getButton()
                }
                // The card and its button open the same URL.
                personalAd?.setOnClickListener {
                    openUrl(url)
                }

                personalAdButton?.setOnClickListener {
                    openUrl(url)
                }

                personalAd?.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Runs at startup and again after a server is picked in ServersActivity. The layout must
     * contain countryImage, because it is force-unwrapped.
     */
    private fun updateCountryView() {
        Glide
            .with(applicationContext)
            .load(appConfig?.strConfig()?.getImg())
            .into(countryImage!!)
        countryName?.text = appConfig?.countryName(true)
    }

    /**
     * The shared text is the version config's share text after URL-decoding, offered through the
     * system chooser.
     */
    private fun shareApp() {
        val sharingIntent = Intent()
        sharingIntent.action = Intent.ACTION_SEND
        sharingIntent.type = "text/plain"
        sharingIntent.putExtra(
            Intent.EXTRA_TEXT,
            Uri.decode(appConfig?.versionConfig()?.getShareText()),
        )
        startActivity(Intent.createChooser(sharingIntent, "Send To"))
    }

    /**
     * Any exception from starting the viewer is dropped, for example when no app handles the URI,
     * so a tap on a bad link does nothing.
     */
    private fun openUrl(url: String?) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: Exception) {
        }
    }

    /**
     * Switches backends only when the configured mode differs from connectMode, so repeated calls
     * with the same mode do not rebind. On the first call connectMode is null, so
     * toggleConnection(true) takes the non-1 branch and calls disconnectVpn.
     */
    fun connectVpn() {
        val newMode = appConfig?.getMode()
        // When the mode changes (and on the first call, when connectMode is null), the running
        // backend is stopped before a new one is bound.
        if (connectMode != newMode) {
            toggleConnection(true)
        }
        // A null mode, or any mode other than 1 or 2, binds nothing and leaves connectMode
        // unchanged.
        when (newMode) {
            1 ->
                if (connectMode != 1) {
                    // The old backend is unbound first, so both backends are never bound at once.
                    resetVpnMode()
                    connectMode = 1
                    // The state is set to Idle before binding, so the UI does not keep the old
                    // backend's state until the new service reports.
                    updateVpnState(ConnectionState.Idle)
                    vpnServiceManager?.bind(this, this)
                    // This registration lets onPreferenceChanged rebind the service when
                    // serviceMode changes.
                    AppDataStore.publicStore().registerChangeListener(this)
                }

            2 ->
                if (connectMode != 2) {
                    resetVpnMode()
                    connectMode = 2
                    try {
                        VpnStatus.c(this)
                        VpnStatus.b(this)
                        // With BIND_AUTO_CREATE the service is created if it is not running.
                        // onServiceConnected then stores the binder in vpnService through
                        // setVpnService.
                        val intentAidl = Intent(this, OpenVPNService::class.java)
                        intentAidl.action = "de.blinkt.openvpn.START_SERVICE"
                        bindService(intentAidl, vpnConnection, BIND_AUTO_CREATE)
                    } catch (exceptionAidl: Exception) {
                        // nothing to do
                    }
                }
        }
    }

    /**
     * Tears down only the backend that connectMode names. It leaves connectMode as it is, and
     * connectVpn sets the new value right after.
     */
    fun resetVpnMode() {
        when (connectMode) {
            1 -> {
                vpnServiceManager?.unbind(this)
                AppDataStore.publicStore().unregisterChangeListener(this)
            }
            2 -> {
                VpnStatus.C(this)
                VpnStatus.B(this)
                // unbindService throws if the connection is not bound, for example when the
                // earlier bind failed, so the failure is caught here.
                runCatching { unbindService(vpnConnection) }
            }
        }
    }

    /**
     * The default false means a user toggle and true means a stop before a mode switch. In mode 1
     * a toggle stops an active connection and otherwise asks for VPN permission. Every other mode,
     * including null, disconnects unless the state is Stopped and starts a connection from
     * Stopped.
     */
    private fun toggleConnection(changeMode: Boolean? = false) {
        when (connectMode) {
            1 ->
                if (changeMode == true) {
                    VpnController.stopService()
                } else {
                    if (connectionState.isActive()) {
                        VpnController.stopService()
                    } else {
                        vpnPermissionLauncher.launch(null)
                    }
                }

            else ->
                when (changeMode) {
                    true -> {
                        disconnectVpn()
                    }

                    else -> {
                        // Idle and Connecting also count as not Stopped here, so they lead to a
                        // disconnect rather than a start.
                        when (connectionState != ConnectionState.Stopped) {
                            true -> {
                                disconnectVpn()
                            }

                            else -> {
                                startVpnConnect()
                            }
                        }
                    }
                }
        }
    }

    /**
     * Handles a tap on the connect button. From Stopped it starts connecting, a tap while
     * Connecting is ignored, and an active connection asks for confirmation before it disconnects.
     */
    private fun onConnectButtonClick() {
        if (!clickable) return
        spotlight?.close()
        when (connectionState) {
            ConnectionState.Stopped -> {
                // Set before the toggle, so the Connected update that follows takes the countdown
                // or direct branch in updateVpnState.
                awaitingResult = true
                runWaitingUi()
                toggleConnection()
            }

            ConnectionState.Connecting -> {}
            else -> {
                if (connectionState.isActive()) {
                    // Confirming shows the connecting UI and asks for ad 2, then waits 8000 ms. If
                    // an interstitial has loaded by then, the disconnect runs when the ad closes;
                    // otherwise it runs at once.
                    val confirmDialog =
                        ConfirmDialog(this, DialogType.DC)
                    confirmDialog.addButton(getString(R.string.dc_btn)) {
                        confirmDialog.dismiss()
                        showConnectingUi()
                        adManager?.showAd(2)
                        btnIcon?.postDelayed(
                            {
                                // A local copy lets the null check smart-cast, since the field is
                                // a mutable var.
                                val adManager = adManager
                                if (adManager != null && adManager.getInterstitial()?.isLoaded() == true) {
                                    adManager.setCloseListener(
                                        object : AdCloseListener {
                                            override fun onClosed() {
                                                toggleConnection()
                                            }
                                        },
                                    )
                                    adManager.getInterstitial()?.show()
                                } else {
                                    toggleConnection()
                                }
                            },
                            8000,
                        )
                    }
                    confirmDialog.addButton(getString(R.string.cancel)) { confirmDialog.dismiss() }
                    confirmDialog.show()
                }
            }
        }
    }

    /**
     * The remote calls are made only while the OpenVPN binder is connected, and a RemoteException
     * from them is dropped.
     */
    fun disconnectVpn() {
        Log.i("mtest", "dc from open")
        OpenVPNService.Z = true
        ProfileManager.s(this)
        if (vpnService != null) {
            try {
                vpnService!!.s8(true)
                vpnService!!.e0(false)
                Log.i("mtest", "dc from open 2 ")
            } catch (exception: RemoteException) {
            }

            try {
                Log.i("mtest", "dc from open 3 ")
            } catch (ignored: Exception) {
            }
        }
    }

    /**
     * From API 30 (R) it reads the real metrics of the context's display, which include the system
     * bars. Older devices use the window manager's default display metrics.
     */
    private fun getScreenHeight(context: Context): Int {
        val metrics = DisplayMetrics()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            context.display!!.getRealMetrics(metrics)
        } else {
            windowManager.defaultDisplay.getMetrics(metrics)
        }
        return metrics.heightPixels
    }

    /**
     * Reacts to any request code whose result is RESULT_OK. During a connection it marks changing,
     * so setupConnection reconnects to the newly picked server instead of leaving the old tunnel
     * up.
     */
    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?,
    ) {
        if (resultCode == Activity.RESULT_OK) {
            if (connectionState == ConnectionState.Connected) {
                changing = true
                showConnectingUi()
            }
            updateCountryView()
            setupConnection()
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Example: at density 2.0, 10 dp gives 20.0 px.
     */
    fun dpToPx(dp: Int): Float = dp * resources.displayMetrics.density

    /**
     * Builds a three-step tour over the connect button, the server button and the menu button,
     * each with its own inflated target layout. The view sizes are read at call time, so before
     * layout they are 0 and each shape shrinks to its padding alone (a circle of radius 30 for the
     * connect button).
     */
    private fun showTour() {
        val spotlightList = ArrayList<Target>()

        val ctView = findViewById<View>(R.id.connectBtn)
        val frameLayout = FrameLayout(this)
        val targetView = layoutInflater.inflate(R.layout.layout_target, frameLayout)
        val connectTarget = targetView.findViewById<Button>(R.id.nextTarget)
        // Only the first step's button gets the "next" text.
        connectTarget.text = getString(R.string.next)

        spotlightList.add(
            TargetBuilder()
                .target(ctView)
                .shape(CircleShape((ctView.height / 2) + 30f))
                .content(targetView)
                .listener(
                    TourConnectStep(targetView, this)
                ).build(),
        )

        val lcView = findViewById<View>(R.id.serversBtn)
        val frameLayout2 = FrameLayout(this)
        val targetView2 = layoutInflater.inflate(R.layout.layout_target, frameLayout2)

        spotlightList.add(
            TargetBuilder()
                .target(lcView)
                .shape(
                    RectShape(
                        lcView.height + 30,
                        lcView.width + 30,
                        dpToPx(10),
                    ),
                )
                .content(targetView2)
                .listener(
                    TourLocationStep(targetView2, this)
                ).build(),
        )

        val mnuView = findViewById<View>(R.id.menuBtn)
        val frameLayout3 = FrameLayout(this)
        val targetView3 = layoutInflater.inflate(R.layout.layout_target, frameLayout3)

        spotlightList.add(
            TargetBuilder()
                .target(mnuView)
                .shape(CircleShape((mnuView.height / 2) + 50f))
                .content(targetView3)
                .listener(
                    TourMenuStep(targetView3, this)
                ).build(),
        )

        val spot =
            SpotlightBuilder(this)
                .targets(spotlightList)
                .backgroundColor(R.color.spotlightBackground)
                .duration(1000L)
                .interpolator(DecelerateInterpolator(2f))
                .listener(SpotlightListener())
                .build()

        // Kept so onConnectButtonClick can close the tour when the user taps connect.
        spotlight = spot
        spot.start()

        val connectNext = targetView.findViewById<Button>(R.id.nextTarget)
        connectNext.setOnClickListener {
            spot.finish()
        }

        val locationNext = targetView2.findViewById<Button>(R.id.nextTarget)
        locationNext.setOnClickListener {
            spot.finish()
        }

        val menuNext = targetView3.findViewById<Button>(R.id.nextTarget)
        menuNext.setOnClickListener {
            spot.finish()
        }
    }

    /**
     * The order matters: config and ads first, then views and listeners, and then setupConnection.
     * setupConnection reads appConfig and can lead to UI updates that use the views found above.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        appConfig = AppConfig.getInstance(this)
        adManager = AdManager.getInstance(this)
        adManager?.showAd(1)

        appConfig?.reload()
        bigNativeFrame = findViewById<FrameLayout>(R.id.bigNativeFrame)
        setupPersonalAd()
        shareBtn = findViewById<ImageView>(R.id.shareBtn)
        shareBtn?.setOnClickListener {
            shareApp()
        }
        // The listener returns true, which marks every selection as handled. The drawer closes
        // before the selected action runs.
        findViewById<NavigationView>(R.id.nav_view).setNavigationItemSelectedListener {
            drawer?.closeDrawers()
            when (it.itemId) {
                R.id.share -> shareApp()
                R.id.telegram_channel -> {
                    // Links and the support address are stored encoded and decoded by StringCodec
                    // when clicked.
                    openUrl(StringCodec.decode("9EEADi^^E]>6^EFC3@72DE0GA?"))
                }

                R.id.rate -> {
                    RateDialog().show(supportFragmentManager, "")
                }

                R.id.language -> {
                    // Picking a different language saves it, restarts from SplashActivity and
                    // calls finishAffinity, so every screen is rebuilt in the new language.
                    val confirmDialog = ConfirmDialog(this, DialogType.Lang, null, object : LangSelectListener {
                        override fun onSelected(langCode: String, langName: String) {
                            Log.i("mtest", "lang selected : $langCode , $langName")
                            if (langCode != getLang(this@HomeActivity)) {
                                setLang(this@HomeActivity, langCode)
                                startActivity(Intent(this@HomeActivity, SplashActivity::class.java))
                                finishAffinity()
                            }
                        }
                    })
                    confirmDialog.addButton(getString(R.string.close_dialog_update)) { confirmDialog.dismiss() }
                    confirmDialog.show()
                }
                R.id.help -> showTour()
                R.id.privacy -> {
                    openUrl(StringCodec.decode("9EEADi^^5@4D]8@@8=6]4@>^5@4F>6?E^5^6^a!pr)\\`G\"\$r9FK*H}p_e\\+9&9x&\"%G8g?{9|t9wD#`rDr\\%\$y+s\"z?b~#`vfz>0q8+(3_a)#I?b3eG6EtKBH4q^AF3"))
                }
                R.id.support -> {
                    val intent = Intent(Intent.ACTION_VIEW)
                    val to = StringCodec.decode("%FC372DE2AADFAo8>2:=]4@>")
                    val subject = "REVIEW"
                    val body = ""
                    // The recipient goes in the mailto query as "to", with a fixed subject and an
                    // empty body.
                    val data =
                        Uri.parse(
                            "mailto:?subject=$subject&body=$body&to=$to",
                        )
                    intent.data = data
                    try {
                        startActivity(Intent.createChooser(intent, "Send mail..."))
                    } catch (ex: ActivityNotFoundException) {
                        Log.i("mtest", "send mail error $ex")
                    }
                }
            }
            true
        }

        // When the native ad loads it is inflated into native_big, filled by the ad manager, and
        // then replaces whatever bigNativeFrame showed before.
        adManager?.newNativeBuilder(0)?.forUnifiedNativeAd { nativeAd ->
            Log.i("mtestad", "native loaded")
            val adView =
                layoutInflater.inflate(R.layout.native_big, null) as UnifiedNativeAdView
            adManager?.populate(nativeAd, adView)
            bigNativeFrame?.removeAllViews()
            bigNativeFrame?.addView(adView)
        }?.withNativeAdOptions(
            NativeAdOptions.Builder().setVideoOptions(VideoOptions.Builder().build()).build(),
        )?.withAdListener(
            object : AdListener() {
                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    loadAdError.b()
                    loadAdError.a()
                    loadAdError.c()
                }
            },
        )?.build()?.loadAd(AdRequest.Builder().build())

        btnIcon = findViewById<ImageView>(R.id.btnIcon)
        serversBtn = findViewById<CardView>(R.id.serversBtn)
        btnText = findViewById<TextView>(R.id.btnText)
        progressIndicator = findViewById<CircularProgressIndicator>(R.id.progressBar3)
        countryImage = findViewById<ImageView>(R.id.countryImage)
        countryName = findViewById<TextView>(R.id.countryName)
        roundBtn = findViewById<CardView>(R.id.roundBtn)
        menuBtn = findViewById<ImageView>(R.id.menuBtn)
        drawer = findViewById<DrawerLayout>(R.id.drawerLayout)
        // The balloon is bound to this activity's lifecycle through setLifecycleOwner.
        tooltipBalloon =
            Balloon.Builder(this).apply {
                setArrowSize(15)
                setWidth(BalloonSizeSpec.WRAP)
                setHeight(90)
                setTextSize(18f)
                setPadding(15)
                setArrowPosition(0.7f)
                setCornerRadius(4f)
                setAlpha(0.9f)
                setText(getString(R.string.trying))
                setTextColorResource(R.color.blue_connected_btn)
                setTextIsHtml(true)
                setBackgroundColorResource(R.color.white)
                setBalloonAnimation(BalloonAnimation.OVERSHOOT)
                setLifecycleOwner(this@HomeActivity)
            }.build()

        // Returns true for every event, so the view gets no separate click. The press colours the
        // card, and the release restores the colour and opens ServersActivity with request code 1,
        // whose result reaches onActivityResult.
        serversBtn?.setOnTouchListener { view, motionEvent ->
            when (motionEvent.action) {
                android.view.MotionEvent.ACTION_DOWN ->
                    serversBtn?.setCardBackgroundColor(
                        resources.getColor(R.color.clicked_btn),
                    )

                android.view.MotionEvent.ACTION_UP -> {
                    serversBtn?.setCardBackgroundColor(
                        resources.getColor(R.color.blue_btn),
                    )
                    startActivityForResult(Intent(this, ServersActivity::class.java), 1)
                }
            }
            true
        }

        // The ring starts full, at progress 100.
        progressIndicator?.progress = 100
        progressIndicator?.setIndicatorColor(resources.getColor(R.color.material_primary_100))
        updateCountryView()
        connectBtn = findViewById<FrameLayout>(R.id.connectBtn)
        val height = getScreenHeight(this)
        // The size is derived from 19% of the screen height. Example: at 800 px, 800 * 0.19 / 2 =
        // 76, which at density 1.5 gives 114. That is below 150, so dpToPx(150) = 225 is used
        // instead.
        val progressIndicatorSize = dpToPx(((height * 0.19) / 2).toInt()).toInt()
        if (progressIndicatorSize >= 150) {
            progressIndicator?.setIndicatorSize(progressIndicatorSize)
        } else {
            progressIndicator?.setIndicatorSize(dpToPx(150).toInt())
        }

        // Returning false while the button is not clickable lets the event pass on. Colour
        // feedback applies only in Connected or Stopped, and releasing the button calls
        // onConnectButtonClick.
        connectBtn?.setOnTouchListener { _, motionEvent ->
            if (!clickable) return@setOnTouchListener false
            when (motionEvent.action) {
                android.view.MotionEvent.ACTION_DOWN -> {
                    if (connectionState == ConnectionState.Connected) {
                        roundBtn?.setCardBackgroundColor(resources.getColor(R.color.main_color_accent))
                    } else if (connectionState == ConnectionState.Stopped) {
                        roundBtn?.setCardBackgroundColor(resources.getColor(R.color.btn_dc_accent))
                    }
                }

                android.view.MotionEvent.ACTION_CANCEL -> {
                    if (connectionState == ConnectionState.Connected) {
                        roundBtn?.setCardBackgroundColor(resources.getColor(R.color.blue_connected_btn))
                    } else if (connectionState == ConnectionState.Stopped) {
                        roundBtn?.setCardBackgroundColor(resources.getColor(R.color.btn_cin))
                    }
                }

                android.view.MotionEvent.ACTION_UP -> {
                    if (connectionState == ConnectionState.Connected) {
                        roundBtn?.setCardBackgroundColor(resources.getColor(R.color.blue_connected_btn))
                    } else if (connectionState == ConnectionState.Stopped) {
                        roundBtn?.setCardBackgroundColor(resources.getColor(R.color.btn_cin))
                    }
                    onConnectButtonClick()
                }
            }
            true
        }
        // Binds the backend for the configured mode and prepares its profile. prevMode is null
        // here, so no reconnect starts on launch.
        setupConnection()

        menuBtn?.setOnClickListener {
            drawer?.openDrawer(Gravity.LEFT)
        }

        // App mode 1 with no language saved shows a dialog that cannot be cancelled. Keeping the
        // current language or closing the dialog saves it and schedules the tour 1000 ms later;
        // picking a different language restarts the app.
        if (appConfig?.getAppMode() == 1 && !isLangSet(this)) {
            val confirmDialog = ConfirmDialog(this, DialogType.Lang, null, object : LangSelectListener {
                override fun onSelected(langCode: String, langName: String) {
                    Log.i("mtest", "lang selected : $langCode , $langName")
                    if (langCode != getLang(this@HomeActivity)) {
                        setLang(this@HomeActivity, langCode)
                        startActivity(Intent(this@HomeActivity, SplashActivity::class.java))
                        finishAffinity()
                    } else {
                        setLang(this@HomeActivity, getLang(this@HomeActivity))
                        appConfig?.reload()
                        appConfig?.reload()
                        menuBtn?.postDelayed({ showTour() }, 1000L)
                    }
                }
            })
            confirmDialog.setCancelable(false)
            confirmDialog.addButton(getString(R.string.close_dialog_update)) {
                setLang(this, getLang(this))
                appConfig?.reload()
                appConfig?.reload()
                confirmDialog.dismiss()
                menuBtn?.postDelayed({ showTour() }, 1000L)
            }
            confirmDialog.show()
        }

        // In app mode 2 with a saved language, the tour is scheduled each time the activity is
        // created.
        if (appConfig?.getAppMode() == 2 && isLangSet(this)) {
            menuBtn?.postDelayed({ showTour() }, 1000L)
        }

        if (appConfig?.isRatePending() == true) {
            RateDialog().show(supportFragmentManager, "")
        }
    }

    /**
     * Both backends are unbound whichever mode is active; the OpenVPN service connection in mode 2,
     * where a failed bind leaves nothing to unbind. The connected flag is cleared only when Stopped.
     */
    override fun onDestroy() {
        vpnServiceManager?.unbind(this)
        AppDataStore.publicStore().unregisterChangeListener(this)
        VpnStatus.C(this)
        VpnStatus.B(this)
        if (connectMode == 2) {
            runCatching { unbindService(vpnConnection) }
        }
        super.onDestroy()
        if (connectionState == ConnectionState.Stopped) {
            appConfig?.setConnectedState(false)
        }

        // A live connection outlives the activity unless a server change is pending. Any other
        // state goes on to clear the flags, stop the backend and finish the task.
        if (connectionState == ConnectionState.Connected && !changing) {
            return
        }
        retryTimer?.cancel()
        awaitingResult = false
        trying = false
        changing = false
        if (connectMode != 2) {
            VpnController.stopService()
        } else {
            disconnectVpn()
        }
        finishAffinity()
    }

    /**
     * With missing or empty categories, the app goes back to SplashActivity and clears the task.
     * super.onResume is still called after that.
     */
    override fun onResume() {
        appConfig = AppConfig.getInstance(this)
        val categories =
            appConfig
                ?.parsedConfig()
                ?.getCategories()
        if (categories == null || categories.isEmpty()) {
            startActivity(Intent(this, SplashActivity::class.java))
            finishAffinity()
        }
        super.onResume()
    }

    /**
     * Called from vpnConnection with the service binder on connect and with null on disconnect.
     */
    fun setVpnService(binder: IOpenVPNServiceInternal?) {
        this.vpnService = binder
    }

    /**
     * prevMode is read before connectVpn changes connectMode, so the reconnect logic can tell a
     * first setup (null) from a change of server or mode.
     */
    fun setupConnection() {
        val prevMode = connectMode
        val newMode = appConfig?.getMode()
        connectVpn()
        when (connectMode) {
            1 -> {
                // Looks up the stored profiles that match the config text and the current
                // profile's id. The shadow id of the last match wins, and it stays 0 when nothing
                // matches or the query fails.
                val currentConfig = appConfig?.configText()
                var shadowId = 0L
                try {
                    val profiles =
                        ProfileEntity.query(currentConfig, VpnController.currentProfile()?.getId())
                            .toList()
                    if (profiles.isNotEmpty()) {
                        profiles.forEach {
                            shadowId = ProfileMapper.convert(it).shadow()
                        }
                    }
                } catch (ex: Exception) {
                    Log.i("mtest", "cant set shadow")
                    ErrorLogger.report(ex)
                }
                VpnController.setShadow(shadowId)
                // Example: after a server pick during a mode 1 connection, changing is true and
                // both modes are 1, so VpnController.restart runs. If the mode differs or is
                // unknown, toggleConnection runs instead.
                if (prevMode != null) {
                    if (trying || changing) {
                        if (newMode == null || prevMode != newMode) {
                            toggleConnection()
                        } else if (prevMode == newMode) {
                            VpnController.restart()
                        }
                    }
                    changing = true
                }
            }
            else -> {
                // Any mode other than 1 goes here. It first disconnects, and when a profile was
                // already made it clears the manager's profile list before building a new one.
                disconnectVpn()
                if (vpnProfile != null) {
                    getProfileManager()?.getProfiles()?.clear()
                    getProfileManager()?.q(this)
                }
                vpnConfigParser = ConfigParser()

                // The config text has its common indentation removed by trimIndent and is encoded
                // as UTF-8 before the parser reads it.
                val configBytes = appConfig?.configText()?.trimIndent()?.toByteArray(Charsets.UTF_8)
                val configReader = BufferedReader(InputStreamReader(ByteArrayInputStream(configBytes)))
                vpnConfigParser?.parseConfig(configReader)
                vpnProfile = vpnConfigParser?.convertProfile()
                vpnProfile?.modified = true
                // Each setup gets a new random UUID. LaunchVPN receives that UUID in
                // startVpnConnect, and vpnProfile is read back from the manager under it.
                vpnProfile?.uuid = UUID.randomUUID().toString()
                profileManager = ProfileManager.getInstance(this)
                profileManager?.addProfile(vpnProfile)
                profileManager?.q(this)
                profileManager?.o(this, vpnProfile)
                vpnProfile =
                    profileManager?.j(vpnProfile?.uuid)
                // A reconnect starts only when this is not the first setup and a change or an
                // attempt is pending.
                if (prevMode != null) {
                    if (changing || trying) {
                        startVpnConnect()
                    }
                }
            }
        }
    }

    override fun onStateUpdate(
        state: ConnectionState,
        p1: String?,
        duration: String?,
    ) {
        // The duration string is passed through as the status argument.
        updateVpnState(state, duration, true)
    }

    /**
     * The service's state number is used as an index into ConnectionState.values(), and a
     * RemoteException falls back to Idle.
     */
    override fun onStateReceived(service: ServiceState) {
        val state =
            try {
                ConnectionState.values()[
                    service.getState(),
                ]
            } catch (exception: RemoteException) {
                ConnectionState.Idle
            }
        updateVpnState(state)
    }

    override fun onStatsUpdate(
        p0: Long,
        stats: VpnStats,
    ) {
    }

    /**
     * Cancels the retry timer first, so it cannot fire a retry after the connection has succeeded.
     */
    fun openResultScreen() {
        retryTimer?.cancel()
        startActivity(Intent(this, ResultActivity::class.java))
    }

    /**
     * Maps OpenVPN state names onto ConnectionState: CONNECTED becomes Connected, NOPROCESS
     * becomes Stopped, and every other name counts as Connecting.
     */
    override fun updateState(
        state: String?,
        state2: String?,
        duration: Int,
        level: ConnectionStatus?,
    ) {
        Log.i("mtest", "ovepn status : $state")
        updateVpnState(
            when (state) {
                "CONNECTED" -> ConnectionState.Connected
                "NOPROCESS" -> ConnectionState.Stopped
                else -> ConnectionState.Connecting
            },
        )
    }

    override fun onVpnIdle() {
        updateVpnState(ConnectionState.Idle)
    }

    /**
     * Unbinds and then binds again, so the manager reconnects to the service.
     */
    override fun rebindVpnService() {
        vpnServiceManager?.unbind(this)
        vpnServiceManager?.bind(this, this)
    }

    override fun i(item: t_2?) {}

    override fun setConnectedVPN(session: String?) {
        Log.i("mtest", "ovepn connected : $session")
    }

    override fun onPreferenceChanged(
        store: PreferenceStore,
        key: String,
    ) {
        // Only the serviceMode key triggers a rebind, and every other key is ignored.
        if (key == "serviceMode") {
            vpnServiceManager?.unbind(this)
            vpnServiceManager?.bind(this, this)
        }
    }

    /**
     * Starts LaunchVPN from a background thread with the profile UUID as an extra, then starts a
     * retry timer whose length is nextRetryDelay. If the timer ends in mode 2 before the
     * connection is up, an ad is requested with RetryCallback. The one-second ticks only write to
     * the log.
     */
    fun startVpnConnect() {
        Thread {
            Log.i("mtest", "rtying to connect to OPENVPN")
            val startVpn = Intent(applicationContext, LaunchVPN::class.java)
            startVpn.putExtra(
                "de.blinkt.openvpn.shortcutProfileUUID",
                getVpnProfile()?.getProfileUuid().toString(),
            )
            startVpn.action = Intent.ACTION_MAIN
            startActivity(startVpn)
        }.start()
        trying = true
        retryTimer?.cancel()
        retryTimer =
            object : CountDownTimer(nextRetryDelay().toLong(), 1000) {
                override fun onFinish() {
                    if (connectionState != ConnectionState.Connected) {
                        if (connectMode == 2) {
                            appConfig?.requestAd(RetryCallback(this@HomeActivity))
                        }
                    }
                }

                override fun onTick(millisUntilFinished: Long) {
                    Log.i("mtest", "counting timer ..... $millisUntilFinished")
                }
            }
        retryTimer?.start()
        Log.i("mtest", "starting timer -----")
    }

    /**
     * Posted to the UI thread, so background callers can use it. The loader spins 720 degrees over
     * 20 seconds while taps stay disabled.
     */
    fun runWaitingUi() {
        runOnUiThread {
            clickable = false
            connectBtn?.animate()?.scaleY(0.8f)?.scaleX(
                0.8f,
            )?.setDuration(300)
            btnText?.text = getString(R.string.wait)
            progressIndicator?.visibility = View.INVISIBLE
            btnIcon?.setImageResource(R.drawable.ic_loader)
            btnIcon?.animate()?.rotation(720f)?.setDuration(20000)
            progressIndicator?.isIndeterminate = true
            progressIndicator?.visibility = View.VISIBLE
        }
    }

    /**
     * Not posted to the UI thread, so callers must already be on it. The click confirmation and
     * onActivityResult both are.
     */
    fun showConnectingUi() {
        clickable = false
        btnIcon?.animate()?.cancel()
        connectBtn?.animate()?.scaleY(0.8f)?.scaleX(0.8f)?.setDuration(300)
        btnText?.text = getString(R.string.wait)
        progressIndicator?.visibility = View.INVISIBLE
        progressIndicator?.setIndicatorColor(resources.getColor(R.color.material_primary_100))
        btnIcon?.setImageResource(R.drawable.ic_loader)
        btnIcon?.setColorFilter(resources.getColor(R.color.white))
        btnIcon?.animate()?.rotation(600f)?.start()
        progressIndicator?.isIndeterminate = true
        progressIndicator?.visibility = View.VISIBLE
    }

    /**
     * Re-enables taps and shows the stop state. It opens the result screen 500 ms later through a
     * Handler created inside the UI-thread block.
     */
    fun runConnectedUi() {
        runOnUiThread {
            clickable = true
            btnIcon?.animate()?.cancel()
            btnIcon?.rotation = 0f
            connectBtn?.animate()?.scaleY(1f)?.scaleX(1f)
            btnText?.text = getString(R.string.stop)
            btnText?.setTextColor(resources.getColor(R.color.white))
            roundBtn?.setCardBackgroundColor(resources.getColor(R.color.blue_connected_btn))
            btnIcon?.setImageResource(R.drawable.ic_check)
            btnIcon?.setColorFilter(resources.getColor(R.color.white))
            progressIndicator?.visibility = View.INVISIBLE
            progressIndicator?.isIndeterminate = false
            progressIndicator?.progress = 100
            progressIndicator?.setIndicatorColor(resources.getColor(R.color.blue_btn))
            progressIndicator?.visibility = View.VISIBLE
            Handler().postDelayed(
                {
                    openResultWithAd()
                },
                500,
            )
        }
    }

    // Shows the interstitial first when one is loaded, then opens the result screen
    fun openResultWithAd() {
        if (adManager?.getInterstitial()?.isLoaded() == true) {
            adManager?.setCloseListener(
                object : AdCloseListener {
                    override fun onClosed() {
                        openResultScreen()
                    }
                },
            )
            adManager?.getInterstitial()?.show()
        } else {
            openResultScreen()
        }
    }

    /**
     * Puts the button back in its start state with taps enabled and the ring full in its default
     * colour.
     */
    fun runStartUi() {
        runOnUiThread {
            clickable = true
            btnIcon?.animate()?.cancel()
            btnIcon?.rotation = 0f
            connectBtn?.animate()?.scaleY(1f)?.scaleX(1f)
            progressIndicator?.visibility = View.INVISIBLE
            progressIndicator?.isIndeterminate = false
            progressIndicator?.progress = 100
            progressIndicator?.setIndicatorColor(resources.getColor(R.color.material_primary_100))
            progressIndicator?.visibility = View.VISIBLE
            btnText?.text = getString(R.string.start)
            btnText?.setTextColor(resources.getColor(R.color.white))
            roundBtn?.setCardBackgroundColor(resources.getColor(R.color.btn_dc))
            btnIcon?.setImageResource(R.drawable.ic_power__1_)
            btnIcon?.setColorFilter(resources.getColor(R.color.white))
        }
    }

    /**
     * Central state handler. It stores the new state and notifies stateListener before branching,
     * so the flags below see the updated connectionState.
     */
    private fun updateVpnState(
        state: ConnectionState,
        status: String? = null,
        fromService: Boolean = false,
    ) {
        Log.i("mtest", "crrent state : $state , changing : $changing, trying : $trying")
        // Example in mode 2: after a tap from Stopped, awaitingResult is true, so Connected takes
        // the second branch and shows the connected UI. After a disconnect, NOPROCESS arrives as
        // Stopped with trying and changing false, so the third branch shows the start UI.
        connectionState = state
        stateListener?.invoke(state)
        if (state == ConnectionState.Connected && !awaitingResult &&
            !changing
        ) {
            // A clean connect puts the retry delay back to 6000.
            resetRetryDelay()
            trying = false
            changing = false
            runConnectedUi()
        } else if (state == ConnectionState.Connected) {
            when (connectMode) {
                1 -> {
                    // Built with a listener and the next retry delay. A retry requests an ad with
                    // ShowAdCallback while trying is set, and success clears the flags, marks the
                    // connection in the config and shows the connected UI.
                    CountdownDialog(
                        object : CountdownListener {
                            override fun onRetry() {
                                trying = true
                                appConfig?.requestAd(ShowAdCallback(this@HomeActivity))
                            }

                            override fun onSuccess() {
                                trying = false
                                changing = false
                                appConfig?.setConnectedState(true)
                                runConnectedUi()
                            }
                        },
                        nextRetryDelay(),
                    )
                }

                else -> {
                    trying = false
                    changing = false
                    appConfig?.setConnectedState(true)
                    runConnectedUi()
                }
            }
        } else if (state.isActive() || !trying || connectMode != 1) {
            // The start UI and the cleared connected flag apply only to a Stopped state with no
            // change and no attempt pending. Every other case leaves the UI as it is.
            if (changing || state != ConnectionState.Stopped || trying) {
            } else {
                runStartUi()
                appConfig?.setConnectedState(false)
            }
        } else {
            // Only mode 1, while trying and not active, gets here. trying is cleared first, so
            // toggleConnection runs once rather than looping on the next inactive update.
            trying = false
            toggleConnection()
        }
        Log.i("mtest", "changing : $changing -- state = $state")
    }

    private fun resetRetryDelay() {
        retryDelay = 6000
    }

    companion object {
        /**
         * Lives in the companion, so it is shared by all instances. When set, updateVpnState calls
         * it with each new state.
         */
        private var stateListener: ((ConnectionState) -> Unit)? = null
    }

    /**
     * Ignores the tour's start and end events.
     */
    class SpotlightListener : SpotlightCallback {
        override fun onSpotlightStart() {}

        override fun onSpotlightEnd() {}
    }

    /**
     * Sets its step's caption on the target view when that step of the tour begins.
     * TourLocationStep and TourMenuStep below do the same with their own strings.
     */
    class TourConnectStep(private val view: View, private val activity: HomeActivity) : TargetListener {
        override fun onTourStart() {
            view.findViewById<TextView>(R.id.custom_text).text = activity.getString(R.string.tour_connect)
        }

        override fun onTourEnd() {}
    }

    class TourLocationStep(private val view: View, private val activity: HomeActivity) : TargetListener {
        override fun onTourStart() {
            view.findViewById<TextView>(R.id.custom_text).text = activity.getString(R.string.tour_location)
        }

        override fun onTourEnd() {}
    }

    class TourMenuStep(private val view: View, private val activity: HomeActivity) : TargetListener {
        override fun onTourStart() {
            view.findViewById<TextView>(R.id.custom_text).text = activity.getString(R.string.tour_menu)
        }

        override fun onTourEnd() {}
    }
}
