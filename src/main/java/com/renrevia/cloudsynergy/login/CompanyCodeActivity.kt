/*
 * Decides where the app's server lives before login and shows a privacy statement dialog on first
 * use. On create, a previously saved server address skips straight to LoginActivity. Otherwise a
 * broadcast receiver waits for replies whose action is BuildConfig.IP, the same key onClick passes
 * to requestNetwork with the typed company code. A reply with code 200 sets the shared IP and
 * companyName globals through initUrl, persists them, and moves on to login. The SharedPreferences
 * field is shared by onCreate, the receiver and the privacy dialog, and it must be assigned before
 * any of them read it.
 */
package com.renrevia.cloudsynergy.login

import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.KeyEvent
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.renrevia.cloudsynergy.BuildConfig
import com.renrevia.cloudsynergy.R
import com.renrevia.cloudsynergy.work_box.IP
import com.renrevia.cloudsynergy.work_box.companyName
import com.renrevia.cloudsynergy.work_box.dialog
import com.renrevia.cloudsynergy.work_box.initMap
import com.renrevia.cloudsynergy.work_box.isHuaweiPush
import com.renrevia.cloudsynergy.work_box.requestNetwork
import com.google.gson.Gson
import com.huawei.android.hms.agent.HMSAgent
import kotlinx.android.synthetic.main.activity_company_code.affirm
import kotlinx.android.synthetic.main.activity_company_code.corpoation
import kotlinx.android.synthetic.main.privacy_statement.consent
import kotlinx.android.synthetic.main.privacy_statement.explain
import kotlinx.android.synthetic.main.privacy_statement.refuse

/**
 * Lets the user enter a company code to look up the server address,
 * and shows the privacy statement dialog.
 */
class CompanyCodeActivity : AppCompatActivity() {
    /**
     * Assigned in onCreate before the receiver, onClick or the privacy dialog can use it, so those
     * paths never see it uninitialised.
     */
    lateinit var sp: SharedPreferences
    /**
     * Stays null when onCreate returns early through the saved-address path, and onDestroy then
     * skips unregistering.
     */
    private var receiver: BroadcastReceiver? = null

