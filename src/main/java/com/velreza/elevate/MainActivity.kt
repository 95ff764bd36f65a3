package com.velreza.elevate

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.InputType
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.webkit.WebViewAssetLoader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.ByteArrayInputStream
import java.util.concurrent.TimeUnit

/**
 * First-run activation, then the deck.
 *
 * The member enters their ID, receives a one-time code, and exchanges it for the bearer
 * token that every later sync and download uses. Activated phones sync with the server
 * and fetch the current deck; locks reported by the server show their own message, while
 * an offline sync leaves the screen as it is unless a retry was asked for.
 *
 * The token lives in [Session]; the deck lives in [DeckStore].
 */
class MainActivity : AppCompatActivity() {

    /** What the last download produced. */
    internal enum class Fetch { INSTALLED, CURRENT, NOTHING_PUBLISHED, FAILED }

    /**
     * The gate screen now showing, which decides what the action button does.
     */
    private enum class Step { ID, CODE, BUSY, RETRY, LOCKED }

    internal lateinit var session: Session
    internal lateinit var store: DeckStore
    private lateinit var api: Api

    private lateinit var web: WebView
    private lateinit var gate: ScrollView
    private lateinit var gateTitle: TextView
    private lateinit var gateBody: TextView
    private lateinit var gateFoot: TextView
    private lateinit var gateError: TextView
    private lateinit var gateSignOut: TextView
    private lateinit var field: EditText
    private lateinit var action: Button

    private var deckLoaded = false
    private var fetching = false
    /**
     * This stays null until the first fetch finishes, so an activated phone with no deck and no
     * fetch yet sees the deck-failed screen.
     */
    private var lastFetch: Fetch? = null

    private var step = Step.ID
    private var pendingId = ""

