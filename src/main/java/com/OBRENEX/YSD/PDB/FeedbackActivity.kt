/*
 * Shows the feedback layout under a custom header with the action bar hidden, and the header's
 * back button, when the layout has one, closes the screen.
 */
package com.OBRENEX.YSD.PDB

import android.os.Bundle
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity

class FeedbackActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feedback)

        // 隐藏ActionBar，使用自定义头部
        supportActionBar?.hide()

        findViewById<ImageView>(R.id.btnBack)?.setOnClickListener { finish() }
    }
}
