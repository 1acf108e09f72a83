/*
 * Robolectric tests of the root page, run against a CompanyServer on a free loopback port. Each
 * test starts with the login code and password in prefs, a company address and name, and a
 * userInfo that holds only the user id. The tests check three things: that the page restores the
 * saved lock time and loads the user's name, that the time buttons write their choice to both the
 * user_info table and userInfo, and that a gesture set on the lock screen is asked for again after
 * a long enough stay in the background.
 */
package com.renrevia.cloudsynergy

import android.gesture.Gesture
import android.gesture.GesturePoint
import android.gesture.GestureStroke
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import com.renrevia.cloudsynergy.root_page.RootActivity
import com.renrevia.cloudsynergy.safety.GestureLockActivity
import com.renrevia.cloudsynergy.safety.TimeRadioListener
import com.renrevia.cloudsynergy.work_box.DataBase
import com.renrevia.cloudsynergy.work_box.IP
import com.renrevia.cloudsynergy.work_box.companyName
import com.renrevia.cloudsynergy.work_box.dataBase
import com.renrevia.cloudsynergy.work_box.getCacheFile
import com.renrevia.cloudsynergy.work_box.initMap
import com.renrevia.cloudsynergy.work_box.openFile
import com.renrevia.cloudsynergy.work_box.userInfo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.CompanyServer

@RunWith(RobolectricTestRunner::class)
class RootTest {
    /**
     * Port 0 lets the system pick a free port for plain HTTP, and port() reads that port back; the
     * HTTPS side always binds port 443.
     */
    private val server = CompanyServer(0)

    @Before
    fun loggedIn() {
        proxyTo(server.port())
        prefs.edit().putString("code", "13800000000").putString("password", "123456").commit()
        IP = "http://oa.example"
        companyName = "示例科技"
        initMap()
        userInfo = mutableMapOf("user_id" to "13800000000")
    }

    /**
     * JUnit builds a new instance, and so a new server, for every test; stopping both listeners
     * frees port 443 so the next test's server can bind it again.
     */
    @After
    fun stop() = server.stop()

    private fun root() = onMain { Robolectric.buildActivity(RootActivity::class.java).setup() }

    private fun storedTime() = dataBase.getData("select time from user_info").use { it.moveToFirst(); it.getInt(0) }

    @Test
    fun rootPageLoadsSettingsAndUser() {
        // The database name joins companyName and the user id set in loggedIn, so the page reads
        // this row; 180000 ms is three minutes, the value rb_three stands for.
        DataBase(app, "示例科技:13800000000").setData("insert into user_info(user_id, time) values(?, ?)", "13800000000", 180000)
        val root = root().get()
        assertTrue(root.findViewById<RadioButton>(R.id.rb_three)!!.isChecked)
        // The name is polled for because it comes from the server's getUserInfo answer, which can
        // arrive after setup has returned.
        waitFor("the user's name") { root.findViewById<TextView>(R.id.name)!!.text == "张三" }
        // userInfo ends as the row's columns merged with the name and mobile the server returned.
        assertEquals(mapOf("user_id" to "13800000000", "time" to 180000, "gesture" to 1, "fingerprint" to 1,
            "name" to "张三", "mobile" to "13800000000"), userInfo)
    }

    @Test
    fun timeRadioListenerStoresTheChoice() {
        val group = root().get().findViewById<RadioGroup>(R.id.time_group)!!
        // Each button differs from the one before, so every check fires a change; 600000 ms is ten
        // minutes.
        for ((id, time) in listOf(R.id.rb_three to 180000, R.id.rb_now to 0, R.id.rb_ten to 600000)) {
            onMain { group.check(id) }
            assertEquals(time, storedTime())
            assertEquals(time, userInfo["time"])
        }
        // With the row set to 5 behind the listener's back, calling the listener directly for the
        // button already checked must leave the row unchanged.
        dataBase.setData("update user_info set time=5")
        TimeRadioListener.onCheckedChanged(group, R.id.rb_ten)
        assertEquals(5, storedTime())
    }

    /**
     * Turns x, y pairs into one stroke whose points carry timestamps 0, 1, 2 and so on; ten
     * numbers give five points, and an odd last number is dropped.
     */
    private fun gesture(vararg xy: Float) = Gesture().apply {
        addStroke(GestureStroke(ArrayList((0 until xy.size / 2).map { GesturePoint(xy[2 * it], xy[2 * it + 1], it.toLong()) })))
    }

    @Test
    fun gestureLockAfterTimeInBackground() {
        val root = root()
        // Down from (0,0) to (0,200), then right to (200,200).
        val lShape = gesture(0f, 0f, 0f, 100f, 0f, 200f, 100f, 200f, 200f, 200f)
        onMain { root.get().onClick(root.get().findViewById(R.id.gesture_set)!!) }
        var lock = onMain { Robolectric.buildActivity(GestureLockActivity::class.java, nextStarted()).setup() }
        onMain { lock.get().onGesturePerformed(lock.get().findViewById(R.id.gestures)!!, lShape) }
        assertTrue(lock.get().isFinishing)
        assertEquals(0, userInfo["gesture"])
        assertEquals(0, dataBase.getData("select gesture from user_info").use { it.moveToFirst(); it.getInt(0) })
        onMain { lock.pause().stop().destroy() }

        // Sends the root page to the background, moves startTime back by millis and resumes the
        // page; it returns the intent of any activity started on resume, or null.
        fun awayFor(millis: Long) = onMain {
            root.pause().stop()
            userInfo["startTime"] = System.currentTimeMillis() - millis
            root.restart().resume()
            shadowOf(app).nextStartedActivity
        }
        // 600001 ms is one millisecond past ten minutes, long enough that resuming starts the lock
        // screen.
        lock = onMain { Robolectric.buildActivity(GestureLockActivity::class.java, awayFor(600001)).setup() }
        assertEquals(GestureLockActivity::class.java.name, lock.intent.component!!.className)
        // A straight line along the x axis does not match the stored L shape.
        onMain { lock.get().onGesturePerformed(lock.get().findViewById(R.id.gestures)!!, gesture(0f, 0f, 100f, 0f, 200f, 0f, 300f, 0f)) }
        assertEquals("手势密码错误", ShadowToast.getTextOfLatestToast())
        onMain { lock.get().onBackPressed() }
        assertFalse(lock.get().isFinishing)
        // The same L with every point off by a few pixels is still accepted.
        val redrawn = gesture(2f, 0f, 0f, 104f, 3f, 197f, 98f, 203f, 201f, 199f)
        onMain { lock.get().onGesturePerformed(lock.get().findViewById(R.id.gestures)!!, redrawn) }
        assertTrue(lock.get().isFinishing)
        onMain { lock.pause().stop().destroy() }

        assertNull(awayFor(599000))
        // Leaving to view a file through openFile must not count as time away: even 700000 ms
        // later, no lock screen is started.
        onMain { openFile(getCacheFile("accessory", "a.txt")) }
        assertEquals("android.intent.action.VIEW", nextStarted().action)
        assertNull(awayFor(700000))
    }
}
