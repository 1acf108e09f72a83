/*
 * Shared networking, file and drawing helpers that all run on one global Context and one OkHttp
 * client. Callers must assign context_all, IP and UserAgent and call initMap before any request,
 * because these are lateinit and read on first use. requestNetwork builds a GET, form or multipart
 * request and hands it to callback by default. That callback publishes the body as a
 * package-scoped broadcast whose action is the request URL, and on a redirect calls reset, which
 * logs in again from saved credentials and re-sends a clone of the call. Attachments go through
 * downloadCallback into a cache file from getCacheFile and are opened with openFile and getUri.
 */
package com.renrevia.cloudsynergy.work_box

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.SparseArray
import androidx.core.content.FileProvider
import com.afollestad.materialdialogs.MaterialDialog
import com.renrevia.cloudsynergy.R
import com.renrevia.cloudsynergy.custom_view.DialogView
import com.google.gson.Gson
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.lang.reflect.Method
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern
import kotlin.math.abs
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.Response

/**
 * Filled by initMap with integer keys; SparseArray.get returns null for a key that was never put.
 */
lateinit var urlMap: SparseArray<String>
/**
 * Progress dialog that every callback stops when a result or failure arrives; null means nothing
 * is shown.
 */
var dialog:DialogView?=null
@SuppressLint("StaticFieldLeak")
lateinit var context_all: Context
/**
 * Base address prefixed by initMap and getUrlString. initMap copies its value into the URLs when
 * it runs, so after changing IP, initMap must be called again.
 */
lateinit var IP:String
/**
 * Sent as the User-Agent header on every request built by requestNetwork.
 */
lateinit var UserAgent:String
/**
 * Combined with the user id to form the name passed to DataBase in getDataBase.
 */
lateinit var companyName: String
/**
 * getDataBase reads the "user_id" entry from this map; a missing entry puts the text "null" into
 * the database name.
 */
var userInfo: MutableMap<String, Any?> = mutableMapOf()
/**
 * Cleared by openFile just before another app's viewer is launched.
 */
var lockScreen:Boolean=true
/**
 * Single client for every request, so all calls share one cookie jar and the session cookies from
 * login. Connect timeout is 10 s; read and write timeouts are 20 s.
 */
var okhttp = OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).readTimeout(20, TimeUnit.SECONDS)
    .writeTimeout(20, TimeUnit.SECONDS).cookieJar(CookieManager()).build()
/**
 * Packed ARGB ints. textBitmap picks one by the text's hash, so the same text always gets the same
 * color.
 */
