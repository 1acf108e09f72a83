/*
 * Keeps cookies in memory, per host, for all requests made through this jar; both methods are
 * synchronized.
 */
package com.renrevia.cloudsynergy.work_box

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

//按域名保存服务器设置的 Cookie，之后的请求带上
class CookieManager : CookieJar {
    private val cookies = mutableMapOf<String, MutableList<Cookie>>()

    @Synchronized
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        val list = this.cookies.getOrPut(url.host) { mutableListOf() }
        // A new cookie replaces any stored cookie with the same name. For example, stored sid and
        // lang plus a new sid leave lang and the new sid.
        list.removeAll { old -> cookies.any { it.name == old.name } }
        list.addAll(cookies)
    }

    @Synchronized
    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        return cookies[url.host]?.toList() ?: listOf()
    }
}
