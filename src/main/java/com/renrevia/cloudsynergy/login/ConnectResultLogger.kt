/*
 * Logs the integer result code from the push agent's connect callback, at error level.
 */
package com.renrevia.cloudsynergy.login

import android.util.Log

import com.huawei.android.hms.agent.common.handler.ConnectHandler

object ConnectResultLogger : ConnectHandler {
    override fun onConnect(i: Int) {
        Log.e("连接华为推送", "返回值：$i")
    }
}
