/*
 * Sets up app-wide state at startup and tracks activities to decide when to show the gesture lock.
 * onCreate stores the context, initialises one push service, keeps a URL-encoded user agent,
 * registers itself for lifecycle callbacks and installs the crash handler. A started-activity
 * counter marks moves to and from the background. The first start may open GestureLockActivity if
 * the recorded background time is older than userInfo["time"], and the last stop records that
 * time. Each new AppCompatActivity gets a fresh shared DialogView, and any shown one is stopped
 * first.
 */
package com.renrevia.cloudsynergy.work_box

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle
import android.webkit.WebSettings
import androidx.appcompat.app.AppCompatActivity
import cn.jpush.android.api.JPushInterface
import com.renrevia.cloudsynergy.custom_view.DialogView
import com.renrevia.cloudsynergy.safety.GestureLockActivity
import com.huawei.android.hms.agent.HMSAgent
import java.net.URLEncoder

class CloudSynergyApplication : Application(), Application.ActivityLifecycleCallbacks {
    override fun onCreate() {
        super.onCreate()
        context_all = this
        // Only one push service is initialised, chosen by isHuaweiPush.
        if (isHuaweiPush) HMSAgent.init(this) else JPushInterface.init(this)
        var agent = WebSettings.getDefaultUserAgent(this)
        if (agent == null) agent = System.getProperty("http.agent")
        // The encoded agent is stored in the shared UserAgent variable for use elsewhere.
        UserAgent = URLEncoder.encode(agent, "utf-8")
        registerActivityLifecycleCallbacks(this)
        //捕获全局异常并写入日志文件
        GlobalCrashCapture(getCacheFile("accessory", "异常日志.txt"))
    }

    //获取全部Activity
    fun getAllActivities(): List<Activity>? {
        // Walks private fields by reflection: Application.mLoadedApk, then its mActivityThread,
        // then that object's mActivities map, then each record's activity. Any failure, such as a
        // missing field or a failed cast, returns null instead of a partial list.
        return try {
            val allActivities: MutableList<Activity> = mutableListOf()
            val loadedApk = reflect(
                Application::class.java,
                this,
                "mLoadedApk"
            )
            val activityThread = reflect(
                loadedApk!!::class.java,
                loadedApk,
                "mActivityThread"
            )
            val activities = reflect(
                activityThread!!::class.java,
                activityThread,
                "mActivities"
            ) as Map<*, *>
            for ((_, value) in activities) {
                val activityRecord = value!!
                val activity = reflect(
                    activityRecord::class.java,
                    activityRecord,
                    "activity"
                )
                allActivities.add(activity as Activity)
            }
            allActivities
        } catch (e: Exception) {
            null
        }
    }

    //反射获取字段值
    @Throws(Exception::class)
    fun reflect(clazz: Class<*>, obj: Any?, name: String?): Any? {
        // getDeclaredField sees only fields declared on clazz itself, not inherited ones. It
        // throws NoSuchFieldException otherwise, and getAllActivities catches that.
        val field = clazz.getDeclaredField(name!!)
        field.isAccessible = true
        return field[obj]
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        if (activity is AppCompatActivity) {
            dialog?.let {
                if (it.isShown) it.stop()
            }
            dialog = DialogView(activity)
        }
    }

    /**
     * Number of currently started activities. Going from 0 to 1 means the app came to the
     * foreground, and dropping to 0 means it went to the background.
     */
    private var startCount = 0
    override fun onActivityStarted(activity: Activity) {
        ++startCount
        if (startCount == 1) {
            // When lockScreen is false, this one return skips the check and sets the flag back to
            // true, so the next return is checked again.
            if (lockScreen) {
                //开启解锁
                if (userInfo["user_id"] != null && (userInfo["gesture"] == 0 || userInfo["fingerprint"] == 0)) {
                    // Reached only for a logged-in user whose gesture or fingerprint flag is 0,
                    // the same test used when startTime is recorded.
                    val nowTime = System.currentTimeMillis()
                    val startTime = userInfo["startTime"] as Long
                    val difference = nowTime - startTime
                    val time = userInfo["time"] as Int
                    // Example: backgrounded 700000 ms ago with time 600000, difference > time
                    // holds, so the lock screen opens.
                    if (difference > time) activity.startActivity(
                        Intent(
                            activity,
                            GestureLockActivity::class.java
                        )
                    )
                }
            } else lockScreen = true
        }
    }

    override fun onActivityResumed(activity: Activity) {

    }

    override fun onActivityPaused(activity: Activity) {

    }

    override fun onActivityStopped(activity: Activity) {
        dialog?.let {
            if (it.isShown) it.stop()
        }
        --startCount
        // The lock screen is finished as soon as it stops, so leaving it closes it rather than
        // keeping it behind.
        if (activity is GestureLockActivity) activity.finish()
        if (startCount == 0) {
            // Sends the action string backstage to any receivers registered for it.
            sendBroadcast(Intent("backstage"))
            //记录程序退到后台的时间
            if (userInfo["user_id"] != null && (userInfo["gesture"] == 0 || userInfo["fingerprint"] == 0)) userInfo["startTime"] =
                System.currentTimeMillis()
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {

    }

    override fun onActivityDestroyed(activity: Activity) {

    }
}
