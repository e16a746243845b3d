/*
 * Activity whose only work on creation is showing the consent form through AppHelper, without a
 * content view of its own.
 */
package com.miberen.mapapp

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

class MiberenInHouseAdsGoProActivity : AppCompatActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    AppHelper.showConsentForm(this)
  }
}
