/*
 * A single Robolectric run that launches the app through its launcher intent. It prints the texts
 * of the first screen and of any dialog showing on it.
 */
package com.renrevia.cloudsynergy

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

//Starts the app as a phone's launcher does, against the company-server stand-in on port stub.port
//(default 8080), and prints what the first screen shows. Run it as the README says.
@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    @Test
    fun start() {
        proxyTo(Integer.getInteger("stub.port", 8080))
        val activity = launch()
        // Lets the main thread go idle, so the first screen has settled before its texts are read.
        instr.waitForIdleSync()
        onMain {
            println("== ${activity.javaClass.simpleName}: ${texts(activity.window.decorView)}")
            ShadowDialog.getLatestDialog()?.let { println("== dialog: ${texts(it.window!!.decorView)}") }
        }
    }
}
