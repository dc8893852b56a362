/*
 * Shows one of three agreement texts, chosen by a string extra on the launching intent. The same
 * type value picks both the header title and the asset file, so the two always match. A missing or
 * unrecognised type falls back to the user agreement in both places. A failed read puts an error
 * message in the content view instead of the text.
 */
package com.OBRENEX.YSD.PDB

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class AgreementActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_agreement)

        // 隐藏ActionBar，使用自定义头部
        supportActionBar?.hide()

        // Callers pass one of the TYPE_ constants under EXTRA_TYPE; without it the user agreement
        // is shown.
        val agreementType = intent.getStringExtra(EXTRA_TYPE) ?: TYPE_USER_AGREEMENT
        val title = when (agreementType) {
            TYPE_USER_AGREEMENT -> "用户协议"
            TYPE_PRIVACY_POLICY -> "隐私政策"
            TYPE_VIP_AGREEMENT -> "会员服务协议"
            else -> "用户协议"
        }
    findViewById<TextView>(R.id.titleText)?.text = title
    findViewById<ImageView>(R.id.btnBack)?.setOnClickListener { finish() }

        // 读取 assets 里的文本
        loadAgreementContent(agreementType)
    }
    
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    private fun loadAgreementContent(type: String) {
        val textView = findViewById<TextView>(R.id.agreementContent)
        val filename = when (type) {
            TYPE_USER_AGREEMENT -> "user_agreement.txt"
            TYPE_PRIVACY_POLICY -> "privacy_policy.txt"
            TYPE_VIP_AGREEMENT -> "vip_agreement.txt"
            else -> "user_agreement.txt"
        }
        try {
            // use closes the reader even when readText throws, and the exception is then caught
            // below.
            val text = assets.open(filename).bufferedReader().use { it.readText() }
            textView.text = text
        } catch (e: Exception) {
            textView.text = "加载失败：${e.message}"
        }
    }

    companion object {
        const val EXTRA_TYPE = "agreement_type"
        const val TYPE_USER_AGREEMENT = "user_agreement"
        const val TYPE_PRIVACY_POLICY = "privacy_policy"
        const val TYPE_VIP_AGREEMENT = "vip_agreement"
    }
}
