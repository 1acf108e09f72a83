/*
 * Resets a forgotten password in three server round trips chained through broadcasts. get_code
 * asks for an SMS code, submit sends the account and code for checking, and once that answer
 * succeeds the receiver itself sends the account, code and new password. Each answer arrives as a
 * broadcast whose action is the request URL, so the receiver tells the steps apart by action. It
 * is registered in onCreate, before any request can be made, and unregistered in onDestroy.
 */
package com.renrevia.cloudsynergy.forget_password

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
import com.renrevia.cloudsynergy.work_box.dialog
import com.renrevia.cloudsynergy.work_box.requestNetwork
import com.renrevia.cloudsynergy.work_box.urlMap
import kotlinx.android.synthetic.main.activity_import_password.*

//忘记密码：短信验证码 -> 验证 -> 重置密码
class ImportPasswordActivity : AppCompatActivity() {
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            try {
                // Gson reads JSON numbers as Double, so a success code compares as 200.0. An empty
                // payload parses to null and is dropped without a message.
                val map = Gson().fromJson(intent.getStringExtra("data"), Map::class.java)
                if (map == null) {
                    return
                } else if (map["code"] != 200.0) {
                    toast(map["msg"].toString())
                    return
                }
                when (intent.action) {
                    urlMap[3] -> toast("验证码已发送")
                    // The fields are read again at this point to send the reset, so editing them
                    // after submit changes what is sent.
                    urlMap[4] -> requestNetwork(urlMap[5], mapOf(
                            "code" to account.text.toString(),
                            "smsCode" to sms_code.text.toString(),
                            "password" to new_password.text.toString()))
                    urlMap[5] -> {
                        toast("密码已重置，请重新登录")
                        finish()
                    }
                }
            } catch (e: Exception) {
                // A body that isn't JSON makes fromJson throw, so the raw text is shown as the
                // toast instead.
                toast(intent.getStringExtra("data"))
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_import_password)
        val intentFilter = IntentFilter()
        for (i in 3..5) intentFilter.addAction(urlMap[i])
        ContextCompat.registerReceiver(this, receiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    fun onClick(v: View) {
        val code = account.text.toString()
        if (v == get_code) {
            if (code.isEmpty()) {
                toast("请输入账号")
                return
            }
            requestNetwork(urlMap[3], mapOf("code" to code))
        } else if (v == submit) {
            if (code.isEmpty() || sms_code.text.isEmpty() || new_password.text.isEmpty()) {
                toast("请填写账号、验证码和新密码")
                return
            }
            // Only the confirmation match is checked here; the server checks the SMS code.
            if (new_password.text.toString() != confirm_password.text.toString()) {
                toast("两次输入的密码不一致")
                return
            }
            dialog?.start("提交中。。")
            requestNetwork(urlMap[4], mapOf("code" to code, "smsCode" to sms_code.text.toString()))
        }
    }

    private fun toast(text: String?) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show()
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(receiver)
    }
}