val colors= intArrayOf(-10302707,-636053,-624821,-11812618,-11832330,-6272010,-12981766,-14753652,-941534)
var mediaType = mapOf("" to "application/octet-stream" ,
    "." to "application/x-" ,
    ".xls" to "application/msexcel" ,
    ".rtf" to "application/x-rtf" ,
    ".ps" to "application/postscript" ,
    ".ppt" to "application/x-ppt" ,
    ".vsd" to "application/x-vsd" ,
    ".vst" to "application/x-vst" ,
    ".mdb" to "application/x-mdb" ,
    ".eps" to "application/postscript" ,
    ".dwf" to "application/x-dwf" ,
    ".tif" to "image/tiff" ,
    ".ico" to "image/x-icon" ,
    ".jpg" to "image/jpeg" ,
    ".png" to "image/png" ,
    ".pdf" to "application/pdf" ,
    ".001" to "application/x-001" ,
    ".301" to "application/x-301" ,
    ".323" to "text/h323" ,
    ".906" to "application/x-906" ,
    ".907" to "drawing/907" ,
    ".a11" to "application/x-a11" ,
    ".acp" to "audio/x-mei-aac" ,
    ".ai" to "application/postscript" ,
    ".aif" to "audio/aiff" ,
    ".aifc" to "audio/aiff" ,
    ".aiff" to "audio/aiff" ,
    ".anv" to "application/x-anv" ,
    ".apk" to "application/vnd.android.package-archive" ,
    ".asa" to "text/asa" ,
    ".asf" to "video/x-ms-asf" ,
    ".asp" to "text/asp" ,
    ".asx" to "video/x-ms-asf" ,
    ".au" to "audio/basic" ,
    ".avi" to "video/avi" ,
    ".awf" to "application/vnd.adobe.workflow" ,
    ".biz" to "text/xml" ,
    ".bmp" to "application/x-bmp" ,
    ".bot" to "application/x-bot" ,
    ".c4t" to "application/x-c4t" ,
    ".c90" to "application/x-c90" ,
    ".cal" to "application/x-cals" ,
    ".cat" to "application/vnd.ms-pki.seccat" ,
    ".cdf" to "application/x-netcdf" ,
    ".cdr" to "application/x-cdr" ,
    ".cel" to "application/x-cel" ,
    ".cer" to "application/x-x509-ca-cert" ,
    ".cg4" to "application/x-g4" ,
    ".cgm" to "application/x-cgm" ,
    ".cit" to "application/x-cit" ,
    ".class" to "java/*" ,
    ".cml" to "text/xml" ,
    ".cmp" to "application/x-cmp" ,
    ".cmx" to "application/x-cmx" ,
    ".cot" to "application/x-cot" ,
    ".crl" to "application/pkix-crl" ,
    ".crt" to "application/x-x509-ca-cert" ,
    ".csi" to "application/x-csi" ,
    ".css" to "text/css" ,
    ".cut" to "application/x-cut" ,
    ".dbf" to "application/x-dbf" ,
    ".dbm" to "application/x-dbm" ,
    ".dbx" to "application/x-dbx" ,
    ".dcd" to "text/xml" ,
    ".dcx" to "application/x-dcx" ,
    ".der" to "application/x-x509-ca-cert" ,
    ".dgn" to "application/x-dgn" ,
    ".dib" to "application/x-dib" ,
    ".dll" to "application/x-msdownload" ,
    ".doc" to "application/msword" ,
    ".dot" to "application/msword" ,
    ".drw" to "application/x-drw" ,
    ".dtd" to "text/xml" ,
    ".dwg" to "application/x-dwg" ,
    ".dxb" to "application/x-dxb" ,
    ".dxf" to "application/x-dxf" ,
    ".edn" to "application/vnd.adobe.edn" ,
    ".emf" to "application/x-emf" ,
    ".eml" to "message/rfc822" ,
    ".ent" to "text/xml" ,
    ".epi" to "application/x-epi" ,
    ".etd" to "application/x-ebx" ,
    ".exe" to "application/x-msdownload" ,
    ".fax" to "image/fax" ,
    ".fdf" to "application/vnd.fdf" ,
    ".fif" to "application/fractals" ,
    ".fo" to "text/xml" ,
    ".frm" to "application/x-frm" ,
    ".g4" to "application/x-g4" ,
    ".gbr" to "application/x-gbr" ,
    ".gif" to "image/gif" ,
    ".gl2" to "application/x-gl2" ,
    ".gp4" to "application/x-gp4" ,
    ".hgl" to "application/x-hgl" ,
    ".hmr" to "application/x-hmr" ,
    ".hpg" to "application/x-hpgl" ,
    ".hpl" to "application/x-hpl" ,
    ".hqx" to "application/mac-binhex40" ,
    ".hrf" to "application/x-hrf" ,
    ".hta" to "application/hta" ,
    ".htc" to "text/x-component" ,
    ".htm" to "text/html" ,
    ".html" to "text/html" ,
    ".htt" to "text/webviewhtml" ,
    ".htx" to "text/html" ,
    ".icb" to "application/x-icb" ,
    ".iff" to "application/x-iff" ,
    ".ig4" to "application/x-g4" ,
    ".igs" to "application/x-igs" ,
    ".iii" to "application/x-iphone" ,
    ".img" to "application/x-img" ,
    ".ins" to "application/x-internet-signup" ,
    ".isp" to "application/x-internet-signup" ,
    ".IVF" to "video/x-ivf" ,
    ".java" to "java/*" ,
    ".jfif" to "image/jpeg" ,
    ".jpeg" to "image/jpeg" ,
    ".js" to "application/x-javascript" ,
    ".jsp" to "text/html" ,
    ".la1" to "audio/x-liquid-file" ,
    ".lar" to "application/x-laplayer-reg" ,
    ".latex" to "application/x-latex" ,
    ".lavs" to "audio/x-liquid-secure" ,
    ".lbm" to "application/x-lbm" ,
    ".lmsff" to "audio/x-la-lms" ,
    ".ls" to "application/x-javascript" ,
    ".ltr" to "application/x-ltr" ,
    ".m1v" to "video/x-mpeg" ,
    ".m2v" to "video/x-mpeg" ,
    ".m3u" to "audio/mpegurl" ,
    ".m4e" to "video/mpeg4" ,
    ".mac" to "application/x-mac" ,
    ".man" to "application/x-troff-man" ,
    ".math" to "text/xml" ,
    ".mfp" to "application/x-shockwave-flash" ,
    ".mht" to "message/rfc822" ,
    ".mhtml" to "message/rfc822" ,
    ".mi" to "application/x-mi" ,
    ".mid" to "audio/mid" ,
    ".midi" to "audio/mid" ,
    ".mil" to "application/x-mil" ,
    ".mml" to "text/xml" ,
    ".mnd" to "audio/x-musicnet-download" ,
    ".mns" to "audio/x-musicnet-stream" ,
    ".mocha" to "application/x-javascript" ,
    ".movie" to "video/x-sgi-movie" ,
    ".mp1" to "audio/mp1" ,
    ".mp2" to "audio/mp2" ,
    ".mp2v" to "video/mpeg" ,
    ".mp3" to "audio/mp3" ,
    ".mp4" to "video/mpeg4" ,
    ".mpa" to "video/x-mpg" ,
    ".mpd" to "application/vnd.ms-project" ,
    ".mpe" to "video/x-mpeg" ,
    ".mpeg" to "video/mpg" ,
    ".mpg" to "video/mpg" ,
    ".mpga" to "audio/rn-mpeg" ,
    ".mpp" to "application/vnd.ms-project" ,
    ".mps" to "video/x-mpeg" ,
    ".mpt" to "application/vnd.ms-project" ,
    ".mpv" to "video/mpg" ,
    ".mpv2" to "video/mpeg" ,
    ".mpw" to "application/vnd.ms-project" ,
    ".mpx" to "application/vnd.ms-project" ,
    ".mtx" to "text/xml" ,
    ".mxp" to "application/x-mmxp" ,
    ".net" to "image/pnetvue" ,
    ".nrf" to "application/x-nrf" ,
    ".nws" to "message/rfc822" ,
    ".odc" to "text/x-ms-odc" ,
    ".out" to "application/x-out" ,
    ".p10" to "application/pkcs10" ,
    ".p12" to "application/x-pkcs12" ,
    ".p7b" to "application/x-pkcs7-certificates" ,
    ".p7c" to "application/pkcs7-mime" ,
    ".p7m" to "application/pkcs7-mime" ,
    ".p7r" to "application/x-pkcs7-certreqresp" ,
    ".p7s" to "application/pkcs7-signature" ,
    ".pc5" to "application/x-pc5" ,
    ".pci" to "application/x-pci" ,
    ".pcl" to "application/x-pcl" ,
    ".pcx" to "application/x-pcx" ,
    ".pdx" to "application/vnd.adobe.pdx" ,
    ".pfx" to "application/x-pkcs12" ,
    ".pgl" to "application/x-pgl" ,
    ".pic" to "application/x-pic" ,
    ".pko" to "application/vnd.ms-pki.pko" ,
    ".pl" to "application/x-perl" ,
    ".plg" to "text/html" ,
    ".pls" to "audio/scpls" ,
    ".plt" to "application/x-plt" ,
    ".pot" to "application/vnd.ms-powerpoint" ,
    ".ppa" to "application/vnd.ms-powerpoint" ,
    ".ppm" to "application/x-ppm" ,
    ".pps" to "application/vnd.ms-powerpoint" ,
    ".pr" to "application/x-pr" ,
    ".prf" to "application/pics-rules" ,
    ".prn" to "application/x-prn" ,
    ".prt" to "application/x-prt" ,
    ".ptn" to "application/x-ptn" ,
    ".pwz" to "application/vnd.ms-powerpoint" ,
    ".r3t" to "text/vnd.rn-realtext3d" ,
    ".ra" to "audio/vnd.rn-realaudio" ,
    ".ram" to "audio/x-pn-realaudio" ,
    ".ras" to "application/x-ras" ,
    ".rat" to "application/rat-file" ,
    ".rdf" to "text/xml" ,
    ".rec" to "application/vnd.rn-recording" ,
    ".red" to "application/x-red" ,
    ".rgb" to "application/x-rgb" ,
    ".rjs" to "application/vnd.rn-realsystem-rjs" ,
    ".rjt" to "application/vnd.rn-realsystem-rjt" ,
    ".rlc" to "application/x-rlc" ,
    ".rle" to "application/x-rle" ,
    ".rm" to "application/vnd.rn-realmedia" ,
    ".rmf" to "application/vnd.adobe.rmf" ,
    ".rmi" to "audio/mid" ,
    ".rmj" to "application/vnd.rn-realsystem-rmj" ,
    ".rmm" to "audio/x-pn-realaudio" ,
    ".rmp" to "application/vnd.rn-rn_music_package" ,
    ".rms" to "application/vnd.rn-realmedia-secure" ,
    ".rmvb" to "application/vnd.rn-realmedia-vbr" ,
    ".rmx" to "application/vnd.rn-realsystem-rmx" ,
    ".rnx" to "application/vnd.rn-realplayer" ,
    ".rp" to "image/vnd.rn-realpix" ,
    ".rpm" to "audio/x-pn-realaudio-plugin" ,
    ".rsml" to "application/vnd.rn-rsml" ,
    ".rt" to "text/vnd.rn-realtext" ,
    ".rv" to "video/vnd.rn-realvideo" ,
    ".sam" to "application/x-sam" ,
    ".sat" to "application/x-sat" ,
    ".sdp" to "application/sdp" ,
    ".sdw" to "application/x-sdw" ,
    ".sit" to "application/x-stuffit" ,
    ".slb" to "application/x-slb" ,
    ".sld" to "application/x-sld" ,
    ".slk" to "drawing/x-slk" ,
    ".smi" to "application/smil" ,
    ".smil" to "application/smil" ,
    ".smk" to "application/x-smk" ,
    ".snd" to "audio/basic" ,
    ".sol" to "text/plain" ,
    ".sor" to "text/plain" ,
    ".spc" to "application/x-pkcs7-certificates" ,
    ".spl" to "application/futuresplash" ,
    ".spp" to "text/xml" ,
    ".ssm" to "application/streamingmedia" ,
    ".sst" to "application/vnd.ms-pki.certstore" ,
    ".stl" to "application/vnd.ms-pki.stl" ,
    ".stm" to "text/html" ,
    ".sty" to "application/x-sty" ,
    ".svg" to "text/xml" ,
    ".swf" to "application/x-shockwave-flash" ,
    ".tdf" to "application/x-tdf" ,
    ".tg4" to "application/x-tg4" ,
    ".tga" to "application/x-tga" ,
    ".tiff" to "image/tiff" ,
    ".tld" to "text/xml" ,
    ".top" to "drawing/x-top" ,
    ".torrent" to "application/x-bittorrent" ,
    ".tsd" to "text/xml" ,
    ".txt" to "text/plain" ,
    ".uin" to "application/x-icq" ,
    ".uls" to "text/iuls" ,
    ".vcf" to "text/x-vcard" ,
    ".vda" to "application/x-vda" ,
    ".vdx" to "application/vnd.visio" ,
    ".vml" to "text/xml" ,
    ".vpg" to "application/x-vpeg005" ,
    ".vss" to "application/vnd.visio" ,
    ".vsw" to "application/vnd.visio" ,
    ".vsx" to "application/vnd.visio" ,
    ".vtx" to "application/vnd.visio" ,
    ".vxml" to "text/xml" ,
    ".wav" to "audio/wav" ,
    ".wax" to "audio/x-ms-wax" ,
    ".wb1" to "application/x-wb1" ,
    ".wb2" to "application/x-wb2" ,
    ".wb3" to "application/x-wb3" ,
    ".wbmp" to "image/vnd.wap.wbmp" ,
    ".wiz" to "application/msword" ,
    ".wk3" to "application/x-wk3" ,
    ".wk4" to "application/x-wk4" ,
    ".wkq" to "application/x-wkq" ,
    ".wks" to "application/x-wks" ,
    ".wm" to "video/x-ms-wm" ,
    ".wma" to "audio/x-ms-wma" ,
    ".wmd" to "application/x-ms-wmd" ,
    ".wmf" to "application/x-wmf" ,
    ".wml" to "text/vnd.wap.wml" ,
    ".wmv" to "video/x-ms-wmv" ,
    ".wmx" to "video/x-ms-wmx" ,
    ".wmz" to "application/x-ms-wmz" ,
    ".wp6" to "application/x-wp6" ,
    ".wpd" to "application/x-wpd" ,
    ".wpg" to "application/x-wpg" ,
    ".wpl" to "application/vnd.ms-wpl" ,
    ".wq1" to "application/x-wq1" ,
    ".wr1" to "application/x-wr1" ,
    ".wri" to "application/x-wri" ,
    ".wrk" to "application/x-wrk" ,
    ".ws" to "application/x-ws" ,
    ".ws2" to "application/x-ws" ,
    ".wsc" to "text/scriptlet" ,
    ".wsdl" to "text/xml" ,
    ".wvx" to "video/x-ms-wvx" ,
    ".xdp" to "application/vnd.adobe.xdp" ,
    ".xdr" to "text/xml" ,
    ".xfd" to "application/vnd.adobe.xfd" ,
    ".xfdf" to "application/vnd.adobe.xfdf" ,
    ".xhtml" to "text/html" ,
    ".xlw" to "application/x-xlw" ,
    ".xml" to "text/xml" ,
    ".xpl" to "audio/scpls" ,
    ".xq" to "text/xml" ,
    ".xql" to "text/xml" ,
    ".xquery" to "text/xml" ,
    ".xsd" to "text/xml" ,
    ".xsl" to "text/xml" ,
    ".xslt" to "text/xml" ,
    ".xwd" to "application/x-xwd" ,
    ".x_b" to "application/x-x_b" ,
    ".sis" to "application/vnd.symbian.install" ,
    ".sisx" to "application/vnd.symbian.install" ,
    ".x_t" to "application/x-x_t" ,
    ".ipa" to "application/vnd.iphone")
