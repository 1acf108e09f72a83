/*
 * Logs the integer result code from the push token request callback, at error level.
 */
package com.renrevia.cloudsynergy.login

import android.util.Log

import com.huawei.android.hms.agent.push.handler.GetTokenHandler

object TokenResultLogger : GetTokenHandler {
    override fun onResult(i: Int) {
        Log.e("华为token", "返回值：$i")
    }
}
