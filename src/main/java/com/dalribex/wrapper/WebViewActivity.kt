package com.dalribex.wrapper

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import com.dalribex.R

class WebViewActivity : AppCompatActivity() {
    val viewCache: MutableMap<Int, View> = mutableMapOf()

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webview)

        // Initialize WebView
        val webView: WebView = findViewById(R.id.webview)

        // Get the URL passed in the intent, empty if none was given
        val url = intent.getStringExtra("url") ?: ""

        // Configure WebView settings
        val webSettings: WebSettings = webView.settings
        // WebView starts with JavaScript off; turning it on here is why onCreate suppresses the
        // SetJavaScriptEnabled lint check.
        webSettings.javaScriptEnabled = true

        // Load URL into WebView
        webView.webViewClient = WebViewClient()
        // The plain WebViewClient set above keeps link navigation inside this WebView instead of
        // handing it to a browser app.
        webView.loadUrl(url)
    }
}
