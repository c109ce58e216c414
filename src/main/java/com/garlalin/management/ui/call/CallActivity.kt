/*
 * Shows a full-screen incoming-order alert that wakes the device, can appear over the lock screen
 * and loops a ring sound while visible. onCreate wakes the screen and prepares the looping player,
 * then onPostCreate reads the order and vendor ids from the launch intent and arms the swipe
 * control. The first completed swipe marks the order accepted, finishes this screen and opens
 * MainActivity, with a vendor order path when both ids are known. If the screen stops without
 * acceptance, FcmMessagingService.allowCall is set to true.
 */
package com.garlalin.management.ui.call

import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import by.kirich1409.viewbindingdelegate.viewBinding
import com.garlalin.management.R
import com.garlalin.management.databinding.ActivityCallBinding
import com.garlalin.management.fcm.FcmMessagingService
import com.garlalin.management.ui.BaseActivity
import com.garlalin.management.ui.main.MainActivity

class CallActivity : BaseActivity() {

    private var mediaPlayer: MediaPlayer? = null

    private val binding: ActivityCallBinding by viewBinding(ActivityCallBinding::bind)

    /**
     * -1 means the extra was absent; the swipe opens the order path only when both ids differ from
     * -1.
     */
    private var orderId = -1
    private var vendorId = -1

    /**
     * Set before finish() in the swipe handler, so the onStop that follows sees it and leaves
     * FcmMessagingService.allowCall alone.
     */
    private var isOrderAccepted = false

    override fun getLayoutId(): Int = R.layout.activity_call

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        wakeScreen()
        mediaPlayer = MediaPlayer.create(this, R.raw.ring).apply {
            isLooping = true
        }
    }

    /**
     * Left empty; setup is split between onCreate and onPostCreate.
     */
    override fun onCreateActivity(savedInstanceState: Bundle?) {}

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        getExtras()
        initListeners()
    }

    private fun getExtras() = with(binding) {
        // With ORDER_ID 42 the title becomes R.string.new_order formatted with "42"; without the
        // extra the title is left unchanged and orderId stays -1.
        intent.getIntExtra(ORDER_ID, -1).run {
            if (this != -1) {
                vTvOrderId.text = getString(R.string.new_order, toString())
            }
            orderId = this
        }

        intent.getIntExtra(VENDOR_ID, -1).run {
            vendorId = this
        }
    }

    private fun initListeners() {
        binding.inclSwipe.vSwipingView.setFinishView(binding.inclSwipe.vFinishView)

        // take(1) handles only the first swipe, so MainActivity cannot be started twice from this
        // screen.
        binding.inclSwipe.vSwipingView.getOnSwipeObservable()
            .take(1)
            .subscribe {
                isOrderAccepted = true
                val intent = if (vendorId != -1 && orderId != -1) {
                    // For vendorId 7 and orderId 42 the path is /vendor/7/orders?order=42.
                    val link = "/vendor/${vendorId}/orders?order=$orderId"

                    MainActivity.getIntent(this, link)
                } else {
                    MainActivity.getIntent(this)
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                finish()
                startActivity(intent)
            }
    }

    private fun wakeScreen() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
            val keyguardManager = getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager
            // Like FLAG_DISMISS_KEYGUARD, only a keyguard that isn't secure is dismissed.
            if (keyguardManager?.isKeyguardSecure == false) {
                keyguardManager.requestDismissKeyguard(this, object : KeyguardManager.KeyguardDismissCallback() {})
            }
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            // Before API 27 the same behaviour comes from window flags, with FLAG_DISMISS_KEYGUARD
            // in place of requestDismissKeyguard.
            this.window.addFlags(
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            )
        }
    }

    override fun onStart() {
        super.onStart()
        // Ringing starts in onStart and pauses in onStop, so it sounds only while the screen is
        // visible.
        mediaPlayer?.start()
    }

    override fun onStop() {
        super.onStop()
        mediaPlayer?.pause()
        if (!isOrderAccepted) {
            FcmMessagingService.allowCall.set(true)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        mediaPlayer?.release()
        mediaPlayer = null
    }

    companion object {
        const val ORDER_ID = "ORDER_ID"
        const val VENDOR_ID = "VENDOR_ID"

        /**
         * Without extras both ids stay -1, so no order title is set and the swipe opens
         * MainActivity without a path.
         */
        fun getIntent(context: Context): Intent {
            return Intent(context, CallActivity::class.java)
        }

        fun getIntent(context: Context, orderId: Int, vendorId: Int): Intent {
            return Intent(context, CallActivity::class.java).apply {
                putExtra(ORDER_ID, orderId)
                putExtra(VENDOR_ID, vendorId)
            }
        }
    }
}