//请求结果以广播发出，URL 被重定向时重新登录后重试
var callback = object : Callback {
    // Runs on an OkHttp worker thread. It broadcasts empty data so a receiver waiting on this URL
    // still gets a reply, then posts the error dialog to the main looper because UI cannot be
    // shown from this thread.
    override fun onFailure(call: Call, e: IOException) {
        dialog?.apply {
            if (isShown) {
                stop();
            }
        }
        // The action is the full request URL including any query, so a receiver must register that
        // exact string to hear the result.
        context_all.sendBroadcast(Intent(call.request().url.toString()).setPackage(context_all.packageName).putExtra("data",""))
        Handler(Looper.getMainLooper()).post(FailureTask(e))
    }

    override fun onResponse(call: Call, response: Response) {
        dialog?.apply {
            if (isShown) {
                stop();
            }
        }
        // OkHttp follows redirects by default, so response.request.url is the final URL and
        // differs from the call's URL only when a redirect happened. A call to the message list
        // URL that ends on a login page therefore takes the else branch.
        val tag = response.request.url.toString()
        val rUrl = call.request().url.toString()
        if (tag == rUrl) {
            // use closes the response after string() has read the whole body. A null body
            // broadcasts nothing, and any status code that has a body is broadcast as is.
            response.use {
                it.body?.apply {
                    context_all.sendBroadcast(Intent(tag).setPackage(context_all.packageName).putExtra("data",string()));
                }
            }
        } else {
            // The redirected response is closed before the login starts. The listener then gets
            // the empty-data failure broadcast at once, and may get the real data later if the
            // retried clone succeeds.
            response.close()
            reset(call)
            onFailure(call, IOException("发现过时,己为您重新登录"))
        }
    }
}
//下载附件到缓存目录后打开
var downloadCallback = object : Callback {
    // Unlike callback, a download failure sends no broadcast; it only shows a dialog on the main
    // thread.
    override fun onFailure(call: Call, e: IOException) {
        dialog?.apply {
            if (isShown) {
                stop();
            }
        }
        Handler(Looper.getMainLooper()).post(DownloadFailureTask(e))
    }

    override fun onResponse(call: Call, response: Response) {
        dialog?.apply {
            if (isShown) {
                stop();
            }
        }
        // The cache name is the request URL's hash plus an extension, so repeated downloads of one
        // URL land on the same file.
        response.use { rep ->
            var fl: File? = null
            val disposition = rep.header("Content-Disposition")
            if (disposition != null) {
                // Captures the filename up to a quote or semicolon, so 'attachment;
                // filename="report.pdf"' gives report.pdf and then ".pdf". Only the extension is
                // kept.
                val matcher = Pattern.compile(
                    "filename=\"?([^\";]+)",
                    Pattern.CASE_INSENSITIVE
                ).matcher(disposition)
                if (matcher.find()) {
                    val extension = getFileExtension(matcher.group(1))
                    if (extension != null) {
                        fl = getCacheFile(
                            "accessory",
                            rep.request.url.toString().hashCode().toString() + extension
                        );
                    }
                }
            }
            // When there is no usable Content-Disposition, the extension is taken from the URL
            // itself.
            if (fl == null) {
                fl = getCacheFile(
                    "accessory",
                    rep.request.url.toString()
                        .hashCode().toString() + getFileExtension(rep.request.url)
                )
            }
            // An existing file is treated as already downloaded; the body is not read and the
            // cached copy is opened.
            if (!fl.exists()) {
                // The download is written under a ".temp" name and renamed only after the last
                // byte is flushed. This way the exists check above never sees a partial file under
                // the final name.
                val tmpFl =
                    getCacheFile("accessory", rep.request.url.toString().hashCode().toString() + ".temp")
                val inputStream: InputStream = rep.body!!.byteStream()
                inputStream.use {
                    val fileOutputStream = FileOutputStream(tmpFl)
                    fileOutputStream.use { fos ->
                        val buf = ByteArray(5 * 1024)
                        var read = inputStream.read(buf)
                        while (read != -1) {
                            fos.write(buf, 0, read)
                            read = inputStream.read(buf)
                        }
                        fos.flush()
                        tmpFl.renameTo(fl)
                    }
                }
            }
            // Launched from the OkHttp thread; openFile adds FLAG_ACTIVITY_NEW_TASK, so no
            // Activity context is needed.
            openFile(fl)
        }
    }
}
//用保存的账号密码重新登录，成功后重发原请求
fun reset(retryCall: Call) {
    // Credentials come from this private preferences file under the keys "code" and "password". If
    // either is missing, no retry happens and the caller sees only the failure path.
    val preferences = context_all.getSharedPreferences("com.renrevia.cloudsynergy", Context.MODE_PRIVATE)
    val account = preferences.getString("code", null)
    if (account == null) {
        return
    }
    val password = preferences.getString("password", null) ?: return
    // The login goes through requestNetwork as a form POST with its own callback, so it does not
    // broadcast. A failed login leaves the original call unretried.
    requestNetwork(urlMap.get(1),mapOf("code" to account,"password" to password),object :Callback{
        override fun onFailure(call: Call, e: IOException) {

        }

        override fun onResponse(call: Call, response: Response) {
            response.use {
                it.body?.apply {
                    // Gson parses untyped JSON numbers as Double, so {"code":200} becomes 200.0
                    // and must be compared as a Double.
                    Gson().fromJson(string(),Map::class.java)?.let {result ->
                        if(result["code"]==200.0){
                            // A Call can run only once, so a clone is enqueued. The retry always
                            // reports through callback, even when the original call used another
                            // Callback.
                            retryCall.clone().enqueue(callback)
                        }
                    }
                }
            }
        }
    })
}
/**
 * Builds the table in the init block of an anonymous SparseArray subclass. Keys 9 and 10 are
 * unused, and key 17 is an absolute address that does not depend on IP.
 */
