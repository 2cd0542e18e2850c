/*
 * Shows the sale offer and logs each step to analytics. The buy button opens PremiumActivity for a
 * result, and the offer closes either when that screen reports success or when the user cancels.
 */
package com.soltetix.messenger.premium

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import app.core.WallpaperActivity
import com.soltetix.messenger.App
import com.sms.mes.hands.R

/**
 * The premium sale offer: buying leads to the premium screen, closing cancels the offer.
 */
class PremiumSaleActivity : WallpaperActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_premium_sale)
        findViewById<Button>(R.id.button_buy).setOnClickListener {
            App.logAnalyticsEvent(this, App.AnalyticsEvent.PremiumSalePurchase)
            startActivityForResult(Intent(this, PremiumActivity::class.java), 1)
        }
        // The close button goes through onBackPressed, so both ways out log the cancel event.
        findViewById<Button>(R.id.button_close).setOnClickListener { onBackPressed() }
    }

    override fun onBackPressed() {
        App.logAnalyticsEvent(this, App.AnalyticsEvent.PremiumSaleCancel)
        finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request 1 is the buy button's. PremiumActivity returns RESULT_OK only after a month is
        // earned; any other result leaves the offer open.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            App.logAnalyticsEvent(this, App.AnalyticsEvent.PremiumSalePurchased)
            finish()
        }
    }
}
