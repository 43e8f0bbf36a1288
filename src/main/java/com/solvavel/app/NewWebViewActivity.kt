/*
 * Inflates its layout and then finishes at once, so it closes without staying on screen.
 */
package com.solvavel.app

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

class NewWebViewActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_web_view)
        finish()
    }
}
