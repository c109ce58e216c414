/*
 * Hosts a vendor web panel in a WebView and connects page events to native actions such as
 * dialing, logging out and printing receipts. onCreate stores a default base URL when none is
 * saved, wakes the screen, then either shows the server pick-up screen or loads the WebView at
 * once. The pick-up path ends in onServerPickUp, which saves the URL to preferences and calls
 * initWebView. targetUrl, vendorId and the saved base URL are shared by many methods:
 * isBaseServerUrl checks intercepted navigations against the saved base, and vendorId, read from
 * visited URLs, decides what logout does. Print requests arrive from the page as JSON and are
 * turned into a Receipt with texts in the order's own locale, while a main-thread Handler reloads
 * the page after a day without restarts and a network receiver toggles an offline splash.
 */
package com.garlalin.management.ui.main

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.util.Patterns
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toBitmap

import by.kirich1409.viewbindingdelegate.viewBinding

import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import com.garlalin.management.NetworkChangeReceiver
import com.garlalin.management.OnInternetStatusChanged
import com.garlalin.management.R
import com.garlalin.management.databinding.ActivityMainBinding
import com.garlalin.management.databinding.DialogAskOverlayPermissionBinding
import com.garlalin.management.databinding.DialogWithOneButtonTwoFieldsBinding
import com.garlalin.management.databinding.DialogWithTwoButtonsAndFieldBinding
import com.garlalin.management.databinding.DialogWithTwoButtonsBinding
import com.garlalin.management.ext.clipAllCorners
import com.garlalin.management.ext.dpToPx
import com.garlalin.management.fcm.FcmMessagingService
import com.garlalin.management.models.OrderModel
import com.garlalin.management.models.OrderProduct
import com.garlalin.management.ui.BaseActivity
import com.garlalin.management.utils.getLocalizedResources
import com.garlalin.management.utils.parseToDateTimeToStringWithDateAndTime
import com.garlalin.management.utils.OnPermissionsListener
import com.garlalin.management.utils.getBaseUrl
import com.garlalin.management.utils.getPartnerCode
import com.garlalin.management.utils.setBaseUrl
import com.garlalin.management.utils.setPartnerCode
import com.alvovo.Additional
import com.alvovo.OrderItem
import com.alvovo.Receipt
import com.alvovo.SunmiPrintHelper

import java.math.BigDecimal
import java.util.Locale

import kotlin.math.roundToInt

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

class MainActivity : BaseActivity() {

    companion object {
        /**
         * Delay of the periodic page reload: 86,400,000 ms is 24 hours. updateReloadTimer restarts
         * the countdown on every in-app navigation and reload, so it fires only after a full day
         * without one.
         */
        const val RELOAD_TIMER_MILLISECONDS = 86_400_000L
        /**
         * Intent extra key for a path, not a full address. initWebView appends it to the server
         * base and uses the result only if it stays on the saved base URL's host and scheme.
         */
        private const val ADDITIONAL_URL = "URL"

        // Server mode and flavour this build was made for
        private const val SERVER_MODE = "single"
        private const val APP_FLAVOR = "whitelabel"

        /**
         * Plain launch; the new instance opens the saved server's auth page, or the pick-up screen
         * when no base URL is saved.
         */
        fun getIntent(context: Context) = Intent(context, MainActivity::class.java)

        /**
         * The url is appended to targetUrl after "/auth" is removed, so it should be a path such
         * as "/vendor/5/orders", not an absolute address.
         */
        fun getIntent(context: Context, url: String) =
            Intent(context, MainActivity::class.java).putExtra(ADDITIONAL_URL, url)
    }

    override fun getLayoutId(): Int = R.layout.activity_main

    internal val binding: ActivityMainBinding by viewBinding(ActivityMainBinding::bind)

    private val SAVED_URL = "SAVED_URL"

    private lateinit var networkChangeReceiver: NetworkChangeReceiver
    /**
     * Address loaded by initWebView. checkIfNeedToShowServerPickUpScreen or saveUrl always sets it
     * to base + "/auth" before any load, and ADDITIONAL_URL may replace that suffix. It is empty
     * only before either runs.
     */
    private var targetUrl = ""
    /**
     * Holds the overlay-permission dialog so that the resultLauncher callback can close it when
     * the user returns from system settings.
     */
    private var alertDialog: AlertDialog? = null

    /**
     * Created at the end of onCreate. Both tryToPrintBill and the call handler use safe calls, so
     * a null printer means nothing is printed and the dialer is allowed.
     */
    private var printer: SunmiPrintHelper? = null

    /**
     * Deployment name mapped to its vendor URL. The IO coroutine in showServerPickUpScreen
     * replaces the whole map, and it is empty when the fetch or the parse fails.
     */
    var servers: HashMap<String, String> = HashMap()

    /**
     * Path segment found after "/vendor/" in a visited URL. It is null before login, after logout
     * and after clearUrl, and that null switches both the change-server dialog text and the branch
     * taken by doLogout.
     */
    private var vendorId: String? = null