fun initMap(){
    urlMap= object :SparseArray<String>(){
        init {
            put(1,"$IP/login/login.do")//登录
            put(2,"$IP/sys/login/getUserInfo.do")//获取用户信息
            put(3,"$IP/sys/login/getVerifyCode.do")//获取短信验证码
            put(4,"$IP/sys/login/checkSmsCode.do")//验证短信验证码
            put(5,"$IP/sys/login/resetPassword.do")//重置密码
            put(6,"$IP/sys/menu/addPersonalModule.do")//同步功能模块及顺序
            put(7,"$IP/sys/menu/getAppMenu.do")//获取工作箱图标列表
            put(8,"$IP/sys/message/getMessageList.do")//消息列表
            put(11,"$IP/cms/getContentList.do")//新闻列表
            put(12,"$IP/hr/signin/getPostion.do")//获取签到参考数据
            put(13,"$IP/hr/signin/signin.do")//签到
            put(14,"$IP/hr/signin/getSignIn.do")//查询签到记录
            put(15,"$IP/hr/getOrgDept.do")//获取组织部门信息
            put(16,"$IP/hr/getPersonList3.do")//根据部门ID获取人员列表
            put(17,"http://update-server.example/pub/sys/company/getUpdate.do")//版本更新
            put(18,"$IP/hr/getPersonInfo.do")//获取用户工作信息
            put(19,"$IP/user/upload/uploadAvatar.do")//更新用户头像
            put(20,"$IP/zh/res/sysmanager/static/sysInfo/about.html?nativeHead=1")//关于我们
            put(21,"$IP/zh/res/sysmanager/static/sysInfo/qrcode.html?nativeHead=1")//推广
        }
    }
}
//判断当前系统是否是华为 EMUI 8.0 及以上版本的手机
val isHuaweiPush: Boolean
    get() {
        // Recomputed on every read. The named package is looked up, and a NameNotFoundException
        // counts as absent.
        val packageManager = context_all.packageManager
        val packageInfo: PackageInfo? = try {
            packageManager.getPackageInfo("com.huawei.hwid", 0)
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }
        if (packageInfo == null) {
            return false
        } else {
            try {
                // SystemProperties.get is not public API, so it is reached by reflection. Any
                // failure, including a missing class, falls through to false.
                val systemProperties: Class<*> =
                    Class.forName("android.os.SystemProperties")
                val m: Method =
                    systemProperties.getDeclaredMethod("get", String::class.java)
                val version: String = m.invoke(systemProperties, "ro.build.version.emui")
                    .toString()
                // Only the first run of digits is parsed, so "v10.0" gives 10 and is accepted. No
                // digits gives 0, and a run too long for Int throws, which is caught and gives
                // false.
                if ((Regex("\\d+").find(version)?.value?.toInt() ?: 0) >= 8) {
                    return true
                }
            } catch (e: Exception) {
            }
        }
        return false
    }