    /** Syncs whenever a validated network becomes available. */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    /**
     * A phone without the permission still syncs, just without coordinates.
     */
    private val locationPermission = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { if (session.activated) syncNow() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        session = Session(this)
        store = DeckStore(this)
        api = Api(System.getProperty("elevate.server", "https://deck-server.example"))

        web = findViewById(R.id.web)
        gate = findViewById(R.id.gate)
        gateTitle = findViewById(R.id.gate_title)
        gateBody = findViewById(R.id.gate_body)
        gateFoot = findViewById(R.id.gate_foot)
        gateError = findViewById(R.id.gate_error)
        gateSignOut = findViewById(R.id.gate_signout)
        field = findViewById(R.id.field)
        action = findViewById(R.id.gate_action)

        goImmersive()
        configureWebView()
        action.setOnClickListener { onAction() }
        gateSignOut.setOnClickListener { onSignOut() }
        // Back first lets the deck close an overlay or step up a level; when the deck has
        // nothing left to undo, the press is handed to Android.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // While the gate is showing, back is consumed and does nothing.
                if (gate.visibility == View.VISIBLE) return
                web.evaluateJavascript(BACK_JS) { result ->
                    if (result != "true") {
                        // Disabling this callback before re-dispatching lets the press reach the
                        // next handler or the default back action; while it stays enabled, the
                        // dispatcher would hand the press straight back here.
                        isEnabled = false
                        onBackPressedDispatcher.onBackPressed()
                        // The app may only be moved to the background, so the deck gets the next
                        // press first again.
                        isEnabled = true
                    }
                }
            }
        })

        watchNetwork()
        refresh()
        askForLocationOnce()
    }

    @Suppress("SetJavaScriptEnabled")
    private fun configureWebView() {
        // The deck, the branding and the cached logo are all served from the asset domain.
        val assets = WebViewAssetLoader.Builder()
            .setDomain(ASSET_DOMAIN)
            .addPathHandler("/preso/", WebViewAssetLoader.PathHandler { serveDeck() })
            .addPathHandler("/deck/", WebViewAssetLoader.PathHandler { serveDeck() })
            .addPathHandler("/api/public/vendors/") { filePath ->
                val relative = filePath.substringBefore('?').trim('/')
                // Only a path ending in "/logo" is a logo request, so "acme/logo" serves the
                // stored logo for slug "acme". Anything else is looked up as that slug's branding
                // JSON.
                if (relative.endsWith(LOGO_SUFFIX)) {
                    serveLogo(relative.removeSuffix(LOGO_SUFFIX))
                } else {
                    store.branding(relative)?.let { json ->
                        WebResourceResponse("application/json", "utf-8",
                            ByteArrayInputStream(json.toByteArray()))
                    } ?: notFound("application/json")
                }
            }
            .build()

        web.settings.apply {
            // JavaScript is needed for the back handler and the version stamp. File and content
            // access are off, so every page resource goes through the asset loader.
            javaScriptEnabled = true
            @Suppress("DEPRECATION")
            domStorageEnabled = true
            allowFileAccess = false
            allowContentAccess = false
            // media may start without a tap
            mediaPlaybackRequiresUserGesture = false
            // the system text size must not enlarge the slides
            textZoom = 100
        }
        web.overScrollMode = View.OVER_SCROLL_NEVER
        web.isVerticalScrollBarEnabled = false

        web.webViewClient = object : WebViewClient() {
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest) =
                assets.shouldInterceptRequest(request.url)

            /**
             * The sign-out button is web content drawn over the slide, so its tap arrives
             * here as a navigation to [SIGN_OUT_PATH].
             */
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                // This check runs before the host rule below, so the in-page sign-out link is
                // handled natively and never navigates.
                if (request.url.host == ASSET_DOMAIN && request.url.path == SIGN_OUT_PATH) {
                    confirmSignOut()
                    return true
                }
                // Anything resolving outside the asset domain is not loaded.
                return request.url.host != ASSET_DOMAIN
            }

            /**
             * Stamps the installed deck version into the credits line.
             */
            override fun onPageFinished(view: WebView, url: String) {
                // The installed version is read each time a page finishes. With nothing installed
                // (zero or less), the page is left unstamped.
                val version = store.installedVersion(session.app)
                if (version > 0) view.evaluateJavascript(versionStampJs(version), null)
            }
        }
    }

    private fun serveLogo(slug: String): WebResourceResponse {
        val (bytes, type) = store.logo(slug) ?: return notFound("image/png")
        return WebResourceResponse(type, null, 200, "OK", mapOf(), ByteArrayInputStream(bytes))
    }

    private fun notFound(type: String) =
        WebResourceResponse(type, "utf-8", 404, "Not Found", mapOf(), null)

    private fun serveDeck(): WebResourceResponse? {
        val stream = store.open(session.app) ?: return null
        return WebResourceResponse("text/html", "utf-8", stream)
    }

    /**
     * One screen, decided by the lock state and the installed deck.
     */
    private fun refresh() {
        // Order matters: with no lock, an installed deck is shown before any fetch or failure
        // state is considered, so a background download never hides the current deck.
        val lock = session.lockReason()
        when {
            lock == null && store.has(session.app) -> showDeck()
            lock == null && fetching -> showBusy(
                getString(R.string.gate_downloading),
                getString(R.string.gate_downloading_body)
            )
            lock == null && lastFetch == Fetch.NOTHING_PUBLISHED ->
                showWaiting(R.string.gate_no_deck_title, R.string.gate_no_deck)
            lock == null -> showWaiting(R.string.gate_deck_failed_title, R.string.gate_deck_failed)
            lock == Session.REASON_NOT_ACTIVATED -> {
                // While a code sent within CODE_LIFETIME_MS awaits entry, the screen is left
                // alone, so a resume from the mail or SMS app does not reset it to the ID step.
                if (!codeStillPending()) showActivation()
            }
            else -> showLocked(lock)
        }
    }

    /**
     * Whether a code was sent recently enough that its entry screen must be kept.
     */
    private fun codeStillPending(): Boolean =
        step == Step.CODE && System.currentTimeMillis() - pendingSince < CODE_LIFETIME_MS

    private fun showDeck() {
        gate.visibility = View.GONE
        // Once loaded, later calls only hide the gate, so resumes and syncs do not restart the
        // slides. Only a lock or a sign-out clears deckLoaded and forces a fresh load.
        if (deckLoaded) return
        deckLoaded = true
        // Vendors with a slug load /preso/<slug>; the handler serves the same installed deck for
        // either prefix.
        val path = when (session.app) {
            "vendor" -> session.slug?.let { "/preso/$it" } ?: "/deck/index.html"
            else -> "/deck/index.html"
        }
        web.loadUrl("https://$ASSET_DOMAIN$path")
    }

    private fun showGate() {
        gate.visibility = View.VISIBLE
        gateError.visibility = View.GONE
        gateSignOut.visibility = View.GONE
    }

    private fun offerSignOut(label: Int) {
        gateSignOut.setText(label)
        gateSignOut.visibility = View.VISIBLE
    }

    private fun showActivation() {
        step = Step.ID
        showGate()
        gateTitle.setText(R.string.gate_activate_title)
        gateBody.setText(R.string.gate_activate_body)
        field.visibility = View.VISIBLE
        field.setText("")
        field.setHint(R.string.gate_id_hint)
        // plain text with an email-style keyboard and no suggestions
        field.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS or
                InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        action.visibility = View.VISIBLE
        action.setText(R.string.gate_send_code)
        gateFoot.text = ""
    }

    private fun showCodeEntry(sentTo: String?, bySms: Boolean) {
        step = Step.CODE
        showGate()
        gateTitle.setText(if (bySms) R.string.gate_code_title_sms else R.string.gate_code_title)
        gateBody.text = if (sentTo != null) {
            getString(if (bySms) R.string.gate_code_sent_sms else R.string.gate_code_sent_email, sentTo)
        } else {
            getString(R.string.gate_activate_body)
        }
        field.setText("")
        field.setHint(R.string.gate_code_hint)
        field.inputType = InputType.TYPE_CLASS_NUMBER
        action.setText(R.string.gate_verify)
        // On this screen the link returns to the ID step instead of signing out.
        offerSignOut(R.string.gate_different_id)
    }

    private fun showBusy(title: String, body: String) {
        step = Step.BUSY
        showGate()
        gateTitle.text = title
        gateBody.text = body
        field.visibility = View.GONE
        action.visibility = View.GONE
        gateFoot.text = ""
    }

    /** Activated, but nothing to show — and no lock. */
    private fun showWaiting(title: Int, body: Int) {
        step = Step.RETRY
        showGate()
        gateTitle.setText(title)
        gateBody.setText(body)
        field.visibility = View.GONE
        action.visibility = View.VISIBLE
        action.setText(R.string.gate_retry)
        gateFoot.text = session.assignedTo ?: ""
        offerSignOut(R.string.gate_sign_out)
    }

    private fun showLocked(reason: String) {
        step = Step.LOCKED
        showGate()
        // The page is blanked so the deck is not left behind the gate. Clearing deckLoaded makes
        // the next unlock load the deck afresh.
        deckLoaded = false
        web.loadUrl("about:blank")
        gateTitle.setText(R.string.gate_locked_title)
        gateBody.setText(
            when (reason) {
                "unknown_device" -> R.string.gate_unknown_device
                "org_inactive" -> R.string.gate_org_inactive
                "user_inactive" -> R.string.gate_user_inactive
                "revoked" -> R.string.gate_revoked
                else -> R.string.gate_stale
            }
        )
        field.visibility = View.GONE
        action.visibility = View.VISIBLE
        action.setText(
            if (reason == "revoked" || reason == "unknown_device") R.string.gate_reactivate
            else R.string.gate_retry
        )
        gateFoot.text = session.assignedTo ?: ""
        // Revoked and unknown-device already end in re-activation through the main button.
        if (reason != "revoked" && reason != "unknown_device") offerSignOut(R.string.gate_sign_out)
    }

    /** From code entry this returns to the id step; otherwise it asks to sign out. */
    private fun onSignOut() {
        if (step == Step.CODE) showActivation() else confirmSignOut()
    }

    internal fun confirmSignOut() {
        AlertDialog.Builder(this)
            .setTitle(R.string.gate_sign_out_title)
            .setMessage(R.string.gate_sign_out_body)
            .setNegativeButton(R.string.gate_cancel, null)
            .setPositiveButton(R.string.gate_sign_out_confirm) { _, _ ->
                session.clear()
                // As with a lock, the page is blanked, and the next activation loads the deck
                // afresh.
                deckLoaded = false
                web.loadUrl("about:blank")
                showActivation()
            }
            .show()
    }

    private fun showError(message: String) {
        gateError.text = message
        gateError.visibility = View.VISIBLE
    }

    private fun onAction() {
        gateError.visibility = View.GONE
        when (step) {
            Step.ID -> sendCode(field.text.toString().trim())
            Step.CODE -> verifyCode(field.text.toString().trim())
            // The choice follows the reason the server reported, not the local lock state.
            Step.LOCKED -> when (session.serverLockReason) {
                // The binding is gone at the server; start the activation over.
                "revoked", "unknown_device" -> {
                    session.clear()
                    showActivation()
                }
                else -> {
                    // Retrying from a lock re-syncs. Refresh runs even when the sync finds no
                    // network, so this busy screen is always replaced.
                    showBusy(getString(R.string.gate_downloading), "")
                    syncNow(thenRefresh = true)
                }
            }
            Step.RETRY -> {
                showBusy(getString(R.string.gate_downloading), getString(R.string.gate_downloading_body))
                syncNow(thenRefresh = true)
            }
            Step.BUSY -> Unit
        }
    }

    // --- Activation. ---------------------------------------------------------------------

    private var pendingSince = 0L

    private fun sendCode(id: String) {
        // An empty ID sends nothing and shows the hint as the error.
        if (id.isEmpty()) return showError(getString(R.string.gate_id_hint))
        // The button stays disabled until the request returns, whatever the result, so a second
        // tap cannot start another request.
        action.isEnabled = false
        lifecycleScope.launch {
            when (val started = api.activateStart(id)) {
                is Api.StartResult.Sent -> {
                    pendingId = id
                    pendingSince = System.currentTimeMillis()
                    showCodeEntry(started.sentTo, started.bySms)
                }
                is Api.StartResult.Refused -> showError(started.message)
                is Api.StartResult.Offline -> {
                    // The step stays at ID, so pressing the button again retries the same send.
                    gateTitle.setText(R.string.gate_offline_title)
                    showError(getString(R.string.gate_offline_body))
                }
            }
            action.isEnabled = true
        }
    }

    private fun verifyCode(code: String) {
        // Exactly six characters are required. showCodeEntry sets a number keyboard, but digits
        // are not checked here.
        if (code.length != 6) return showError(getString(R.string.gate_code_hint))
        action.isEnabled = false
        lifecycleScope.launch {
            when (val result = api.activateComplete(pendingId, code, deviceLabel(), hardwareId())) {
                is Api.CompleteResult.Activated -> {
                    // The token is stored first because downloadDeck reads it from the session.
                    session.store(result.sync, result.token)
                    showBusy(getString(R.string.gate_downloading), getString(R.string.gate_downloading_body))
                    fetchDeck()
                }
                is Api.CompleteResult.Refused -> showError(result.message)
                is Api.CompleteResult.Offline -> showError(getString(R.string.gate_offline_body))
            }
            action.isEnabled = true
        }
    }

    // --- Talking to the server. ----------------------------------------------------------

    /**
     * Checks the current publication for the session's app and installs it when it has
     * changed. The SHA is compared before the download, so an unchanged deck costs one
     * small request.
     */
    internal fun downloadDeck(): Fetch {
        // A missing manifest, whatever the cause, counts as a failed fetch.
        val manifest = api.manifest(session.app, session.token) ?: return Fetch.FAILED

        // A manifest that names another app is never installed under this one.
        if (manifest.app != session.app) return Fetch.FAILED
        // A version of zero or less means the server has nothing published for this app.
        if (manifest.version <= 0) return Fetch.NOTHING_PUBLISHED
        // The SHA comparison ignores case. With no installed SHA the result is null, never true,
        // so the deck is downloaded.
        if (store.installedSha(session.app)?.equals(manifest.sha256, ignoreCase = true) == true) {
            return Fetch.CURRENT
        }

        val (connection, input) = api.download(manifest.url) ?: return Fetch.FAILED
        // The connection is closed even when install throws, and the exception still propagates. A
        // false from install maps to FAILED.
        val installed = try {
            store.install(session.app, manifest.version, manifest.sha256, input)
        } finally {
            connection.disconnect()
        }
        return if (installed) Fetch.INSTALLED else Fetch.FAILED
    }

    /** Downloads the deck and caches the branding, then updates the screen. */
    private fun fetchDeck() {
        // One fetch at a time; the running one refreshes the screen when it ends.
        if (fetching) return
        // This is set before the coroutine starts, so a refresh in between shows the download
        // screen rather than the failure screen.
        fetching = true
        lifecycleScope.launch {
            // Branding and deck run side by side; both finish before the screen changes.
            val fetch = withContext(Dispatchers.IO) {
                coroutineScope {
                    val logo = async { session.slug?.let { cacheBranding(it) } }
                    val deck = async { downloadDeck() }
                    logo.await()
                    // The block's value is the deck result. The branding job only has to finish
                    // first, and its value is discarded.
                    deck.await()
                }
            }
            fetching = false
            lastFetch = fetch
            // Any answer from the server counts as a check, including nothing published. A failed
            // fetch leaves lastCheckAt unchanged, so the next resume past the interval tries
            // again.
            if (fetch != Fetch.FAILED) store.lastCheckAt = System.currentTimeMillis()
            refresh()
        }
    }

    /**
     * Stores this vendor's branding and its logo.
     *
     * The logo is only downloaded when its URL has changed or no copy is stored. When a
     * copy exists, the branding is rewritten to point at it.
     */
    internal fun cacheBranding(slug: String) {
        val json = api.branding(slug) ?: return

        // Unparseable branding is dropped and nothing is stored, so any branding cached earlier
        // stays in place.
        val branding = runCatching { JSONObject(json) }.getOrNull() ?: return
        // optString returns the String "null" for a JSON null.
        val logoUrl = branding.optString("logoUrl").takeIf { it.isNotEmpty() && it != "null" }

        if (logoUrl == null) {
            // Nothing to fetch; the branding is stored as received.
            store.storeBranding(slug, json)
            return
        }

        // A new logo is fetched when its URL differs from the one stored with the copy, or when no
        // copy exists. If that download fails, any earlier copy is still used below.
        if (logoUrl != store.logoSource(slug) || !store.hasLogo(slug)) {
            val whiten = branding.optBoolean("whitenLogoOnDark", false)
            api.logo(logoUrl)?.let { (bytes, contentType) ->
                store.storeLogo(slug, logoUrl, bytes, contentType, whiten)
            }
        }

        // Point the branding at the local copy.
        if (store.hasLogo(slug)) {
            // The page then loads the logo through the local vendors handler, and the whiten flag
            // comes from what was stored alongside that copy.
            branding.put("logoUrl", localLogoPath(slug))
            branding.put("whitenLogoOnDark", store.logoWhiten(slug))
        }

        store.storeBranding(slug, branding.toString())
    }

    /**
     * Asks whether this phone is still entitled, sending its last known position and the
     * installed deck's SHA alongside.
     */
    private fun syncNow(thenRefresh: Boolean = false) {
        // Without a token, nothing is sent and the screen is untouched.
        val token = session.token ?: return
        lifecycleScope.launch {
            val fix = lastKnownFix()
            val hardwareId = hardwareId()
            val installedSha = withContext(Dispatchers.IO) { store.installedSha(session.app) }
            when (val result = api.sync(token, hardwareId, fix, installedSha)) {
                is Api.SyncResult.Ok -> {
                    // Every successful sync also runs fetchDeck. When the deck is unchanged, that
                    // costs one manifest request.
                    session.store(result)
                    fetchDeck()
                }
                is Api.SyncResult.Locked -> {
                    session.lockedByServer(result.reason)
                    refresh()
                }
                is Api.SyncResult.Unknown -> {
                    // The binding is gone server-side.
                    session.lockedByServer("unknown_device")
                    refresh()
                }
                is Api.SyncResult.Offline -> {
                    // The screen only changes when a retry was asked for.
                    if (thenRefresh) refresh()
                }
            }
        }
    }

    // --- Identification. -----------------------------------------------------------------

    private fun deviceLabel(): String =
        "${Build.MANUFACTURER} ${Build.MODEL}".trim()

    /**
     * ANDROID_ID, or null when it is missing, blank, or the known broken value that many
     * devices report.
     */
    private fun hardwareId(): String? {
        val androidId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
        // Null when the value is missing, blank or equal to BROKEN_ANDROID_ID, so the server
        // receives no id rather than one shared by many devices.
        return androidId?.takeIf { it.isNotBlank() && it != BROKEN_ANDROID_ID }
    }

    // --- Location. -----------------------------------------------------------------------

    private fun hasLocationPermission(): Boolean =
        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * The freshest fix any enabled provider already holds; no new fix is requested.
     */
    private fun lastKnownFix(): Api.Fix? {
        if (!hasLocationPermission()) return null
        val manager = getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null
        // Only enabled providers are asked, and the newest fix wins even if another one is more
        // accurate.
        val best = manager.getProviders(true)
            .mapNotNull { provider ->
                try {
                    @Suppress("MissingPermission")
                    manager.getLastKnownLocation(provider)
                } catch (e: SecurityException) {
                    null
                } catch (e: IllegalArgumentException) {
                    null
                }
            }
            .maxByOrNull { it.time }
            ?: return null

        return Api.Fix(
            best.latitude,
            best.longitude,
            if (best.hasAccuracy()) best.accuracy else null,
            best.time,
        )
    }

    /**
     * Asks for location once; a denial is not asked again.
     */
    private fun askForLocationOnce() {
        if (hasLocationPermission() || store.locationAsked) return
        // The flag is recorded before the request, so a dismissed or denied dialog is not shown
        // again while it stays set.
        store.locationAsked = true
        locationPermission.launch(
            arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
        )
    }

    // --- Network. ------------------------------------------------------------------------

    /**
     * Syncs an activated phone as soon as a network with internet is validated.
     */
    private fun watchNetwork() {
        val connectivity = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
                // Capability updates can arrive several times for one network, and each validated
                // update starts a sync.
                if (!capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) return
                // Network callbacks arrive off the main thread. The sync touches views and
                // lifecycleScope, so it is posted to the UI thread.
                runOnUiThread {
                    if (session.activated) syncNow()
                }
            }
        }
        networkCallback = callback
        connectivity.registerNetworkCallback(
            NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(),
            callback
        )
    }

    override fun onResume() {
        super.onResume()
        // Bars swiped in are transient and may come back after leaving the app, so they are hidden
        // again on every resume.
        goImmersive()
        // The lock state may have changed while away. Refresh keeps a pending code screen in
        // place.
        refresh()
        // Activated phones re-check on foreground once CHECK_INTERVAL_MS has passed since the last check.
        if (session.activated &&
            System.currentTimeMillis() - store.lastCheckAt > CHECK_INTERVAL_MS
        ) {
            syncNow()
        }
    }

    override fun onDestroy() {
        networkCallback?.let {
            (getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
                .unregisterNetworkCallback(it)
        }
        super.onDestroy()
    }

    /** Hides the system bars. */
    private fun goImmersive() {
        // insetsController exists from API 30; older versions use the deprecated flags below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.apply {
                hide(WindowInsets.Type.systemBars())
                systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            )
        }
    }

    companion object {
        // The host the deck is served from.
        private const val ASSET_DOMAIN = "appassets.androidplatform.net"

        /**
         * What the back gesture does first: closes an open overlay, steps back from a topic,
         * or goes home from the picker. Returns false when none of these apply.
         */
        private const val BACK_JS = """
      (function () {
        try {
          if (typeof modelOpen === 'function' && modelOpen()) { closeModel(); return true; }
          if (typeof view !== 'undefined' && view === 'topic') { goBack(); return true; }
          if (typeof view !== 'undefined' && view === 'picker') { goHome(); return true; }
        } catch (e) {}
        return false;
      })();
    """

        // Suffix of the vendor logo path: /api/public/vendors/<slug>/logo.
        private const val LOGO_SUFFIX = "/logo"

        // Where the cached logo is served from, on the same route as the server's.
        private fun localLogoPath(slug: String) = "/api/public/vendors/$slug$LOGO_SUFFIX"

        /**
         * How long a sent code keeps its entry screen.
         */
        private val CODE_LIFETIME_MS = TimeUnit.MINUTES.toMillis(10)

        private val CHECK_INTERVAL_MS = TimeUnit.HOURS.toMillis(6)

        // Navigated to by the sign-out control in the page.
        private const val SIGN_OUT_PATH = "/__elevate/sign-out"

        /**
         * Writes the deck and app versions into the page's "ver" element and appends the
         * sign-out control.
         */
        internal fun versionStampJs(version: Int): String =
            "(function(){var e=document.getElementById('ver');if(!e)return;" +
                "e.textContent='v$version (app ${BuildConfig.VERSION_NAME})';$SIGN_OUT_ICON_JS})();"

        /**
         * The sign-out control, appended as the last thing inside the "ver" element. Its own
         * touch and click events do not propagate to the page.
         */
        private const val SIGN_OUT_ICON_JS =
            "var a=document.createElement('a');a.href='https://$ASSET_DOMAIN$SIGN_OUT_PATH';" +
                "a.setAttribute('aria-label','Sign out');" +
                "a.style.cssText='pointer-events:auto;display:inline-block;vertical-align:middle;" +
                "margin:-8px -8px -8px 4px;padding:8px;line-height:0;color:inherit;';" +
                "a.innerHTML='<svg width=\"13\" height=\"13\" viewBox=\"0 0 24 24\" fill=\"none\" " +
                "stroke=\"currentColor\" stroke-width=\"2.4\" stroke-linecap=\"round\" " +
                "stroke-linejoin=\"round\"><path d=\"M9 21H5a2 2 0 0 1-2-2V5a2 2 0 0 1 2-2h4\"/>" +
                "<polyline points=\"16 17 21 12 16 7\"/><line x1=\"21\" y1=\"12\" x2=\"9\" y2=\"12\"/>" +
                "</svg>';" +
                "['touchstart','touchmove','touchend','mousedown','mouseup','click']" +
                ".forEach(function(t){a.addEventListener(t,function(ev){ev.stopPropagation();});});" +
                "e.appendChild(a);"

        // A value many devices report as ANDROID_ID; never used as an id.
        private const val BROKEN_ANDROID_ID = "9774d56d682e549c"
    }
}
