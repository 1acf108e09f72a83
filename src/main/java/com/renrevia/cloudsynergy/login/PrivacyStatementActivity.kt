/*
 * Holds the texts of the user licence and the privacy policy. The page shows whichever title and
 * text the starting intent puts in its title and privacy extras.
 */
package com.renrevia.cloudsynergy.login

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.renrevia.cloudsynergy.R
import kotlinx.android.synthetic.main.activity_privacy_statement.privacy_text

val license = """1. 本应用供贵公司员工办公使用，须使用公司分配的账号登录。
2. 请妥善保管账号和密码，不得转借他人使用。
3. 本应用按现状提供，因网络或设备原因造成的中断，开发者不承担责任。"""

val privacy = """1. 本应用在手机上保存公司编码对应的服务器地址、公司名称、登录账号和密码，用于自动登录。
2. 本应用把账号密码发送到贵公司的服务器进行验证，不发送给其他方。
3. 本应用出错时，会把错误日志、设备信息（品牌、型号、系统版本等）及您的姓名和手机号通过邮件发送给开发者，用于修复问题。
4. 切换公司会删除保存的公司信息；卸载本应用会删除全部数据。"""

//显示用户协议或隐私政策
class PrivacyStatementActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_privacy_statement)
        title = intent.getStringExtra("title")
        // Without these extras the page shows an empty title and an empty text.
        privacy_text.text = intent.getStringExtra("privacy")
    }
}
