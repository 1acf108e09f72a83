/*
 * Covers the launcher screen. It tests the privacy-statement dialog, which shows until the user
 * consents, and the company-code lookup, which stores the server address and company name and then
 * moves on to login. The lookups run against the local company server through the proxy. The last
 * case uses a MockWebServer that answers over HTTPS.
 */
package com.renrevia.cloudsynergy

import android.text.SpannableString
import android.text.style.ClickableSpan
import android.view.KeyEvent
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.renrevia.cloudsynergy.login.LoginActivity
import com.renrevia.cloudsynergy.login.PrivacyStatementActivity
import com.renrevia.cloudsynergy.login.privacy
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import stubs.CompanyServer

@RunWith(RobolectricTestRunner::class)
class CompanyCodeTest {
    private val server = CompanyServer(0)

    @After
    fun stop() = server.stop()

    @Test
    fun privacyStatementOnFirstStart() {
        val activity = launch()
        val dialog = onMain { ShadowDialog.getLatestDialog() }
        val explain = dialog.findViewById<TextView>(R.id.explain)!!
        // Pairs each clickable span's visible text with the span, so the links can be checked by
        // name and clicked.
        val spans = (explain.text as SpannableString).let { text ->
            text.getSpans(0, text.length, ClickableSpan::class.java).map { text.subSequence(text.getSpanStart(it), text.getSpanEnd(it)).toString() to it }
        }
        assertEquals(listOf("《移动办公客户端用户许可协议》", "《客户端隐私保护政策》"), spans.map { it.first })
        // The second link opens the privacy policy page. The page is then built from the exact
        // intent the app asked to start.
        onMain { spans[1].second.onClick(explain) }
        val link = nextStarted()
        assertEquals(PrivacyStatementActivity::class.java.name, link.component!!.className)
        val page = onMain { Robolectric.buildActivity(PrivacyStatementActivity::class.java, link).setup().get() }
        assertEquals(app.getString(R.string.privacy_statement), page.title)
        assertEquals(privacy, page.findViewById<TextView>(R.id.privacy_text)!!.text.toString())

        // Back does not dismiss the dialog; only refuse or consent do.
        onMain { dialog.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)) }
        assertTrue(dialog.isShowing)
        onMain { dialog.findViewById<Button>(R.id.refuse)!!.performClick() }
        // Refusing closes the first screen. Nothing is stored, so the next launch shows the dialog
        // again.
        assertTrue(activity.isFinishing)

        launch()
        val second = onMain { ShadowDialog.getLatestDialog() }
        onMain { second.findViewById<Button>(R.id.consent)!!.performClick() }
        assertFalse(second.isShowing)
        // Consent stores the flag as false. After the recorded dialogs are cleared, a third launch
        // shows none.
        assertFalse(prefs.getBoolean("showPrivacyStatement", true))
        onMain { ShadowDialog.reset() }
        launch()
        assertNull(onMain { ShadowDialog.getLatestDialog() })
    }

    private fun enter(code: String) = onMain {
        val activity = launch()
        activity.findViewById<EditText>(R.id.corpoation)!!.setText(code)
        activity.findViewById<Button>(R.id.affirm)!!.performClick()
    }

    @Test
    fun companyCodeLookUp() {
        proxyTo(server.port())
        enter("")
        waitForToast("请输入公司编码")
        enter("9999")
        waitForToast("公司编码不存在")
        enter("1001")
        assertEquals(LoginActivity::class.java.name, nextStarted().component!!.className)
        assertEquals("http://oa.example", prefs.getString("IP", null))
        assertEquals("示例科技", prefs.getString("companyName", null))

        val next = launch()
        // With a company already stored, the launcher screen finishes at once and goes straight to
        // login.
        assertTrue(next.isFinishing)
        assertEquals(LoginActivity::class.java.name, nextStarted().component!!.className)

        prefs.edit().clear().commit()
        server.stop()
        MockWebServer().use { mock ->
            mock.useHttps(CompanyServer.tls("stubs/server/pub.p12").socketFactory, false)
            mock.enqueue(MockResponse().setBody("服务维护中"))
            mock.start(443)
            enter("1001")
            waitForToast("服务维护中")
        }
    }
}
