/*
 * Full-screen page that shows a bundled HTML policy from the app assets in a WebView and closes
 * through a back icon. The WebView background is transparent, so the layout behind it shows
 * through, and JavaScript is enabled for the page.
 */
package com.zaldetia.screenon.always.on.ui.activities

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.webkit.WebView
import android.widget.ImageView
import com.zaldetia.screenon.always.on.R

class PolicyActivity : AppCompatActivity() {
    private lateinit var im_back: ImageView
    private lateinit var mContext : Context
    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mContext = this

        // With the action bar hidden, the layout's own back icon is the on-screen way out.
        supportActionBar!!.hide()
        setContentView(R.layout.activity_policy)

        val wv_policy = findViewById<WebView>(R.id.wv_policy)
        wv_policy.setBackgroundColor(Color.TRANSPARENT)
        wv_policy.settings.javaScriptEnabled = true
        wv_policy.loadUrl("file:///android_asset/policy.html")

        im_back = findViewById(R.id.im_back)
        // Takes the same path as the system back key, which finishes the activity by default.
        im_back.setOnClickListener { onBackPressed() }
    }
}
