/*
 * Shows the streamer layout as a full-screen activity; its floating action button closes the
 * screen by calling finish() on the activity.
 */
package com.cyratec.cyratec

import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.support.v7.app.AppCompatActivity
import android.view.View

class GartarexStreamer : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gartarex_streamer)

        val fab = findViewById<FloatingActionButton>(R.id.fab)
        fab.setOnClickListener(object: View.OnClickListener{override fun onClick(view: View) {
            finish()
        }})
    }
}