/**
 * A null or empty map sends a GET. A map without File values sends a url-encoded form POST. A map
 * with any File sends every field as multipart.
 */
fun requestNetwork(url: String, dataMap: Map<String, Any>?, callBack: Callback=callback) {
    val request = Request.Builder().addHeader("User-Agent", UserAgent).url(url)
    dataMap?.let {
        //有文件时全部字段按 multipart 发送
        var multipartBuilder: MultipartBody.Builder? = null
        // Multipart is chosen before the loop, so plain values placed before the File in the map
        // also go into the multipart body.
        if (it.values.any { value -> value is File }) multipartBuilder = MultipartBody.Builder().setType(MultipartBody.FORM)
        var formBuilder: FormBody.Builder? = null
        it.forEach { entry ->
            entry.value.apply {
                if (this is File) {
                    // The part's filename is File.name. The media-type key is everything after the
                    // first run of non-dot characters, so "photo.jpg" gives ".jpg", but "a.tar.gz"
                    // gives ".tar.gz", which is not in the map.
                    multipartBuilder?.addFormDataPart(entry.key,name,
                        asRequestBody(mediaType[name.replace(Regex("^[^.]+"),"")]?.toMediaType()))
                } else if (multipartBuilder != null) {
                    // Non-file values are sent as their toString text, in both multipart and form
                    // bodies.
                    multipartBuilder?.addFormDataPart(entry.key, toString())
                } else {
                    if (formBuilder == null) {
                        formBuilder = FormBody.Builder()
                    }
                    formBuilder?.add(entry.key, toString())
                }
            }
        }
        // At most one builder is non-null, so post is called at most once.
        multipartBuilder?.apply {
            request.post(build())
        }
        formBuilder?.apply {
            request.post(build())
        }
    }
    // enqueue returns at once; the result arrives later on an OkHttp thread through callBack.
    okhttp.newCall(request.build()).enqueue(callBack)
}
/**
 * From Android N a content Uri from FileProvider is required, and the authority must match the
 * provider declared for the app; context and fl must not be null there. Older versions use a plain
 * file Uri.
 */