    /**
     * The grant result is not used here; nothing reacts to the callback.
     */
    private val requestPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) {
        }

    private val resultLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        // Runs for any result, including the user backing out of settings, so the dialog closes
        // even if overlay access is still missing, and it is not shown again until checkPermission
        // runs next.
        alertDialog?.let {
            it.dismiss()
            alertDialog = null
        }
    }

    /**
     * Left empty; all setup happens in onCreate, where the ordering around super.onCreate matters.
     */
    override fun onCreateActivity(savedInstanceState: Bundle?) {
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        // Seeds the base URL before anything reads it, so in single mode
        // checkIfNeedToShowServerPickUpScreen finds a saved URL on first launch and goes straight
        // to the WebView.
        if (getBaseUrl(getPreferences()).isEmpty() && SERVER_MODE == "single") {
            setBaseUrl(getPreferences(), "https://vendor.sample-partner.example")
        }
        // Theme and the lock-screen window setup are applied before super.onCreate, because
        // setTheme has to run before any view is created to take effect.
        setTheme(R.style.Theme_OndoManagement)
        wakeScreen()
        super.onCreate(savedInstanceState)

        initDisplayText()
        // The pick-up screen appears only when no base URL is saved; otherwise the check has
        // already set targetUrl to the saved base + "/auth", which initWebView then loads.
        if (checkIfNeedToShowServerPickUpScreen()) {
            showServerPickUpScreen()
        } else {
            initWebView()
        }

        // Registered on every onCreate and unregistered in onDestroy; those two calls have to stay
        // paired.
        createReceiverAndSubscribeForNetChanges()

        // Notification permission comes first on Android 13 and above, and the overlay check
        // follows.
        checkPermissions()

        // The printer helper is set up last, after the first page load has already started.
        printer = SunmiPrintHelper()
        printer?.startPrinter(this)
    }

    /**
     * On Android 13 and above, the notification permission is requested first, and each listener
     * outcome (granted, denied, never ask again) continues to the overlay check. Older versions go
     * to that check directly.
     */
    private fun checkPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermissions(
                *arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                listener = object : OnPermissionsListener {
                    override fun onGranted() {
                        checkPermission()
                    }

                    override fun onDenied(permissions: List<String>) {
                        checkPermission()
                    }

                    override fun onNeverAskAgain(permissions: List<String>) {
                        checkPermission()
                    }
                }
            )
        } else {
            checkPermission()
        }
    }

    /**
     * Makes two separate checks. Without overlay access, a dialog offers the system overlay
     * settings screen. Then, only below Android 11, SYSTEM_ALERT_WINDOW is also requested through
     * the runtime launcher when it is not granted.
     */
    private fun checkPermission() {
        if (!Settings.canDrawOverlays(this)) {
            val dialogBinding =
                DialogAskOverlayPermissionBinding.inflate(this.layoutInflater)
            // Kept in the field rather than a local so the settings result callback can dismiss
            // it.
            alertDialog = AlertDialog.Builder(this)
                .setView(dialogBinding.root)
                .create()

            alertDialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            alertDialog?.show()

            dialogBinding.vBtnOk.setOnClickListener {
                // The "package:" URI opens the overlay setting for this app itself rather than the
                // full list of apps.
                val intent = Intent(
                    android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:$packageName")
                )
                resultLauncher.launch(intent)
            }
        }

        // From Android 11 onward the runtime request is skipped; the settings dialog above is the
        // only route.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return
        }

        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.SYSTEM_ALERT_WINDOW
            )
            != PackageManager.PERMISSION_GRANTED
        ) {
            if (shouldShowRequestPermissionRationale(Manifest.permission.SYSTEM_ALERT_WINDOW)) {
                requestPermissionLauncher.launch(Manifest.permission.SYSTEM_ALERT_WINDOW)
            } else {
                requestPermissionLauncher.launch(Manifest.permission.SYSTEM_ALERT_WINDOW)
            }
        }
    }

    @Suppress("DEPRECATION")
    private fun wakeScreen() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
            val keyguardManager = getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager
            // Like FLAG_DISMISS_KEYGUARD, only a keyguard that isn't secure is dismissed.
            if (keyguardManager?.isKeyguardSecure == false) {
                keyguardManager.requestDismissKeyguard(this, object : KeyguardManager.KeyguardDismissCallback() {})
            }
            // Keeps the display on for as long as this window is visible, on both branches.
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            this.window.addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        or WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                        or WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            )
        }
    }

    private fun initDisplayText() {
        binding.vTvDescription.text =
            getString(R.string.order_app, "SamplePartner")
    }

    /**
     * Acts by SERVER_MODE. "prod" and "demo" fetch a remote config on IO and show a server list
     * once it arrives, while "single" picks the fixed server straight away through onServerPickUp.
     * Certain flavours then also switch the screen to manual partner-name entry. The same method
     * is called again from error handlers after clearUrl, to let the user choose a server anew.
     */
    private fun showServerPickUpScreen() {
        when {
            SERVER_MODE == "prod" -> {
                // The blocking HTTP call runs on IO, and the list UI is updated only after
                // switching back to Main. Any failure leaves servers as an empty map: no network,
                // a null body (the empty string makes JSONObject throw), or bad JSON.
                CoroutineScope(Dispatchers.IO).launch {
                    servers = try {
                        val client = OkHttpClient()
                        val request = Request.Builder()
                            .url("https://static-config.example/environment/config.json")
                            .build()
                        val response = client.newCall(request).execute()
                        val jsonObject = JSONObject(response.body?.string() ?: "")
                        getServersFromJson(
                            jsonObject,
                            "prod"
                        )
                    } catch (e: Exception) {
                        HashMap()
                    }
                    withContext(Dispatchers.Main) {
                        showProdServerList()
                        binding.vRvServers.adapter?.notifyDataSetChanged()
                    }
                }
                // The picker is shown at once, while the list is still loading; the coroutine
                // fills it in later.
                binding.vgPickUpServer.visibility = View.VISIBLE
            }
            SERVER_MODE == "demo" -> {
                CoroutineScope(Dispatchers.IO).launch {
                    servers = try {
                        val client = OkHttpClient()
                        val request = Request.Builder()
                            .url("https://static-config.example/environment/config.json")
                            .build()
                        val response = client.newCall(request).execute()
                        val jsonObject = JSONObject(response.body?.string() ?: "")
                        getServersFromJson(jsonObject, "demo")
                    } catch (e: Exception) {
                        HashMap()
                    }
                    withContext(Dispatchers.Main) {
                        showDemoServerList()
                        binding.vRvServers.adapter?.notifyDataSetChanged()
                    }
                }
                binding.vgPickUpServer.visibility = View.VISIBLE
            }
            SERVER_MODE == "single" -> {
                // Single mode needs no user choice; showMessage false keeps the "server chosen"
                // toast from showing on a setup the user never picked.
                onServerPickUp(
                    "SamplePartner",
                    "https://vendor.sample-partner.example",
                    false
                )
            }
        }

        // These flavours take a typed partner name instead of a list: the list is hidden, the text
        // field is shown, and Apply stays enabled only while the field is not empty.
        if (APP_FLAVOR == "sandbox" ||
            APP_FLAVOR == "multi-server-dev" ||
            APP_FLAVOR == "preprods"
        ) {
            binding.vTvPickServer.visibility = View.GONE
            binding.vRvServers.visibility = View.GONE
            binding.vLnLtEnterName.visibility = View.VISIBLE
            binding.vgPickUpServer.visibility = View.VISIBLE

            binding.vTvOnlyStage.visibility =
                if (APP_FLAVOR == "multi-server-dev") View.VISIBLE else View.GONE

            binding.vTvContactUs.setSafeOnClickListener {
                openSendFeedback()
            }

            binding.vIvInfo.setSafeOnClickListener {
                showInfoDialog()
            }

            binding.vCetPartnerName.addTextChangedListener(object : SimpleTextWatcher() {
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    // Enabled exactly when the field has at least one character; checkUrl does the
                    // real validation.
                    binding.vBtnApply.isEnabled = !s?.toString().isNullOrEmpty()
                }
            })

            binding.vBtnApply.setSafeOnClickListener {
                checkUrl()
            }
        }
    }

    /**
     * Builds a mailto intent with a preset subject and opens it through a chooser.
     */
    private fun openSendFeedback() {
        val emailIntent = Intent(Intent.ACTION_SENDTO)
        emailIntent.putExtra(
            Intent.EXTRA_SUBJECT,
            getString(R.string.request_to_support)
        )

        emailIntent.data = Uri.parse("mailto:support@vendor-support.example")

        emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        // Any failure to start the chooser shows a short toast instead of crashing the activity.
        try {
            startActivity(
                Intent.createChooser(
                    emailIntent,
                    getString(R.string.send_email)
                )
            )
        } catch (t: Throwable) {
            Toast.makeText(
                this,
                R.string.no_email_clients,
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Explains what the partner name is, in a dialog fixed at 260 dp wide and centred; its single
     * button closes it.
     */
    private fun showInfoDialog() {
        val dialogBinding: DialogWithOneButtonTwoFieldsBinding = DialogWithOneButtonTwoFieldsBinding.inflate(
            layoutInflater,
            null,
            false
        )
        dialogBinding.root.clipAllCorners(8.dpToPx())
        dialogBinding.vTvDialogDescription.text = getString(R.string.partner_name_description)
        dialogBinding.vTvDialogTitle.text = getString(R.string.partner_name_info)
        dialogBinding.vBtnDialog.setText(R.string.understand)

        val dialog = androidx.appcompat.app.AlertDialog.Builder(this)
            .setView(dialogBinding.root)
            .show()

        // A transparent window background leaves only the layout's own shape drawn.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.window?.setLayout(260.dpToPx(), WindowManager.LayoutParams.WRAP_CONTENT)
        dialog.window?.setGravity(Gravity.CENTER)

        dialogBinding.vBtnDialog.setOnClickListener {
            dialog.dismiss()
        }
    }

    /**
     * Inserts the lowercased partner name into a flavour-specific address, checks the whole string
     * with Patterns.WEB_URL, and stops with a toast if it fails. Otherwise it saves the lowercased
     * name as the partner code together with that address. Example: "Shop1" becomes "shop1" as a
     * subdomain and passes, while "My Shop" keeps its space after lowercasing, fails the full
     * match and shows the toast.
     */
    private fun checkUrl() {
        if (APP_FLAVOR == "sandbox") {
            val isDemoUrlValid = Patterns.WEB_URL.matcher(
                "https://${binding.vCetPartnerName.text.lowercase(Locale.getDefault())}.playground.orderhub.example/vendor-panel"
            ).matches()
            if (!isDemoUrlValid) {
                Toast.makeText(this, getString(R.string.wrong_partner_name), Toast.LENGTH_LONG).show()
                return
            }
            onServerPickUp(
                binding.vCetPartnerName.text.lowercase(Locale.getDefault()),
                "https://${binding.vCetPartnerName.text.lowercase(Locale.getDefault())}.playground.orderhub.example/vendor-panel"
            )
        }

        if (APP_FLAVOR == "preprods") {
            val isDemoUrlValid = Patterns.WEB_URL.matcher(
                "https://vendor.${binding.vCetPartnerName.text.lowercase(Locale.getDefault())}.orderhub.example"
            ).matches()
            if (!isDemoUrlValid) {
                Toast.makeText(this, getString(R.string.wrong_partner_name), Toast.LENGTH_LONG).show()
                return
            }
            onServerPickUp(
                binding.vCetPartnerName.text.lowercase(Locale.getDefault()),
                "https://vendor.${binding.vCetPartnerName.text.lowercase(Locale.getDefault())}.orderhub.example"
            )
        }

        if (APP_FLAVOR == "multi-server-dev") {
            val isDemoUrlValid = Patterns.WEB_URL.matcher(
                "https://${binding.vCetPartnerName.text.lowercase(Locale.getDefault())}.stage.orderhub-dev.example/vendor-panel"
            ).matches()
            if (!isDemoUrlValid) {
                Toast.makeText(this, getString(R.string.wrong_partner_name), Toast.LENGTH_LONG).show()
                return
            }
            onServerPickUp(
                binding.vCetPartnerName.text.lowercase(Locale.getDefault()),
                "https://${binding.vCetPartnerName.text.lowercase(Locale.getDefault())}.stage.orderhub-dev.example/vendor-panel"
            )
        }
    }

    /**
     * Main-looper Handler used only to schedule reloads; every reschedule and onDestroy clears all
     * its pending messages.
     */
    private var timer = Handler(Looper.getMainLooper())

    /**
     * The order matters: the partner code is stored first, then saveUrl writes the base URL and
     * loads the WebView, and only then does the label read the code back. showMessage only
     * controls the toast.
     */
    internal fun onServerPickUp(partnerName: String, url: String, showMessage: Boolean = true) {
        hideKeyboard()
        setPartnerCode(getPreferences(), partnerName)
        saveUrl(url, showMessage)
        showChangeServerBtnIfNeed()
    }

    /**
     * Acts only in "dev" mode, showing the stored partner code as a label that opens the
     * change-server dialog. It is also reached from the web page's login callback, so the
     * visibility change is posted through runOnUiThread.
     */
    private fun showChangeServerBtnIfNeed() {
        if (SERVER_MODE != "dev") {
            return
        }

        binding.vTvPartnerName.text = getPartnerCode(getPreferences())
        runOnUiThread {
            binding.vTvPartnerName.visibility = View.VISIBLE
        }

        binding.vTvPartnerName.setSafeOnClickListener {
            showAlertChangeServer()
        }
    }

    /**
     * The subtitle depends on vendorId: null uses the not-logged-in text. The right button runs
     * doLogout, which either forgets the server or sends a logged-in user to the vendor menu page.
     */
    private fun showAlertChangeServer() {
        val dialogBinding: DialogWithTwoButtonsBinding =
            DialogWithTwoButtonsBinding.inflate(LayoutInflater.from(this))

        dialogBinding.root.clipAllCorners(8.dpToPx())

        val dialog = androidx.appcompat.app.AlertDialog.Builder(this, R.style.WrapContentDialog)
            .setView(dialogBinding.root)
            .show()
        dialog.window?.setGravity(Gravity.CENTER)

        dialogBinding.vTvTitle.text = getString(R.string.change_server_title)
        dialogBinding.vTvSubtitle.text = if (vendorId == null) {
            getString(R.string.change_server_subtitle)
        } else {
            getString(R.string.change_server_subtitle_logged_in)
        }

        dialogBinding.vBtnDialogLeft.setOnClickListener {
            dialog.dismiss()
        }

        dialogBinding.vBtnDialogRight.setOnClickListener {
            doLogout()
            dialog.dismiss()
        }
    }

    /**
     * Hides the picker, sets targetUrl to url + "/auth", stores url, and loads it. The base URL
     * has to be saved before initWebView, because isBaseServerUrl reads it from preferences.
     */
    private fun saveUrl(url: String, showMessage: Boolean = true) {
        binding.vgPickUpServer.visibility = View.GONE
        targetUrl = "$url/auth"

        // The one-argument call resolves to the overload without defaults further below, which
        // only writes preferences. Kotlin prefers that overload over this one, so this is not
        // recursion.
        saveUrl(url)

        if (showMessage) {
            Toast.makeText(this, "Server\n$targetUrl\nwas chosen", Toast.LENGTH_LONG).show()
        }

        initWebView()
    }

    private fun showEnterPartnerAlert(name: String, showMessage: Boolean = true) {
        val dialogBinding = DialogWithTwoButtonsAndFieldBinding.inflate(LayoutInflater.from(this))

        dialogBinding.root.clipAllCorners(8.dpToPx())

        val dialog = androidx.appcompat.app.AlertDialog.Builder(this, R.style.WrapContentDialog)
            .setView(dialogBinding.root)
            .show()
        dialog.window?.setGravity(Gravity.CENTER)

        dialogBinding.vBtnDialogLeft.setOnClickListener {
            dialog.dismiss()
        }

        dialogBinding.vBtnDialogRight.setOnClickListener {
            if (dialogBinding.vEtEnterPartnerName.text.toString().isEmpty()) {
                return@setOnClickListener
            }
            saveUrl(
                "https://${
                    dialogBinding.vEtEnterPartnerName.text.toString().replace(" ", "")
                }.stage.orderhub-dev.example/vendor-panel",
                showMessage
            )
            dialog.dismiss()
        }
    }

    /**
     * Walks environments, then the given type, then deployments, and maps each deployment key to
     * its "vendorUrl". Example: {"environments":{"prod":{"deployments":{"a":{"vendorUrl":"x"}}}}}
     * with type "prod" gives {a=x}. If any level or any vendorUrl is missing, the exception is
     * caught and the whole result is empty, even when earlier entries had parsed.
     */
    private fun getServersFromJson(
        jsonObject: JSONObject,
        type: String
    ): HashMap<String, String> {
        return try {
            val resultMap = HashMap<String, String>()
            val jsonDevs = jsonObject
                .getJSONObject("environments")
                .getJSONObject(type)
                .getJSONObject("deployments")
            val keys = jsonDevs.keys()

            while (keys.hasNext()) {
                val key = keys.next()
                val url = jsonDevs.getJSONObject(key).getString("vendorUrl")
                resultMap[key] = url
            }
            resultMap
        } catch (ex: Exception) {
            HashMap()
        }
    }

    /**
     * Listens for the connectivity broadcast; the receiver exposes the changes as an observable,
     * which subscribeForInternetEvents consumes.
     */
    private fun createReceiverAndSubscribeForNetChanges() {
        networkChangeReceiver = NetworkChangeReceiver()
        val filter = IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
        registerReceiver(networkChangeReceiver, filter)

        subscribeForInternetEvents()
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun initWebView() {
        // Refreshes the partner label before loading, since this also runs on a restart with a
        // saved server.
        showChangeServerBtnIfNeed()

        val additionalUrl = intent.getStringExtra(ADDITIONAL_URL)

        // Removes every "/auth" (case-insensitive) and appends the extra path. Example: targetUrl
        // "<base>/auth" with extra "/orders/5" gives "<base>/orders/5". The result is kept only if
        // it matches the saved base's host and scheme; otherwise the auth page loads.
        if (additionalUrl != null) {
            val combinedUrl = targetUrl.replace("/auth", "", true) + additionalUrl
            if (isBaseServerUrl(combinedUrl)) {
                targetUrl = combinedUrl
            }
        }

        binding.vWebView.webViewClient = object : WebViewClient() {
            // Links to another host or scheme go to an outside app through ACTION_VIEW, and the
            // log line covers the case where none can handle them; returning true keeps them out
            // of the WebView. Same-server links are loaded by hand, restart the reload timer and
            // are scanned for a vendor ID.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                if (!isBaseServerUrl(url)) {
                    try {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                    } catch (t: Throwable) {
                        Log.d("02//////////////URL//////////////", "no activity for $url")
                    }
                    return true
                }
                view.loadUrl(url)
                updateReloadTimer()
                Log.d("02//////////////URL//////////////", url)
                checkUrlToContainVendorId(url)
                return true
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                // The progress bar is looked up on each page event and shown from page start until
                // onPageFinished hides it.
                findViewById<ProgressBar>(R.id.vProgressBar)?.visibility = View.VISIBLE
            }

            override fun onPageFinished(view: WebView, url: String) {
                findViewById<ProgressBar>(R.id.vProgressBar)?.visibility = View.GONE
                super.onPageFinished(view, url)
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                super.onReceivedError(view, request, error)
                Log.d("03/////////////////////", "onReceivedError")
            }

            override fun onReceivedHttpError(
                view: WebView?,
                request: WebResourceRequest?,
                errorResponse: WebResourceResponse?
            ) {
                super.onReceivedHttpError(view, request, errorResponse)
                Log.d("1/////////////////////", "onReceivedHttpError")
            }

            // Runs for each URL the WebView records in history, so the vendor ID is also read from
            // loads that never pass through shouldOverrideUrlLoading, such as the first loadUrl.
            override fun doUpdateVisitedHistory(
                view: WebView?,
                url: String?,
                isReload: Boolean
            ) {
                Log.d("2//////////////URL//////////////", url ?: "")
                checkUrlToContainVendorId(url ?: "")
                super.doUpdateVisitedHistory(view, url, isReload)
            }

            override fun onReceivedSslError(
                view: WebView?,
                handler: SslErrorHandler?,
                error: SslError?
            ) {
                // The super call keeps the default behaviour, which cancels the load. In the
                // sandbox and preprods flavours, a certificate error is then treated as a wrong
                // partner name: the saved server is forgotten and the pick-up screen is shown
                // again.
                super.onReceivedSslError(view, handler, error)
                Log.d("3/////////////////////", "onReceivedSslError")
                if (APP_FLAVOR == "sandbox") {
                    Toast.makeText(
                        this@MainActivity,
                        getString(R.string.wrong_partner_name),
                        Toast.LENGTH_LONG
                    ).show()
                    clearUrl()
                    showServerPickUpScreen()
                }

                if (APP_FLAVOR == "preprods") {
                    Toast.makeText(
                        this@MainActivity,
                        getString(R.string.wrong_partner_name),
                        Toast.LENGTH_LONG
                    ).show()
                    clearUrl()
                    showServerPickUpScreen()
                }
            }
        }
        // The panel is a script-driven page, and the bridge below only works with JavaScript
        // enabled.
        binding.vWebView.settings.javaScriptEnabled = true
        binding.vWebView.settings.saveFormData = true

        // Each listener is a page-to-native callback. Login sends push tokens and refreshes the
        // partner label. Logout clears vendorId before restarting this activity, so later dialogs
        // treat the user as logged out.
        val webAppInterface = WebAppInterface().apply {
            onUserLogInListener = (object : OnActionListener {
                override fun onAction(value: String?) {
                    trySendTokens()
                    showChangeServerBtnIfNeed()
                    Log.d("4/////////ACTION////////////", "onUserLogIn")
                }
            })

            onUserLogOutListener = (object : OnActionListener {
                override fun onAction(value: String?) {
                    Log.d("5/////////ACTION////////////", "onUserLogOut")
                    vendorId = null
                    val intent = Companion.getIntent(this@MainActivity)
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(intent)
                }
            })

            onMakeCallListener = (object : OnActionListener {
                override fun onAction(value: String?) {
                    Log.d("6/////////ACTION////////////", "onMakeCall")
                    // The dialer opens only when no printer service is connected (a phone
                    // without a Sunmi printer), or no printer helper exists.
                    if (printer?.isExist() != true) {
                        startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + value)))
                    }
                }
            })

            onPrintBillListener = (object : OnActionListener {
                override fun onAction(value: String?) {
                    Log.d("7/////////ACTION////////////", "onPrintBill")
                    Log.d("8/////////PRODUCT////////////", value ?: "")
                    tryToPrintBill(value)
                }
            })

            // For the three typed-name flavours, the page reporting an unknown partner leads to a
            // toast, clearUrl, and the pick-up screen again. The view work is posted with
            // runOnUiThread.
            onPartnerContextNotFoundListener = (object : OnActionListener {
                override fun onAction(value: String?) {
                    Log.d("9/////////ACTION////////////", "onPartnerContextNotFound")
                    if (APP_FLAVOR == "sandbox") {
                        Toast.makeText(
                            this@MainActivity,
                            getString(R.string.wrong_partner_name),
                            Toast.LENGTH_LONG
                        ).show()
                        clearUrl()

                        runOnUiThread {
                            showServerPickUpScreen()
                        }
                    }

                    if (APP_FLAVOR == "preprods") {
                        Toast.makeText(
                            this@MainActivity,
                            getString(R.string.wrong_partner_name),
                            Toast.LENGTH_LONG
                        ).show()
                        clearUrl()

                        runOnUiThread {
                            showServerPickUpScreen()
                        }
                    }

                    if (APP_FLAVOR == "multi-server-dev") {
                        Toast.makeText(
                            this@MainActivity,
                            getString(R.string.wrong_partner_name),
                            Toast.LENGTH_LONG
                        ).show()
                        clearUrl()

                        runOnUiThread {
                            showServerPickUpScreen()
                        }
                    }
                }
            })
        }

        // The page calls the bridge under the name "checkIsUserLoggedIn", whatever the calls
        // actually do.
        binding.vWebView.addJavascriptInterface(webAppInterface, "checkIsUserLoggedIn")
        // Third-party cookies are accepted for this WebView, in addition to first-party cookies.
        CookieManager.getInstance().setAcceptThirdPartyCookies(binding.vWebView, true)
        binding.vWebView.loadUrl(targetUrl)

        // Starts the 24-hour reload countdown for the first page, and sends push tokens in case
        // the user is already logged in.
        updateReloadTimer()
        trySendTokens()
    }

    /**
     * A null or empty payload is ignored. Otherwise the JSON becomes a Receipt and is handed to
     * the printer, and with no printer helper nothing happens.
     */
    private fun tryToPrintBill(value: String?) {
        Log.d("0/////////////////", "tryToPrintBill")
        if (value.isNullOrEmpty()) {
            return
        }

        Log.d("01/////////////////", "printReceipt")
        printer?.printReceipt(
            this,
            getReceiptModelFrom(value)
        )
    }

    /**
     * Malformed JSON falls back to an empty OrderModel, so a receipt is still built, with blanks
     * and zero prices. Texts come from Resources for the order's selectedLocale, or "en" when it
     * is missing. Arguments go to Receipt by position, so their order must match its constructor.
     */
    private fun getReceiptModelFrom(value: String): Receipt {
        val gson = Gson()
        val orderModel = kotlin.runCatching {
            gson.fromJson(value, OrderModel::class.java)
        }.getOrElse { OrderModel() }

        val currencyCode = orderModel.locale?.currencyCode.orEmpty()
        val localizedRes = getLocalizedResources(
            this,
            Locale(orderModel.locale?.selectedLocale ?: "en")
        )

        // The header joins name and address with ", "; with both missing it is just ", ". Missing
        // totals are formatted as zero, and null products give an empty item list.
        return Receipt(
            orderModel.vendorName.orEmpty() + ", " + orderModel.vendorAddress.orEmpty(),
            orderModel.orderId?.toString() ?: "",
            orderModel.createdAt?.parseToDateTimeToStringWithDateAndTime().orEmpty(),
            getProductCountText(orderModel, localizedRes),
            getReceiptText(orderModel, localizedRes),
            getCourierInfo(orderModel, localizedRes),
            getCustomerInfo(orderModel, localizedRes),
            orderModel.customerInfo?.comment.orEmpty(),
            orderModel.vendorAvatarPath.orEmpty(),
            getBitmapLogo(),
            localizedRes.getString(
                R.string.price,
                orderModel.totalPrice ?: BigDecimal.ZERO,
                currencyCode
            ),
            orderModel.items?.products?.map { product ->
                OrderItem(
                    product.name.orEmpty(),
                    product.count ?: 0,
                    localizedRes.getString(
                        R.string.price,
                        product.totalPrice ?: BigDecimal.ZERO,
                        currencyCode
                    ),
                    getAdditionalsFromProduct(
                        orderProduct = product,
                        currency = currencyCode,
                        localizedRes = localizedRes
                    ),
                    product.comment.orEmpty()
                )
            }?.toMutableList() ?: mutableListOf(),
            false,
            localizedRes.getString(R.string.cutlery),
            orderModel.items?.cutlery ?: 0,
            orderModel.takeAwayCode,
            getCodeText(orderModel.takeAwayCode, localizedRes),
            getPayInfo(orderModel, localizedRes),
            getPayInfoDescription(orderModel, localizedRes),
            localizedRes.getString(R.string.thanks_text),
            getSupportText(orderModel, localizedRes),
            localizedRes.getString(R.string.total_name)
        )
    }

    /**
     * The logo is 200 px wide and its height keeps the drawable's aspect ratio. Example: intrinsic
     * 100×50 gives 50 / 100 × 200 = 100 px high. The drawable is assumed to exist.
     */
    private fun getBitmapLogo(): Bitmap {
        val d = ContextCompat.getDrawable(
            this,
            R.drawable.ic_splash_white
        )
        return d!!.toBitmap(
            width = 200,
            height = (d.intrinsicHeight.toDouble() / d.intrinsicWidth * 200.0).roundToInt()
        )
    }

    /**
     * Returns "" when there is no order-trouble contact; otherwise the support heading, a line
     * break, and that contact.
     */
    private fun getSupportText(orderModel: OrderModel, localizedRes: Resources): String {
        val contactParams = orderModel.contactParams
        if (contactParams?.orderTrouble.isNullOrEmpty()) {
            return ""
        }

        return with(
            StringBuilder(localizedRes.getString(R.string.support_text))
        ) {
            appendLine()

            append(contactParams.orderTrouble)

            toString()
        }
    }

    /**
     * Any paymentType other than "CASH", including null, is printed as paid online.
     */
    private fun getPayInfo(orderModel: OrderModel, localizedRes: Resources): String {
        return when (orderModel.paymentType) {
            "CASH" -> localizedRes.getString(R.string.cash_payment_title)
            else -> localizedRes.getString(R.string.paid_online)
        }
    }

    /**
     * The most specific case is tested first. Cash with INSTANT_SETTLEMENT on delivery gives the
     * pay text, cash on any other delivery gives the no-pay text, and everything else, such as
     * cash takeaway, gives "".
     */
    private fun getPayInfoDescription(orderModel: OrderModel, localizedRes: Resources): String {
        return when {
            orderModel.paymentType == "CASH" &&
                    orderModel.balanceModel == "INSTANT_SETTLEMENT" &&
                    orderModel.receiptType == "DELIVERY" -> localizedRes.getString(
                R.string.cash_payment_description_pay
            )
            orderModel.paymentType == "CASH" &&
                    orderModel.receiptType == "DELIVERY" -> localizedRes.getString(
                R.string.cash_payment_description_no_pay
            )
            else -> ""
        }
    }

    /**
     * Example: code 42 gives the localized "code" label, a space, then "42"; a null code gives "".
     */
    private fun getCodeText(code: Int?, localizedRes: Resources): String {
        if (code == null) {
            return ""
        }
        return localizedRes.getString(R.string.code) + " " + code.toString()
    }

    /**
     * Plural chosen by hand: more than one product uses the plural string, while 0 and 1 both use
     * the singular one. Example: 3 gives "items", 0 gives "item".
     */
    private fun getProductCountText(orderModel: OrderModel, localizedRes: Resources): String {
        val productSize = orderModel.items?.products?.size ?: 0

        return if (productSize > 1) {
            localizedRes.getString(R.string.items, productSize)
        } else {
            localizedRes.getString(R.string.item, productSize)
        }
    }

    /**
     * Only "DELIVERY" uses the estimated delivery time. Any other receipt type, null included, is
     * printed as takeaway with the cooking end time.
     */
    private fun getReceiptText(orderModel: OrderModel, localizedRes: Resources): String =
        if (orderModel.receiptType == "DELIVERY") {
            localizedRes.getString(R.string.delivery) + ' ' +
                    (orderModel.estimatedOrderDeliveryTime?.parseToDateTimeToStringWithDateAndTime().orEmpty())
        } else {
            localizedRes.getString(R.string.takeaway) + ' ' +
                    (orderModel.estimatedCookingEndAt?.parseToDateTimeToStringWithDateAndTime().orEmpty())
        }

    private fun getCourierInfo(orderModel: OrderModel, localizedRes: Resources): String =
        if (orderModel.courier == null) {
            localizedRes.getString(R.string.looking_for_a_courier)
        } else {
            localizedRes.getString(R.string.courier) + ' ' +
                    orderModel.courier?.name + ' ' +
                    orderModel.courier?.phone
        }

    /**
     * Returns "" without customer info. The short address is added on its own line only for
     * deliveries that have a non-empty one.
     */
    private fun getCustomerInfo(orderModel: OrderModel, localizedRes: Resources): String {
        val customerInfo = orderModel.customerInfo ?: return ""
        var infoString = localizedRes.getString(R.string.customer) + ' ' +
                customerInfo.customerName +
                "\n📞" +
                customerInfo.phone

        if (orderModel.receiptType == "DELIVERY" &&
            !customerInfo.location?.shortAddress.isNullOrEmpty()
        ) {
            infoString += "\n" + (customerInfo.location?.shortAddress ?: "")
        }

        return infoString
    }

    /**
     * Parameters come first, each with count 1 and flag true, then components with their own count
     * (null as 0) and flag false. Null lists add nothing, so a product with neither gives an empty
     * list.
     */
    private fun getAdditionalsFromProduct(
        orderProduct: OrderProduct,
        currency: String,
        localizedRes: Resources
    ): MutableList<Additional> {
        val additionals = mutableListOf<Additional>()

        val parameters = orderProduct.parameters?.map { parameter ->
            Additional(
                parameter.name ?: "",
                1,
                localizedRes.getString(
                    R.string.price,
                    parameter.price ?: BigDecimal.ZERO,
                    currency
                ),
                true
            )
        }?.toMutableList()
        val components = orderProduct.components?.map { component ->
            Additional(
                component.name ?: "",
                component.count ?: 0,
                localizedRes.getString(
                    R.string.price,
                    component.price ?: BigDecimal.ZERO,
                    currency
                ),
                false
            )
        }

        parameters?.let {
            additionals.addAll(it)
        }
        components?.let {
            additionals.addAll(it)
        }

        return additionals
    }

    /**
     * Takes the text after the first "/vendor/" (8 characters) up to the next '/' or the end.
     * Example: ".../vendor/123/orders" gives "123". A URL without "/vendor/" leaves the previous
     * vendorId in place, and "/vendor//x" yields an empty ID, which does not refresh the label.
     */
    private fun checkUrlToContainVendorId(url: String) {
        if (url.contains("/vendor/")) {
            val firstIndex = url.indexOf("/vendor/") + 8
            val substring = url.substring(firstIndex, url.length)
            val lastIndex = substring.indexOf('/').let { if (it == -1) substring.length else it }
            val id = substring.substring(0, lastIndex)

            vendorId = id
        }
        if (!vendorId.isNullOrEmpty()) {
            showChangeServerBtnIfNeed()
        }
    }

    /**
     * Without a vendor ID, clearUrl forgets the server (except in single mode) and the activity
     * restarts at the pick-up screen. With one, the vendor's orders page is opened in its
     * site-menu view and the reload timer is restarted.
     */
    private fun doLogout() {
        if (vendorId.isNullOrEmpty()) {
            clearUrl()
            val intent = Companion.getIntent(this)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        } else {
            binding.vWebView.loadUrl(getBaseUrl(getPreferences()) + "/vendor/$vendorId/orders?view=site-menu")
            updateReloadTimer()
        }
    }

    /**
     * Only exceptions thrown while starting the token request are caught, and the coroutine then
     * cancels itself. The Firebase result arrives later through its own listener.
     */
    private fun trySendTokens() {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                getTokenFromFirebaseAndSendTokens()
            } catch (e: Exception) {
                this.cancel()
            }
        }
    }

    /**
     * allowCall is false while the activity is in the foreground and is set back to true in
     * onStop. Each resume sends tokens again and reloads the current page.
     */
    override fun onResume() {
        super.onResume()
        FcmMessagingService.allowCall.set(false)
        trySendTokens()
        reloadWebView()
    }

    /**
     * Removes every pending message before posting one, so at most one reload is ever scheduled.
     */
    private fun updateReloadTimer() {
        timer.removeCallbacksAndMessages(null)
        timer.postDelayed({
            reloadWebView()
        }, RELOAD_TIMER_MILLISECONDS)
    }

    /**
     * Reloads only when a page is loaded and its URL has no "auth" anywhere, so a blank WebView
     * and login pages are left alone. Each reload restarts the 24-hour countdown.
     */
    private fun reloadWebView() {
        if (!binding.vWebView.url.isNullOrEmpty() && binding.vWebView.url?.contains("auth") == false) {
            binding.vWebView.reload()
            updateReloadTimer()
        }
    }

    /**
     * Besides answering, this sets targetUrl to the saved base + "/auth" when one exists;
     * initWebView relies on that.
     */
    private fun checkIfNeedToShowServerPickUpScreen(): Boolean {
        val savedUrl = getSavedUrl()

        if (savedUrl.isNotEmpty()) {
            targetUrl = "${savedUrl}/auth"
            return false
        }

        return true
    }

    override fun onStop() {
        super.onStop()
        FcmMessagingService.allowCall.set(true)
    }

    /**
     * Removes pending reloads so none runs after destruction, unregisters the receiver registered
     * in onCreate, and flushes cookies to persistent storage so the session survives.
     */
    override fun onDestroy() {
        super.onDestroy()
        timer.removeCallbacksAndMessages(null)
        unregisterReceiver(networkChangeReceiver)
        CookieManager.getInstance().flush()
    }

    private fun saveUrl(url: String) {
        setBaseUrl(getPreferences(), url)
    }

    /**
     * In single mode the saved base URL and partner code are kept, so only vendorId is reset.
     * Other modes also clear both and hide the partner label on the UI thread.
     */
    private fun clearUrl() {
        if (SERVER_MODE != "single") {
            setBaseUrl(getPreferences(), "")
            setPartnerCode(getPreferences(), "")
            runOnUiThread {
                binding.vTvPartnerName.visibility = View.GONE
            }
        }
        vendorId = null
    }

    private fun getSavedUrl(): String {
        return getBaseUrl(getPreferences())
    }

    /**
     * True only when the saved base has a host and the URL has the same host and scheme, both
     * compared case-insensitively; port and path are ignored. The same host reached over http
     * instead of https gives false, and an empty saved base makes every URL count as external.
     */
    private fun isBaseServerUrl(url: String): Boolean {
        val base = Uri.parse(getBaseUrl(getPreferences()))
        val target = Uri.parse(url)
        val baseHost = base.host
        return !baseHost.isNullOrEmpty() &&
                baseHost.equals(target.host, ignoreCase = true) &&
                base.scheme.equals(target.scheme, ignoreCase = true)
    }

    /**
     * Requests the token asynchronously. On success with a non-null token it is sent on IO through
     * sendFirebaseTokens, and failures are dropped without notice.
     */
    private fun getTokenFromFirebaseAndSendTokens() {
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                val token = task.result

                if (token != null) {
                    CoroutineScope(Dispatchers.IO).launch {
                        sendFirebaseTokens(this@MainActivity, token)
                    }
                }
            }
        }
    }

    /**
     * Dispatches a window event of type 'CustomEvent' whose init object carries the tokens and the
     * platform. The call switches to Main because WebView methods must run on the UI thread, and
     * the script's result is ignored.
     */
    suspend fun sendDeviceAndFirebaseTokens(deviceToken: String, token: String) {
        val fcmProjectId = "YOUR_FCM_PROJECT_ID"
        withContext(Dispatchers.Main) {
            binding.vWebView.evaluateJavascript(
                "(function() { window.dispatchEvent(new CustomEvent('CustomEvent', {'device_token': '$deviceToken', 'fcmProjectId': '$fcmProjectId', 'firebase_id': '$token','platform':'android'})); })();"
            ) { }
        }
    }

    /**
     * CONNECTED hides the offline splash and reloads the page, DISCONNECTED shows the splash, and
     * any other status changes nothing.
     */
    private fun subscribeForInternetEvents() {
        networkChangeReceiver.networkChangeObservable
            .subscribe { connected ->
                if (connected == OnInternetStatusChanged.CONNECTED) {
                    binding.vSplashInternet.visibility = View.GONE
                    binding.vWebView.reload()
                } else if (connected == OnInternetStatusChanged.DISCONNECTED) {
                    binding.vSplashInternet.visibility = View.VISIBLE
                }
            }
    }
}
