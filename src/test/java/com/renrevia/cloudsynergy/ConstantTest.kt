/*
 * Exercises the shared network and file helpers. It covers attachment downloads, which are saved
 * under cache names and opened by an ACTION_VIEW intent, and the failure dialogs shown when the
 * proxy port refuses connections. It also covers small utilities for extensions, sizes, URLs,
 * device checks, image compression, text avatars and activity tracking. Native graphics mode makes
 * the bitmap checks run on real pixel data.
 */
package com.renrevia.cloudsynergy

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Point
import com.renrevia.cloudsynergy.login.LoginActivity
import com.renrevia.cloudsynergy.login.PrivacyStatementActivity
import com.renrevia.cloudsynergy.work_box.CloudSynergyApplication
import com.renrevia.cloudsynergy.work_box.IP
import com.renrevia.cloudsynergy.work_box.colors
import com.renrevia.cloudsynergy.work_box.compress
import com.renrevia.cloudsynergy.work_box.deleteFile
import com.renrevia.cloudsynergy.work_box.downloadCallback
import com.renrevia.cloudsynergy.work_box.formatFileSize
import com.renrevia.cloudsynergy.work_box.getCacheFile
import com.renrevia.cloudsynergy.work_box.getFileExtension
import com.renrevia.cloudsynergy.work_box.getFileSize
import com.renrevia.cloudsynergy.work_box.getUrlString
import com.renrevia.cloudsynergy.work_box.isHuaweiPush
import com.renrevia.cloudsynergy.work_box.requestNetwork
import com.renrevia.cloudsynergy.work_box.strIsNull
import com.renrevia.cloudsynergy.work_box.textBitmap
import java.io.File
import java.net.ServerSocket
import kotlin.math.abs
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSystemProperties

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ConstantTest {
    /**
     * Runs a request through downloadCallback and returns the viewing intent that the app then
     * starts.
     */
    private fun download(url: String): Intent {
        requestNetwork(url, null, downloadCallback)
        return nextStarted()
    }

    @Test
    fun attachmentDownload() {
        launch()
        MockWebServer().use { mock ->
            proxyTo(mock.port)
            mock.enqueue(MockResponse().setHeader("Content-Disposition", "attachment; filename=report.pdf").setBody("pdf"))
            mock.enqueue(MockResponse().setBody("plan"))
            mock.enqueue(MockResponse().setBody("changed"))
            mock.enqueue(MockResponse().setHeader("Content-Disposition", "attachment; filename=\"plan.doc\"").setBody("doc"))
            // Each row gives the URL, expected extension, MIME type and saved body, and the queued
            // responses are used in this order. Row one takes .pdf from the Content-Disposition
            // filename, since the URL ends in .do. Row two takes .txt from the path. Row three
            // repeats row two's URL and still reads plan, although the server now answers changed.
            // Row four drops the quotes around the filename.
            for ((url, ext, type, body) in listOf(
                listOf("http://files.example/get.do?id=1", ".pdf", "application/pdf", "pdf"),
                listOf("http://files.example/docs/plan.txt", ".txt", "text/plain", "plan"),
                listOf("http://files.example/docs/plan.txt", ".txt", "text/plain", "plan"),
                listOf("http://files.example/get.do?id=2", ".doc", "application/msword", "doc"))) {
                val view = download(url)
                // The saved name is the URL's hashCode plus the extension, so the same URL always
                // maps to the same file.
                val name = url.hashCode().toString() + ext
                assertEquals(Intent.ACTION_VIEW, view.action)
                assertEquals(type, view.type)
                // The file is exposed through the app's FileProvider under the external accessory
                // path.
                assertEquals("content://com.renrevia.cloudsynergy.fileprovider/external/accessory/$name", view.data.toString())
                assertEquals(body, getCacheFile("accessory", name).readText())
            }
        }
    }

    @Test
    fun failureDialogs() {
        launch()
        // Binding port 0 picks a free port, and closing it right away leaves a port that refuses
        // connections.
        val closedPort = ServerSocket(0).use { it.localPort }
        proxyTo(closedPort)
        val answers = mutableListOf<String?>()
        onMain { app.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                answers.add(intent.getStringExtra("data"))
            }
        }, IntentFilter("http://oa.example/x.do"), Context.RECEIVER_NOT_EXPORTED) }
        requestNetwork("http://oa.example/x.do", mapOf("a" to 1))
        // A failed request shows an error dialog and also broadcasts its URL with an empty data
        // string, so receivers are not left waiting.
        waitFor("the failure dialog") { ShadowDialog.getLatestDialog() != null && answers == listOf("") }
        assertTrue(onMain { texts(ShadowDialog.getLatestDialog().window!!.decorView) }.containsAll(listOf("错误", "确定")))
        onMain { ShadowDialog.reset() }
        requestNetwork("http://files.example/a.pdf", null, downloadCallback)
        waitFor("the download failure dialog") { ShadowDialog.getLatestDialog() != null }
    }

    @Test
    fun helpers() {
        assertEquals(".pdf", getFileExtension("a.b.pdf"))
        assertNull(getFileExtension("README"))
        // An over-long suffix such as toolong is not taken as an extension, so the result is null.
        assertNull(getFileExtension("x.toolong"))
        // Sizes below 1024 bytes are shown in B. 1048575 bytes is 1023.999 KB, which prints with
        // two decimals as 1024.00KB, and the unit only steps up to MB at 1048576.
        assertEquals(listOf("1023B", "1.00KB", "1024.00KB", "1.00MB", "1.00GB"),
            listOf(1023L, 1024L, 1048575L, 1048576L, 1073741824L).map { formatFileSize(it) })

        val folder = File(app.cacheDir, "box").apply { File(this, "in/deep").mkdirs() }
        File(folder, "a").writeBytes(ByteArray(10))
        File(folder, "in/deep/b").writeBytes(ByteArray(5))
        assertEquals(15L, getFileSize(folder))
        deleteFile(folder)
        // deleteFile empties the folder but keeps the folder itself, since listFiles still returns
        // an array.
        assertEquals(listOf<File>(), folder.listFiles()!!.toList())

        IP = "http://oa.example"
        assertEquals("http://oa.example/a.html", getUrlString("/a.html"))
        assertEquals("https://b.example/", getUrlString("https://b.example/"))
        // null, the string null and the empty string all count as null; 0 does not.
        assertEquals(listOf(true, true, true, false), listOf(null, "null", "", "0").map { strIsNull(it) })

        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.huawei.hwid" })
        ShadowSystemProperties.override("ro.build.version.emui", "EmotionUI_10.0.0")
        assertTrue(isHuaweiPush)

        val photo = File(app.cacheDir, "photo.jpg")
        photo.outputStream().use { Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // A 400x300 image bounded by 100x100 is scaled down by the larger ratio, 4, to 100x75, and
        // rewritten in place as JPEG.
        compress(photo, Point(100, 100))
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(photo.path, bounds)
        assertEquals(listOf(100, 75, "image/jpeg"), listOf(bounds.outWidth, bounds.outHeight, bounds.outMimeType))

        val avatar = textBitmap("张三", 100)
        // The fill colour is picked from colors by the name's hash, and the corner stays
        // transparent.
        assertEquals(colors[abs("张三".hashCode()) % colors.size], avatar.getPixel(50, 3))
        assertEquals(Color.TRANSPARENT, avatar.getPixel(0, 0))

        val screens = onMain {
            listOf(Robolectric.buildActivity(LoginActivity::class.java).get(), Robolectric.buildActivity(PrivacyStatementActivity::class.java).setup().get())
        }
        // Both an activity that was only constructed and one that was fully set up are expected in
        // the tracked list.
        assertTrue((app as CloudSynergyApplication).getAllActivities()!!.containsAll(screens))
    }
}
