/*
 * Drives the login screen against the local company server. A company is stored before each test,
 * so the launcher moves straight to login. It covers sign-in, auto-login from saved credentials,
 * the password-reset chain, repeating a request after the session expires, and multipart uploads.
 */
package com.renrevia.cloudsynergy

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.text.method.HideReturnsTransformationMethod
import android.view.inputmethod.EditorInfo
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.renrevia.cloudsynergy.forget_password.ImportPasswordActivity
import com.renrevia.cloudsynergy.login.CompanyCodeActivity
import com.renrevia.cloudsynergy.root_page.RootActivity
import com.renrevia.cloudsynergy.work_box.CookieManager
import com.renrevia.cloudsynergy.work_box.okhttp
import com.renrevia.cloudsynergy.work_box.requestNetwork
import com.renrevia.cloudsynergy.work_box.urlMap
import com.renrevia.cloudsynergy.work_box.userInfo
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.CompanyServer

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private val server = CompanyServer(0)

    @Before
    fun company() {
        proxyTo(server.port())
        prefs.edit().putString("IP", "http://oa.example").putString("companyName", "示例科技").commit()
    }

    @After
    fun stop() = server.stop()

    //The login screen as the launcher reaches it with a stored company.
    private fun loginScreen(): Activity {
        launch()
        // Robolectric only records the start that the launcher asks for, so the login screen is
        // started here from that intent.
        return instr.startActivitySync(nextStarted())
    }

    private fun Activity.type(id: Int, text: String) = onMain { findViewById<EditText>(id)!!.setText(text) }

    private fun Activity.click(id: Int) = onMain { findViewById<TextView>(id)!!.performClick() }

    private fun assertStarted(activity: Class<*>) = assertEquals(activity.name, nextStarted().component!!.className)

    @Test
    fun login() {
        var login = loginScreen()
        //Only the app's own broadcasts may report the login result.
        val registration = shadowOf(app).registeredReceivers.single { it.intentFilter.hasAction(urlMap[1]) }
        assertEquals(Context.RECEIVER_NOT_EXPORTED, registration.flags)
        login.click(R.id.login_bt)
        // Empty fields are refused before anything is sent.
        waitForToast("请输入用户名和密码")
        login.type(R.id.moble, "13800000000")
        login.type(R.id.password, "654321")
        login.click(R.id.login_bt)
        waitForToast("用户名或密码错误")
        onMain { login.findViewById<CheckBox>(R.id.checkBox)!!.isChecked = true }
        // Ticking the checkbox shows the password in plain text.
        assertTrue(login.findViewById<EditText>(R.id.password)!!.transformationMethod is HideReturnsTransformationMethod)
        login.type(R.id.password, "123456")
        // The keyboard's done action logs in just like the button.
        onMain { login.findViewById<EditText>(R.id.password)!!.onEditorAction(EditorInfo.IME_ACTION_DONE) }
        assertStarted(RootActivity::class.java)
        assertEquals("13800000000", userInfo["user_id"])
        // A successful login records the user id and saves the password for the next launch.
        assertEquals("123456", prefs.getString("password", null))

        userInfo.clear()
        login = loginScreen()
        // With credentials saved, opening the login screen again logs in by itself and starts
        // RootActivity.
        assertStarted(RootActivity::class.java)
        assertEquals("13800000000", userInfo["user_id"])
        login.click(R.id.forget)
        assertStarted(ImportPasswordActivity::class.java)
        login.click(R.id.reset)
        assertStarted(CompanyCodeActivity::class.java)
        // Reset returns to the company-code screen and removes the stored address.
        assertFalse(prefs.contains("IP"))
    }

    @Test
    fun passwordReset() {
        // Kept open so the new password can be tried on it after the reset.
        val login = loginScreen()
        val reset = instr.startActivitySync(Intent(app, ImportPasswordActivity::class.java))
        reset.type(R.id.account, "lisi")
        reset.click(R.id.submit)
        // Submitting with only the account filled is refused before anything is sent.
        waitForToast("请填写账号、验证码和新密码")
        reset.click(R.id.get_code)
        waitForToast("验证码已发送")
        // The server records the code it sent for each account. A leading x makes the code wrong,
        // and the server's message is shown.
        reset.type(R.id.sms_code, "x" + server.smsCodes["lisi"])
        reset.type(R.id.new_password, "new-pass")
        reset.type(R.id.confirm_password, "new-pass")
        reset.click(R.id.submit)
        waitForToast("验证码错误")
        reset.type(R.id.sms_code, server.smsCodes["lisi"]!!)
        reset.click(R.id.submit)
        waitForToast("密码已重置，请重新登录")
        // The right code runs both remaining steps and closes the reset screen.
        assertTrue(reset.isFinishing)

        login.type(R.id.moble, "lisi")
        login.type(R.id.password, "new-pass")
        login.click(R.id.login_bt)
        assertStarted(RootActivity::class.java)
    }

    @Test
    fun expiredSessionLogsInAgainAndRepeats() {
        launch()
        prefs.edit().putString("code", "13800000000").putString("password", "123456").commit()
        // A fresh cookie jar means the first request carries no session cookie.
        okhttp = okhttp.newBuilder().cookieJar(CookieManager()).build()
        val answers = CopyOnWriteArrayList<String>()
        app.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                answers.add(intent.getStringExtra("data")!!)
            }
        }, IntentFilter(urlMap[2]), Context.RECEIVER_NOT_EXPORTED)
        requestNetwork(urlMap[2], null)
        // One call produces two broadcasts. The first has empty data. The second carries the user
        // details, after the app has logged in again with the saved account and password and
        // repeated the request.
        waitFor("the repeated request") { answers.size == 2 }
        assertEquals("", answers[0])
        assertEquals("""{"code":200,"data":{"name":"张三","mobile":"13800000000"}}""", answers[1])
    }

    @Test
    fun multipartUpload() {
        launch()
        val photo = File(app.cacheDir, "head.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        MockWebServer().use { mock ->
            mock.enqueue(MockResponse().setBody("{}"))
            proxyTo(mock.port)
            requestNetwork("http://oa.example/user/upload/uploadAvatar.do", mapOf("file" to photo, "user_id" to 7))
            val body = mock.takeRequest().body.readUtf8()
            // A File value becomes a file part with its name and a type taken from the extension.
            // Other values become plain form fields.
            assertTrue(body, body.contains("Content-Disposition: form-data; name=\"file\"; filename=\"head.png\"\r\nContent-Type: image/png"))
            assertTrue(body, body.contains("name=\"user_id\""))
        }
    }
}