fun getUri(context: Context?, fl: File?): Uri {
    val uri: Uri
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        uri= FileProvider.getUriForFile(
            context!!,
            "com.renrevia.cloudsynergy.fileprovider", fl!!
        );
    } else {
        uri=Uri.fromFile(fl);
    }
    return uri
}
/**
 * Takes Any and uses its toString, so an HttpUrl is matched as the full URL text. The extension
 * must be the final dot plus 1 to 5 non-dot characters: "report.pdf" gives ".pdf", while
 * "archive.backup" and "file.do?id=37" give null.
 */
fun getFileExtension(filename: Any): String? {
    val mo = Pattern.compile(".*(\\.[^.]{1,5})\$").matcher(filename.toString())
    return if (mo.matches()) {
        mo.group(1);
    } else {
        null;
    }
}
/**
 * Prefers the app's external files directory and falls back to the internal files directory when
 * that is unavailable. mkdir creates only one level, so parentfile must be a single name. A null
 * filename returns the directory itself.
 */
fun getCacheFile(parentfile: String, filename: String?): File {
    var file = context_all.getExternalFilesDir(parentfile)
    file?.apply {
        if (!exists()) {
            mkdir()
        }
        var fl = this;
        filename?.let {
            fl = File(this, it)
        }
        return fl;
    }
    file = context_all.getFilesDir();
    var fl = File(file, parentfile)
    if (!fl.exists()) {
        fl.mkdir()
    }
    filename?.let {
        fl = File(fl, it)
    }
    return fl
}
/**
 * lockScreen is cleared so that leaving the app for the viewer is not treated as a normal exit.
 */