    /**
     * Assigns both shared globals before initMap runs, so initMap always runs after both values
     * are in place.
     */
    fun initUrl(str: String, company: String) {
        companyName = company
        IP = str
        initMap()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The push agent is connected before the saved-address check, so it runs on every launch,
        // including ones that go straight to login.
        if (isHuaweiPush) {
            HMSAgent.connect(this, ConnectResultLogger)
            HMSAgent.Push.getToken(TokenResultLogger)
        }

        sp = getSharedPreferences("com.renrevia.cloudsynergy", Context.MODE_PRIVATE)
        val ip = sp.getString("IP", null)
        if (ip != null) {
            // A saved IP with no saved companyName falls back to an empty string instead of null.
            initUrl(ip,sp.getString("companyName","")!!)
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
            return
        }
        // The flag defaults to true, so the dialog appears until the user consents; refusing
        // stores nothing, so the dialog returns on the next launch.
        if (sp.getBoolean("showPrivacyStatement", true)) {
            privacyStatement()
        }
        receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                when (intent.action) {
                    BuildConfig.IP -> {
                        try {
                            // Gson parses JSON numbers in an untyped Map as Double, so a reply
                            // code of 200 arrives as 200.0, which is why the branch below compares
                            // against 200.0.
                            val info = Gson().fromJson(
                                intent.getStringExtra("data"),
                                Map::class.java
                            )
                            info?.let {
                                when (it["code"]) {
                                    200.0 -> {
                                        val data = it["data"]
                                        data?.let { data ->
                                            data as Map<*, *>
                                            // The regex strips one trailing slash only: a url
                                            // ending in "/" loses it, a url ending in "//" keeps
                                            // one, and a url with no trailing slash is unchanged.
                                            initUrl(data["url"].toString().replace("/$".toRegex(),""),data["name"].toString())
                                            // The address is stored only after a successful reply,
                                            // so later launches take the early-return path in
                                            // onCreate.
                                            val edit = sp.edit()
                                            edit.putString("companyName", companyName)
                                            edit.putString("IP", IP)
                                            edit.apply()
                                            startActivity(
                                                Intent(
                                                    this@CompanyCodeActivity,
                                                    LoginActivity::class.java
                                                )
                                            )
                                            finish()
                                        }

                                    }
                                    else -> Toast.makeText(
                                        this@CompanyCodeActivity,
                                        it["msg"].toString(),
                                        Toast.LENGTH_LONG
                                    ).show()
                                }
                            }
                        } catch (e: Exception){
                            // Any parse or cast failure, such as data not being a map, shows the
                            // raw reply text instead of a message field.
                            Toast.makeText(this@CompanyCodeActivity,intent.getStringExtra("data"),Toast.LENGTH_LONG).show()
                        }

                    }
                }
            }
        }
        val intentFilter = IntentFilter()
        intentFilter.addAction(BuildConfig.IP)
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from inside this app.
        ContextCompat.registerReceiver(
            this,
            receiver,
            intentFilter,
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        setContentView(R.layout.activity_company_code)
    }

    fun onClick(view: View) {
        when (view) {
            affirm -> {
                if (TextUtils.isEmpty(corpoation.text)) {
                    // The toast asks the user to enter a company code.
                    Toast.makeText(this, "请输入公司编码", Toast.LENGTH_SHORT).show()
                } else {
                    // This is the imported shared dialog, not the local one in privacyStatement,
                    // so it may be null and is then skipped.
                    dialog?.start("获取公司信息中。。")
                    // The code is sent as the EditText's Editable, which the empty check above
                    // guarantees is not null.
                    requestNetwork(
                        BuildConfig.IP,
                        mapOf("code" to corpoation.text!!)
                    )
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregisters only when onCreate got far enough to create the receiver.
        receiver?.let { unregisterReceiver(it) }
    }

    private fun privacyStatement() {
        // This local dialog shadows the imported shared dialog for the rest of the method.
        val dialog = Dialog(this, R.style.dialog_style)
        layoutInflater
            .inflate(R.layout.privacy_statement, dialog.findViewById(android.R.id.content), true)
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()

        // Set after show(), once the inflated privacy layout is attached and its views can be
        // reached.
        dialog.explain.text = getSpannable(resources.getString(R.string.statement))

        // Without LinkMovementMethod, taps on the ClickableSpans would not reach their onClick.
        dialog.explain.movementMethod = LinkMovementMethod.getInstance()

        // The back key must not close the dialog; the user has to consent or refuse
        dialog.setOnKeyListener { _: DialogInterface, i: Int, _: KeyEvent? ->
            when (i) {
                KeyEvent.KEYCODE_BACK -> {
                    return@setOnKeyListener true
                }
            }
            return@setOnKeyListener false
        }
        dialog.consent.setOnClickListener {
            val spEdit = sp.edit()
            // Saving false here is what keeps onCreate from showing the statement again.
            spEdit.putBoolean("showPrivacyStatement", false)
            spEdit.apply()
            dialog.dismiss()
        }
        dialog.refuse.setOnClickListener {
            dialog.dismiss()
            // Refusing closes the activity without saving the address or the consent flag.
            finish()
        }
    }

    /**
     * Adds two clickable ranges to the statement text, each opening PrivacyStatementActivity with
     * a title and content extra.
     */
    private fun getSpannable(str: String): SpannableString {
        val spannableString = SpannableString(str)
        // The offsets are fixed character positions, so the statement string must be at least 61
        // characters long, or setSpan throws IndexOutOfBoundsException.
        spannableString.setSpan(object : ClickableSpan() {

            override fun onClick(widget: View) {
                val intent = Intent(this@CompanyCodeActivity, PrivacyStatementActivity::class.java)
                intent.putExtra("title", resources.getString(R.string.license))
                intent.putExtra("privacy",license)
                this@CompanyCodeActivity.startActivity(intent)
            }

            override fun updateDrawState(ds: TextPaint) {
                // The color replaces the default link color, and the underline is removed so the
                // range reads as styled text.
                ds.color = resources.getColor(R.color.cornflowerblue)
                ds.isUnderlineText = false
            }
        }, 34, 49, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
        // The second range starts at 50, one character after the first ends at 49, so the two
        // links never overlap.
        spannableString.setSpan(object : ClickableSpan() {

            override fun onClick(widget: View) {
                val intent = Intent(this@CompanyCodeActivity, PrivacyStatementActivity::class.java)
                intent.putExtra("title", resources.getString(R.string.privacy_statement))
                intent.putExtra("privacy",privacy)
                this@CompanyCodeActivity.startActivity(intent)
            }

            override fun updateDrawState(ds: TextPaint) {
                ds.color = resources.getColor(R.color.cornflowerblue)
                ds.isUnderlineText = false
            }
        }, 50, 61, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
        // Both spans take effect only while the text view keeps the movement method set in
        // privacyStatement.
        return spannableString
    }

}
