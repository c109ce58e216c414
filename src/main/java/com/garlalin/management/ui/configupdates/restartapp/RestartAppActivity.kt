/*
 * Shows a screen whose only action is a button that calls doRestart with this activity, while back
 * presses are swallowed so back cannot dismiss it.
 */
package com.garlalin.management.ui.configupdates.restartapp

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import by.kirich1409.viewbindingdelegate.viewBinding
import com.garlalin.management.R
import com.garlalin.management.databinding.ActivityRestartAppBinding
import com.garlalin.management.ui.main.setSafeOnClickListener
import com.garlalin.management.utils.doRestart

class RestartAppActivity : AppCompatActivity() {

    /**
     * The delegate binds to the view set by setContentView in onCreate, so binding must not be
     * read before that call.
     */
    private val binding: ActivityRestartAppBinding by viewBinding(ActivityRestartAppBinding::bind)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_restart_app)

        binding.vTvRestartApp.setSafeOnClickListener {
            restartApp()
        }
    }

    private fun restartApp() {
        doRestart(this)
    }

    override fun onBackPressed() {
        // Back navigation is disabled on this screen
    }
}
