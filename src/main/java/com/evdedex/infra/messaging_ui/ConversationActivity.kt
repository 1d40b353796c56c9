package com.evdedex.infra.messaging_ui

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.sdk.ConfigSource
import app.ui.ConversationScreen
import auth.AuthParams
import messaging.ServiceHolder

/** The conversation screen: it connects the brand given in its extras while it is shown. */
class ConversationActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ConversationScreen.isActive = true
        val brandId = intent.getStringExtra("brand_id") ?: return
        @Suppress("DEPRECATION")
        val authParams = intent.getParcelableExtra<AuthParams>("auth_key")
        @Suppress("DEPRECATION")
        val view = intent.getSerializableExtra("view_params") as ConfigSource?
        ServiceHolder.getInstance().service.connect(brandId, authParams, view)
    }

    override fun onResume() {
        super.onResume()
        ConversationScreen.isPaused = false
        ConversationScreen.isResumeRequested = false
    }

    override fun onPause() {
        super.onPause()
        ConversationScreen.isPaused = true
    }

    override fun onDestroy() {
        ConversationScreen.isActive = false
        super.onDestroy()
    }
}