fun openFile(fl: File){
    lockScreen=false;
    val dotIndex = fl.name.lastIndexOf(".")
    val fileType = (if (dotIndex >= 0) fl.name.substring(dotIndex) else "").lowercase(Locale.getDefault())
    val typeStr = mediaType[fileType]
    val intent = Intent(Intent.ACTION_VIEW)
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    intent.setDataAndType(getUri(context_all, fl), typeStr ?: "*/*")
    intent.addCategory(Intent.CATEGORY_DEFAULT)
    // Grants the viewer read access to the content Uri, which it could not open otherwise.
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    context_all.startActivity(intent)
}
/**
 * A bounds-only decode reads the size without allocating pixels. The larger integer ratio becomes
 * the sample size, so a 4000x3000 image for a 1000x1000 target gives ratios 4 and 3, sample 4, and
 * about 1000x750.
 */
fun compress(file: File,point: Point) :File{
    val options = BitmapFactory.Options()
    options.inJustDecodeBounds = true
    BitmapFactory.decodeFile(file.path, options)
    val widthRatio = options.outWidth / point.x
    val heightRatio = options.outHeight / point.y
    options.inJustDecodeBounds = false
    options.inSampleSize = if (widthRatio > heightRatio) widthRatio else heightRatio
    val bitmap = BitmapFactory.decodeFile(file.path, options)
    // The scaled bitmap overwrites the original file in place.
    return saveImage(bitmap, file)
}
/**
 * Writes JPEG at quality 80 over the given file. Errors are only logged and the same File is
 * returned, so callers cannot tell whether the write succeeded.
 */
