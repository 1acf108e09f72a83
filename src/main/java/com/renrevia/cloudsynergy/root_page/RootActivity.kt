/*
 * The home screen after login. onCreate opens the current user's database, loads that user's lock
 * settings into the shared userInfo map, shows the time setting in the radio group, and then asks
 * the server for the user's details. The answer comes back as a broadcast on the request URL. The
 * receiver merges it into userInfo and shows the name, and it is registered from onCreate to
 * onDestroy.
 */
package com.renrevia.cloudsynergy.root_page

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.gson.Gson
import com.renrevia.cloudsynergy.R
import com.renrevia.cloudsynergy.safety.GestureLockActivity
import com.renrevia.cloudsynergy.safety.TimeRadioListener
import com.renrevia.cloudsynergy.work_box.dataBase
import com.renrevia.cloudsynergy.work_box.getDataBase
import com.renrevia.cloudsynergy.work_box.requestNetwork
import com.renrevia.cloudsynergy.work_box.urlMap
import com.renrevia.cloudsynergy.work_box.userInfo
import kotlinx.android.synthetic.main.activity_root.*

//登录后的主页：用户信息、锁屏时间、手势密码
class RootActivity : AppCompatActivity() {
    //接收用户信息的广播
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            try {
                // An empty payload parses to null and is dropped without a message. A code other
                // than 200.0 (Gson reads numbers as Double) shows the server's msg.
                val map = Gson().fromJson(intent.getStringExtra("data"), Map::class.java)
                if (map == null) {
                    return
                } else if (map["code"] == 200.0) {
                    (map["data"] as Map<*, *>).forEach { (key, value) -> userInfo[key.toString()] = value }
                    name.text = userInfo["name"].toString()
                } else Toast.makeText(this@RootActivity, map["msg"].toString(), Toast.LENGTH_LONG).show()
            } catch (e: Exception) {
                Toast.makeText(this@RootActivity, intent.getStringExtra("data"), Toast.LENGTH_LONG).show()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_root)
        dataBase = getDataBase()
        val userId = userInfo["user_id"].toString()
        // Makes sure a row with the table defaults exists for this user, so moveToFirst below
        // always lands on a row.
        dataBase.setData("insert or ignore into user_info(user_id) values(?)", userId)
        dataBase.getData("select time, gesture, fingerprint from user_info where user_id=?", userId).use {
            it.moveToFirst()
            userInfo["time"] = it.getInt(0)
            userInfo["gesture"] = it.getInt(1)
            userInfo["fingerprint"] = it.getInt(2)
        }
        // Only the two listed stored values map to their own buttons; any other value checks
        // rb_now. For example, the default 600000 checks rb_ten.
        time_group.check(when (userInfo["time"]) {
            600000 -> R.id.rb_ten
            180000 -> R.id.rb_three
            else -> R.id.rb_now
        })
        // The listener is set after the initial check, so restoring the saved value doesn't fire
        // it.
        time_group.setOnCheckedChangeListener(TimeRadioListener)
        // Registered before the request is sent, so the answer can't arrive before anything is
        // listening.
        ContextCompat.registerReceiver(this, receiver, IntentFilter(urlMap[2]), ContextCompat.RECEIVER_NOT_EXPORTED)
        requestNetwork(urlMap[2], null)
    }

    fun onClick(v: View) {
        startActivity(Intent(this, GestureLockActivity::class.java))
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(receiver)
    }
}
