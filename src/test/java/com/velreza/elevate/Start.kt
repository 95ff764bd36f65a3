package com.velreza.elevate

import android.os.Looper.getMainLooper
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start: the Android host's part, played by Robolectric. Launches MainActivity against the
 * server named by -Delevate.server and prints what the gate shows; then each line typed in the
 * terminal goes into the gate's field and taps its button. Not part of the test run.
 */
@RunWith(RobolectricTestRunner::class)
class Start {

    @Test
    fun run() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        show(activity)
        val input = System.`in`.bufferedReader()
        while (true) {
            val line = input.readLine() ?: break
            activity.findViewById<EditText>(R.id.field).setText(line.trim())
            activity.findViewById<View>(R.id.gate_action).performClick()
            show(activity)
        }
    }

    private fun show(activity: MainActivity) {
        repeat(100) {
            shadowOf(getMainLooper()).idle()
            Thread.sleep(20)
        }
        if (activity.findViewById<View>(R.id.gate).visibility != View.VISIBLE) {
            println("[deck] ${shadowOf(activity.findViewById<WebView>(R.id.web)).lastLoadedUrl}")
            return
        }
        for (id in listOf(R.id.gate_title, R.id.gate_body, R.id.gate_error, R.id.field, R.id.gate_action,
            R.id.gate_signout, R.id.gate_foot)) {
            val view = activity.findViewById<TextView>(id)
            val text = if (view is EditText) "(${view.hint})" else view.text
            if (view.visibility == View.VISIBLE && text.isNotEmpty()) println("[${activity.resources.getResourceEntryName(id)}] $text")
        }
    }
}
