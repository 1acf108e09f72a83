/*
 * Shared test helpers that reach the app through the instrumentation and run code on the main
 * thread. They also poll for asynchronous results such as started activities, toasts and dialogs.
 */
package com.renrevia.cloudsynergy

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.platform.app.InstrumentationRegistry
import com.renrevia.cloudsynergy.work_box.okhttp
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

val instr get() = InstrumentationRegistry.getInstrumentation()
val app get() = instr.targetContext.applicationContext as Application
val prefs: SharedPreferences get() = app.getSharedPreferences("com.renrevia.cloudsynergy", Context.MODE_PRIVATE)

//Starts the MAIN/LAUNCHER activity from the manifest, as a phone's launcher does.
fun launch(): Activity = instr.startActivitySync(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)

/**
 * Blocks the test thread until block has run on the main thread, then returns its result.
 */
fun <T> onMain(block: () -> T): T {
    var result: Any? = null
    instr.runOnMainSync { result = block() }
    @Suppress("UNCHECKED_CAST")
    return result as T
}

fun waitFor(what: String, check: () -> Boolean) {
    val end = System.currentTimeMillis() + 15000
    // Checks on the main thread every 50 ms and fails after 15 seconds.
    while (!onMain(check)) {
        if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
        Thread.sleep(50)
    }
}

//The next activity the app asked to start, waited for.
fun nextStarted(): Intent {
    var intent: Intent? = null
    // nextStartedActivity takes the intent off the queue, so each call returns a different start.
    waitFor("an activity to start") { intent = shadowOf(app).nextStartedActivity; intent != null }
    return intent!!
}

fun waitForToast(text: String) = waitFor("toast $text") { ShadowToast.getTextOfLatestToast() == text }

fun proxyTo(port: Int) {
    System.setProperty("http.proxyHost", "127.0.0.1")
    System.setProperty("http.proxyPort", port.toString())
    // All plain-HTTP requests now go to the local port, whatever their host. Pooled connections
    // are dropped so none keeps the old route.
    okhttp.connectionPool.evictAll()
}

fun texts(view: View): List<String> = when (view) {
    is TextView -> listOf(view.text.ifEmpty { view.hint ?: "" }.toString())
    is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> listOf()
}
