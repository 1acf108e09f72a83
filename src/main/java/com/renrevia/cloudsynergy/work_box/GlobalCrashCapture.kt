/*
 * Catches uncaught throwables from any thread and from the main looper. It writes the thread name,
 * priority and stack trace to the given file, then mails that file with device details over SMTP.
 * Creating an instance is enough, because init installs it as the default handler and wraps the
 * main loop. The file is overwritten on each crash, so it holds only the latest one, and the mail
 * is sent on its own thread with errors dropped.
 */
package com.renrevia.cloudsynergy.work_box

import android.os.Build
import android.os.Handler
import android.os.Looper
import com.renrevia.cloudsynergy.BuildConfig
import java.io.File
import java.io.FileWriter
import java.io.PrintWriter
import java.io.UnsupportedEncodingException
import java.util.Arrays
import java.util.Properties
import javax.activation.DataHandler
import javax.activation.FileDataSource
import javax.mail.Address
import javax.mail.Message
import javax.mail.MessagingException
import javax.mail.Session
import javax.mail.internet.InternetAddress
import javax.mail.internet.InternetHeaders
import javax.mail.internet.MimeBodyPart
import javax.mail.internet.MimeMessage
import javax.mail.internet.MimeMultipart
import javax.mail.internet.MimeUtility
import kotlin.concurrent.thread

class GlobalCrashCapture(private val file: File) : Thread.UncaughtExceptionHandler {
    init {
        Thread.setDefaultUncaughtExceptionHandler(this)
        // Posts a message loop to the main looper. A throwable from any later main-thread message is
        // logged here and the loop restarts.
        Handler(Looper.getMainLooper()).post {
            while (true) {
                try {
                    //开启捕捉
                    Looper.loop()
                } catch (e: Throwable) {
                    // Main-thread throwables are logged here directly, so they do not reach the
                    // default handler set above.
                    uncaughtException(Thread.currentThread(), e)
                }
            }
        }
    }

    override fun uncaughtException(t: Thread, e: Throwable) {
        // Passing append=false truncates the file, so only the most recent crash is kept.
        FileWriter(file, false).use { writer ->
            writer.write("线程名：${t.name} 优先级别：${t.priority}\n")
            // The PrintWriter wraps the same writer, so the stack trace follows the header line.
            // flush pushes both out before use closes the file.
            val print = PrintWriter(writer)
            e.printStackTrace(print)
            writer.flush()
        }
        // Mail goes out on a new thread because Android throws NetworkOnMainThreadException for
        // network calls on the main thread. A failed send ends here: passed to this handler, it would
        // overwrite the log and send again.
        thread {
            try {
                // The sender name is built from the userInfo name and mobile values, the body is
                // the device summary, and the log file is the only attachment.
                send(
                    "smtp.163.com", "25", "crash-report@mail.example", "YOUR_SMTP_PASSWORD", "${userInfo["name"]}:${userInfo["mobile"]}",
                    "异常日志", mobileInformation(), arrayOf(file),
                    arrayOf(InternetAddress("developer@mail.example", "Developer")), null, null
                )
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Builds the mail body: the package id and version from BuildConfig, then android.os.Build
     * fields, one per line. SUPPORTED_ABIS is joined by Arrays.toString, giving a form like
     * [arm64-v8a, armeabi-v7a].
     */
    private fun mobileInformation(): String {
        return "应用信息\n" +
                "应用包名: ${BuildConfig.APPLICATION_ID}\n" +
                "版本号: ${BuildConfig.VERSION_NAME}\n" +
                "硬件信息\n" +
                "用户: ${Build.USER}\n" +
                "根引导程序: ${Build.BOOTLOADER}\n" +
                "品牌: ${Build.BRAND}\n" +
                "CPU_ABI: ${Arrays.toString(Build.SUPPORTED_ABIS)}\n" +
                "设备: ${Build.DEVICE}\n" +
                "晶示器: ${Build.DISPLAY}\n" +
                "硬件: ${Build.HARDWARE}\n" +
                "厂商: ${Build.MANUFACTURER}\n" +
                "产品: ${Build.PRODUCT}\n" +
                "标签: ${Build.TAGS}\n" +
                "类型: ${Build.TYPE}\n" +
                "主机: ${Build.HOST}\n" +
                "主板: ${Build.BOARD}\n" +
                "ID: ${Build.ID}\n" +
                "指纹: ${Build.FINGERPRINT}"
    }

    @Throws(UnsupportedEncodingException::class, MessagingException::class)
    private fun send(
        host: String,   //地址
        port: String,   //端口
        user: String,   //账号
        pwd: String,    //密码
        name: String,   //发件人名字
        title: String,  //邮件标题
        content: String,//邮件内容
        attachments: Array<File>?,//附件
        to: Array<Address>?,    //收件人
        cc: Array<Address>?,    //抄送
        bcc: Array<Address>? //暗抄
    ) {
        // Authentication and STARTTLS are both required, and the server certificate's host name is
        // checked. A server without STARTTLS makes the send fail.
        val prop = Properties()
        prop["mail.smtp.host"] = host
        prop["mail.smtp.port"] = port
        prop["mail.smtp.auth"] = "true"
        prop["mail.smtp.starttls.enable"] = "true"
        prop["mail.smtp.starttls.required"] = "true"
        prop["mail.smtp.ssl.checkserveridentity"] = "true"
        // The session has no Authenticator, so the credentials are passed to transport.connect
        // below.
        val session = Session.getInstance(prop)
        val message = MimeMessage(session)
        //发件人
        message.setFrom(InternetAddress(user, name))
        //添加收件人
        to?.let { message.addRecipients(Message.RecipientType.TO, it) }
        //抄送
        cc?.let { message.addRecipients(Message.RecipientType.CC, it) }
        //暗抄
        bcc?.let { message.addRecipients(Message.RecipientType.BCC, it) }
        //邮件标题
        message.subject = title
        //添加邮件内容
        val mul = MimeMultipart()
        //邮件内容
        val body = MimeBodyPart(InternetHeaders(), content.toByteArray(Charsets.UTF_8))
        // The text part is built from UTF-8 bytes and added first, ahead of any attachments.
        mul.addBodyPart(body)
        //添加附件
        attachments?.forEach {
            val enclosure = MimeBodyPart()
            enclosure.dataHandler = DataHandler(FileDataSource(it))
            // encodeText makes non-ASCII names, such as the Chinese log file name, valid in the
            // header.
            enclosure.fileName = MimeUtility.encodeText(it.name)
            mul.addBodyPart(enclosure)
        }
        message.setContent(mul)
        // saveChanges fills in the MIME headers from the content before sending.
        message.saveChanges()
        val transport = session.getTransport("smtp")
        transport.connect(host, user, pwd)
        // close runs in finally, so the connection is released even when sending throws. The
        // exception still reaches the caller.
        try {
            transport.sendMessage(message, message.getAllRecipients())
        } finally {
            transport.close()
        }
    }
}
