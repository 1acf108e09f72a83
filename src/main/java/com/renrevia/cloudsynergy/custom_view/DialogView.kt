/*
 * A full-screen overlay with a spinner and a message: start lays it over the activity's content
 * and shows it, stop hides it, and the same view is reused across calls.
 */
package com.renrevia.cloudsynergy.custom_view

import android.app.Activity
import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

/**
 * Loading indicator laid over the whole activity that it is built with.
 */
class DialogView(private val activity: Activity) : LinearLayout(activity) {
    private val text = TextView(activity)

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        // Being clickable, the overlay takes the taps, so views underneath can't be used while it
        // shows.
        isClickable = true
        setBackgroundColor(0x88000000.toInt())
        text.setTextColor(Color.WHITE)
        addView(ProgressBar(activity))
        addView(text)
    }

    fun start(str: String) {
        text.text = str
        // The overlay is added only on the first start, because adding a view that already has a
        // parent throws. Later calls only set the text and show it again.
        if (parent == null) {
            activity.addContentView(this, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }
        visibility = VISIBLE
    }

    //可在任意线程调用
    fun stop() {
        activity.runOnUiThread { visibility = GONE }
    }
}
