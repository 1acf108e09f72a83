/*
 * Checks the uncaught-exception handling. A crash on any thread is written to the log file in the
 * accessory cache folder, then mailed with device details and the user's name and mobile.
 */
package com.renrevia.cloudsynergy

import com.renrevia.cloudsynergy.work_box.getCacheFile
import com.renrevia.cloudsynergy.work_box.userInfo
import java.util.Properties
import javax.mail.Session
import javax.mail.internet.InternetAddress
import javax.mail.internet.MimeMessage
import javax.mail.internet.MimeMultipart
import javax.mail.internet.MimeUtility
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.MailServer

@RunWith(RobolectricTestRunner::class)
class CrashTest {
    @Test
    fun crashIsLoggedAndMailed() {
        //A failed send leaves the log alone.
        Thread({ throw IllegalStateException("offline") }, "worker").apply { start(); join() }
        Thread.sleep(2000)
        assertTrue(getCacheFile("accessory", "异常日志.txt").readText().contains("IllegalStateException: offline"))

        val mail = MailServer(25)
        try {
            userInfo = mutableMapOf("name" to "张三", "mobile" to "13800000000")
            Thread({ throw IllegalStateException("boom") }, "worker").apply { start(); join() }
            val log = getCacheFile("accessory", "异常日志.txt").readText()
            // The log begins with the thread's name and priority, followed by the stack trace.
            assertTrue(log, log.startsWith("线程名：worker 优先级别：5\njava.lang.IllegalStateException: boom"))
            waitFor("the mail") { mail.messages.size == 1 }
            val message = MimeMessage(Session.getInstance(Properties()), mail.messages[0].inputStream())
            assertEquals(listOf("crash-report@mail.example"), mail.logins)
            // The sender's display name is the user's name and mobile joined by a colon.
            assertEquals("张三:13800000000 <crash-report@mail.example>", MimeUtility.decodeText(message.from[0].toString()))
            assertEquals(InternetAddress("developer@mail.example"), message.allRecipients.single())
            val parts = message.content as MimeMultipart
            assertTrue(String(parts.getBodyPart(0).inputStream.readBytes()).contains("应用包名: com.renrevia.cloudsynergy"))
            assertEquals("异常日志.txt", MimeUtility.decodeText(parts.getBodyPart(1).fileName))
            // The attachment matches the log once the CRLF line endings used in mail are turned
            // back into LF.
            assertEquals(log, String(parts.getBodyPart(1).inputStream.readBytes()).replace("\r\n", "\n"))
        } finally {
            mail.stop()
        }
    }
}