fun saveImage(photo: Bitmap, file: File): File {
    try {
        val photoOutputStream: OutputStream = BufferedOutputStream(FileOutputStream(file))
        photo.compress(Bitmap.CompressFormat.JPEG, 80, photoOutputStream)
        photoOutputStream.flush()
        photoOutputStream.close()
    } catch (e: Exception) {
        Log.e("Z", "头像写成文件异常：", e)
    }
    return file
}
/**
 * Anything not starting with "http" (which covers "https") is prefixed with IP, with no slash
 * inserted: "/img/a.png" becomes IP + "/img/a.png".
 */
fun getUrlString(str: String): String {
    var urlString = str
    if (!urlString.startsWith("http")) {
        urlString = IP + urlString
    }
    return urlString
}
/**
 * The literal text "null" counts as null too, which is what a null value becomes after string
 * conversion or templating.
 */
fun strIsNull(str: Any?): Boolean {
    return str == null || str == "null" || str == ""
}
/**
 * Children are removed depth-first so each subdirectory is empty before its delete. A directory
 * passed in is emptied but not itself deleted.
 */
fun deleteFile(files: File) {
    if (files.isDirectory) {
        files.listFiles()?.forEach {
            if (it.isDirectory) {
                deleteFile(it)
            }
            it.delete()
        }
    } else {
        files.delete()
    }
}
//取得文件夹大小
fun getFileSize(f: File): Long {
    // Sums file lengths recursively. A plain file argument yields 0, because listFiles returns
    // null for it.
    var size: Long = 0
    f.listFiles()?.forEach { files ->
        size += if (files.isDirectory) {
            getFileSize(files)
        } else {
            files.length()
        }
    }
    return size
}
/**
 * Uses binary units: 1536 gives "1.50KB" and 1048576 gives "1.00MB". format uses the default
 * locale, so the decimal separator can be a comma.
 */
fun formatFileSize(fileS: Long): String {//转换文件大小
    return when {
        fileS < 1024 -> {
            fileS.toString() + "B"
        }
        fileS < 1048576 -> {
            "%.2fKB".format(fileS.toFloat() / 1024);
        }
        fileS < 1073741824 -> {
            "%.2fMB".format(fileS.toFloat() / 1048576);
        }
        else -> {
            "%.2fGB".format(fileS.toFloat() / 1073741824);
        }
    }
}
/**
 * A new DataBase is created on each call. The name is companyName and user_id joined by a colon,
 * for example "x:42".
 */
fun getDataBase(): DataBase {
    return DataBase(context_all, "${companyName}:${userInfo["user_id"]}")
}
/**
 * Draws a filled circle of the full diameter with the first character of text centered in white.
 * text must not be empty, because characters 0 to 1 are measured and drawn.
 */
fun textBitmap(text: String, diameter: Int): Bitmap {
    val rect = Rect()
    val bitmap = Bitmap.createBitmap(diameter, diameter, Bitmap.Config.ARGB_8888);
    val canvas = Canvas(bitmap);
    val paint = Paint()
    paint.isAntiAlias = true;
    // Hashing the text keeps one color per string, for example across list redraws.
    paint.color = colors[abs(text.hashCode()) % colors.size]
    canvas.drawCircle(diameter / 2f, diameter / 2f, diameter / 2f, paint)
    paint.color = Color.WHITE
    paint.textSize = context_all.resources.getDimension(R.dimen.sp25);
    paint.getTextBounds(text, 0, 1, rect)
    // The baseline is the top margin plus the glyph height minus 5. With diameter 100 and a glyph
    // height of 40 this gives 30 + 40 - 5 = 65; the margin uses integer division before
    // conversion.
    canvas.drawText(
        text,
        0,
        1,
        (diameter - rect.width()) / 2f,
        (((diameter - rect.height()) / 2).toFloat()) + rect.height() - 5,
        paint
    )
    return bitmap;
}
/**
 * Posted to the main looper from downloadCallback. An empty exception message is replaced by the
 * attachment-open error string.
 */
private class DownloadFailureTask(val e:IOException):Runnable{
    override fun run() {
        val tag = e.message.toString()
        MaterialDialog(context_all).show {
            title(text = context_all.getString(R.string.error))
            message(text = if (tag == "") context_all.getString(R.string.accessory_open_error) else tag)
            positiveButton(R.string.confirm)
        }
    }
}
/**
 * Posted from callback.onFailure, including the redirect case where the message is the re-login
 * notice. An empty message falls back to the generic network-failure string.
 */
private class FailureTask(val e:IOException):Runnable{
    override fun run() {
        val tag = e.message.toString()
        MaterialDialog(context_all).show {
            title(text = context_all.getString(R.string.error))
            message(text = if (tag == "") context_all.getString(R.string.network_failure) else tag)
            positiveButton(R.string.confirm)
        }
    }
}
