/*
 * Shows an update prompt that sends the user to the app's store listing or, when launched through
 * getIntent, to a custom link with custom text. The launch extras are read lazily on first use in
 * updateUI, which fills the description and button title with defaults when they are missing or
 * empty and chooses what the button opens. openPlayMarket tries the market scheme first and falls
 * back to the store web page.
 */
package com.garlalin.management.ui.configupdates.updateapp

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Patterns
import androidx.appcompat.app.AppCompatActivity
import by.kirich1409.viewbindingdelegate.viewBinding
import com.garlalin.management.R
import com.garlalin.management.databinding.ActivityUpdateAppBinding
import com.garlalin.management.ui.main.setSafeOnClickListener

class UpdateAppActivity : AppCompatActivity() {

    private val binding: ActivityUpdateAppBinding by viewBinding(ActivityUpdateAppBinding::bind)

    /**
     * False when the activity is started without getIntent, since only getIntent puts
     * IS_CUSTOM_SCREEN; updateUI then leaves both texts as they are and the button opens the
     * store.
     */
    private val isCustomScreen: Boolean? by lazy {
        intent.getBooleanExtra(IS_CUSTOM_SCREEN, false)
    }

    private val description: String? by lazy {
        intent.getStringExtra(DESCRIPTION)
    }

    private val btnName: String? by lazy {
        intent.getStringExtra(BTN_TITLE)
    }

    private val btnLink: String? by lazy {
        intent.getStringExtra(BTN_LINK)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_update_app)

        updateUI()
    }

    private fun updateUI() {
        if (isCustomScreen == true) {
            // An empty string counts as missing, so getIntent(context, "", "", link) shows
            // R.string.update_app_info and R.string.update_app.
            binding.vTvDescription.text = if (description.isNullOrEmpty()) {
                getString(R.string.update_app_info)
            } else {
                description
            }
            binding.vTvUpdateApp.text = if (btnName.isNullOrEmpty()) {
                getString(R.string.update_app)
            } else {
                btnName
            }

            binding.vTvUpdateApp.setSafeOnClickListener {
                // The link opens only if it is non-empty and matches Patterns.WEB_URL; otherwise
                // the store page opens. A link without a scheme opens as http://.
                if (isValidUrl(btnLink)) {
                    // The pattern matches a case-insensitive run of letters followed by :// at the
                    // start, so a link that already has a scheme is used unchanged; btnLink!!
                    // cannot throw because isValidUrl returns false for null.
                    val link = if (Regex("(?i)^[a-z]+://").containsMatchIn(btnLink!!)) btnLink else "http://$btnLink"
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
                } else {
                    openPlayMarket()
                }
            }
        } else {
            binding.vTvUpdateApp.setSafeOnClickListener {
                openPlayMarket()
            }
        }
    }

    /**
     * Null or empty is rejected before the matcher; any other value must match Patterns.WEB_URL in
     * full, since matches() is used rather than find().
     */
    private fun isValidUrl(link: String?): Boolean {
        if (link.isNullOrEmpty()) return false

        return Patterns.WEB_URL.matcher(link).matches()
    }

    private fun openPlayMarket() {
        // ActivityNotFoundException is thrown when no installed app handles the market scheme; the
        // catch then opens the same package's page over https.
        try {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=$packageName")
                )
            )
        } catch (anfe: ActivityNotFoundException) {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
                )
            )
        }
    }

    override fun onBackPressed() {
        // do nothing for prevent user skip this activity
    }

    companion object {

        private const val IS_CUSTOM_SCREEN = "IS_CUSTOM_SCREEN"

        private const val DESCRIPTION = "DESCRIPTION"

        private const val BTN_TITLE = "BTN_TITLE"

        private const val BTN_LINK = "BTN_LINK"

        /**
         * Every argument is stored as given; an empty description or title falls back to defaults
         * in updateUI, and a link that fails isValidUrl makes the button open the store.
         */
        fun getIntent(
            context: Context,
            description: String,
            btnTitle: String,
            btnLink: String,
        ) = Intent(context, UpdateAppActivity::class.java).apply {
            putExtra(DESCRIPTION, description)
            putExtra(BTN_TITLE, btnTitle)
            putExtra(BTN_LINK, btnLink)
            putExtra(IS_CUSTOM_SCREEN, true)
        }
    }
}
