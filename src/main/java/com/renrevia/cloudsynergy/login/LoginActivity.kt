/*
 * Handles user login. onCreate registers a receiver for the urlMap[1] action, restores saved
 * credentials and clicks login itself when both are saved. onClick checks the fields, shows the
 * shared dialog and passes the request to requestNetwork. The outcome reaches the receiver as a
 * JSON "data" extra. On code 200 the receiver sets userInfo, saves the credentials, opens
 * RootActivity and finishes; otherwise it shows the message. The builder methods register JPush
 * notification styles under ids 1, 2 and 10.
 */
package com.renrevia.cloudsynergy.login

import android.app.Notification
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.os.Bundle
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import cn.jpush.android.api.BasicPushNotificationBuilder
import cn.jpush.android.api.CustomPushNotificationBuilder
import cn.jpush.android.api.JPushInterface
import cn.jpush.android.api.MultiActionsNotificationBuilder

import com.renrevia.cloudsynergy.R
import com.renrevia.cloudsynergy.forget_password.ImportPasswordActivity
import com.renrevia.cloudsynergy.root_page.RootActivity
import com.renrevia.cloudsynergy.work_box.dialog
import com.renrevia.cloudsynergy.work_box.requestNetwork
import com.renrevia.cloudsynergy.work_box.urlMap
import com.renrevia.cloudsynergy.work_box.userInfo
import com.google.gson.Gson
import kotlinx.android.synthetic.main.activity_login.*

class LoginActivity : AppCompatActivity() {
    lateinit var sp: SharedPreferences

    //接收登录结果的广播
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == urlMap[1]) {//判断接收的广播类型是不是我们想要的类型
                try {
                    // Gson returns null for a null or empty extra, hence the null check. Malformed
                    // JSON throws instead, and the catch below shows the raw text.
                    val map = Gson().fromJson(intent.getStringExtra("data"), Map::class.java)
                    if (map != null) {
                        // Gson reads untyped JSON numbers as Double, so a code of 200 arrives as
                        // 200.0. Comparing with the Int 200 would never match.
                        if (map["code"] == 200.0) {
                            // userInfo is replaced with a map holding only user_id, taken from the
                            // field's current text.
                            userInfo = mutableMapOf(
                                    "user_id" to moble.text.toString()
                            )
                            val editor = sp.edit()
                            // onCreate reads back these "code" and "password" keys to log in
                            // automatically next time.
                            editor.putString("code", moble.text.toString())
                            editor.putString("password", password.text.toString())
                            editor.apply()
                            //跳转页面
                            startActivity(Intent(this@LoginActivity, RootActivity::class.java))
                            finish()
                        } else Toast.makeText(this@LoginActivity, map["msg"].toString(), Toast.LENGTH_LONG).show()
                    }
                } catch (e: Exception) {
                    Toast.makeText(this@LoginActivity, intent.getStringExtra("data"), Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val intentFilter = IntentFilter()//创建接收消息广播的过滤器
        intentFilter.addAction(urlMap[1])
        // With RECEIVER_NOT_EXPORTED, only this app's own broadcasts reach the receiver. It is
        // registered before any login can fire.
        ContextCompat.registerReceiver(this, receiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED)
        setContentView(R.layout.activity_login)
        sp = getSharedPreferences("com.renrevia.cloudsynergy", Context.MODE_PRIVATE)
        // The password is read only when a code is saved, and the click fires only if both are
        // present.
        sp.getString("code", null)?.let {
            moble.setText(it)
            sp.getString("password", null)?.let{
                password.setText(it)
                login_bt.callOnClick()
            }

        }
        // When checked, the password shows as plain text; when unchecked, it is masked again.
        checkBox.setOnCheckedChangeListener { _, isChecked ->
            password.transformationMethod =
                    if (isChecked) {
                        HideReturnsTransformationMethod.getInstance()
                    } else {
                        PasswordTransformationMethod.getInstance()
                    }
        }
        password.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    login_bt.callOnClick()
                }
                // Returning false leaves the event unconsumed, so the editor's default handling
                // still runs.
                return false
            }
        })
    }


    fun onClick(v: View){
        if (v==login_bt){
            // If either field is empty, a toast is shown and no request is sent.
            if (moble.text!!.isEmpty()||password.text!!.isEmpty()){
                Toast.makeText(this,"请输入用户名和密码",Toast.LENGTH_LONG).show()
                return
            }
            // When dialog is null, no progress is shown, but the request is still sent.
            dialog?.start("登录中。。")
            requestNetwork(urlMap[1], mapOf(
                    "code" to moble.text!!,
                    "password" to password.text!!)
            )
        }else if (v==forget){
            startActivity(Intent(this, ImportPasswordActivity::class.java))
        }else if (v==reset){
            // This is the same preferences file as sp. Only companyName and IP are removed; the
            // saved code and password remain.
            val editor = getSharedPreferences("com.renrevia.cloudsynergy", Context.MODE_PRIVATE).edit()
            editor.remove("companyName").apply()
            editor.remove("IP").apply()
            startActivity(Intent(this,CompanyCodeActivity::class.java))
            finish()
        }
    }


    // 示例 BasicPushNotificationBuilder
    private fun setStyleBasic() {
        val builder = BasicPushNotificationBuilder(this@LoginActivity)
        builder.statusBarDrawable = R.drawable.ic_launcher
        builder.notificationFlags = Notification.FLAG_AUTO_CANCEL //设置为点击后自动消失
        builder.notificationDefaults = Notification.DEFAULT_SOUND //设置为铃声

        // Id 1 is the key under which notifications select this style.
        JPushInterface.setPushNotificationBuilder(1, builder)
    }

    // 示例 CustomPushNotificationBuilder
    private fun setStyleCustom() {
        val builder = CustomPushNotificationBuilder(
                this@LoginActivity,
                R.layout.customer_notitfication_layout,
                R.id.icon,
                R.id.title,
                R.id.text)
        builder.layoutIconDrawable = R.drawable.ic_launcher
        // developerArg0 is a custom value that the builder carries.
        builder.developerArg0 = "developerArg2"
        JPushInterface.setPushNotificationBuilder(2, builder)
    }

    private fun setAddActionsStyle(){
        val jPushAction1 = "my_extra1"
        val jPushAction2 = "my_extra2"
        val jPushAction3 = "my_extra3"

        val builder = MultiActionsNotificationBuilder(this@LoginActivity)
        // Each extra string tells which of the three buttons was pressed.
        builder.addJPushAction(R.drawable.jpush_ic_richpush_actionbar_back, "first", jPushAction1)
        builder.addJPushAction(R.drawable.jpush_ic_richpush_actionbar_back, "second", jPushAction2)//可多次调用设置多个自定义消息内容
        builder.addJPushAction(R.drawable.jpush_ic_richpush_actionbar_back, "third", jPushAction3)
        // This style is stored under id 10, apart from styles 1 and 2.
        JPushInterface.setPushNotificationBuilder(10, builder)
    }

    override fun onDestroy() {
        super.onDestroy()
        // This matches the registration in onCreate, so the receiver is not left registered after
        // the activity ends.
        unregisterReceiver(receiver)
    }

}
