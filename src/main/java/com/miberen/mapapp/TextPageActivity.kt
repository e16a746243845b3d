package com.miberen.mapapp

import android.os.Bundle
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/** A screen of one titled text, as the About screen's privacy and licence pages show. */
abstract class TextPageActivity(private val titleRes: Int) : AppCompatActivity() {

    /** The text shown. */
    abstract fun pageText(): CharSequence

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(titleRes)
        val pad = (16 * resources.displayMetrics.density).toInt()
        setContentView(ScrollView(this).apply {
            addView(TextView(this@TextPageActivity).apply {
                setPadding(pad, pad, pad, pad)
                text = pageText()
            })
        })
    }
}

/** The privacy policy, opened from the About screen. */
class PrivacyPolicyFragmentActivity : TextPageActivity(R.string.privacy_policy_title) {
    override fun pageText(): CharSequence = getString(R.string.privacy_policy_text)
}

/** The licences of the libraries the app uses, opened from the About screen. */
class SoftwareLicensesFragmentActivity : TextPageActivity(R.string.software_licenses_title) {
    override fun pageText(): CharSequence = getString(R.string.software_licenses_text)
}
