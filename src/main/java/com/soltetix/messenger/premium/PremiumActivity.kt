package com.soltetix.messenger.premium

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import app.core.WallpaperActivity
import app.premium.BillingSetupListener
import app.premium.NoOpPurchaseListener
import app.premium.PurchaseValidationTask
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.PurchaseHistoryRecord
import com.soltetix.messenger.App
import com.sms.mes.hands.R
import java.text.DateFormat
import java.util.Date

/**
 * Premium screen: shows until when premium runs, or offers a free month for inviting friends.
 * A month earned there returns RESULT_OK to the caller.
 */
class PremiumActivity : WallpaperActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_premium)
        val prefs = app.prefs
        findViewById<TextView>(R.id.textView_status).text = if (prefs.isPremium())
            getString(R.string.premium_active, DateFormat.getDateInstance().format(Date(prefs.premiumExpires)))
        else getString(R.string.premium_text)
        findViewById<Button>(R.id.button_invite).setOnClickListener {
            App.logAnalyticsEvent(this, App.AnalyticsEvent.FreeMonthClick)
            startActivityForResult(Intent(this, InviteFriendsActivity::class.java), 1)
        }
        findViewById<Button>(R.id.button_close).setOnClickListener { finish() }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    companion object {
        /** Connects to billing; once set up, the subscription history is checked (BillingSetupListener). */
        fun init(app: App) {
            val billingClient = BillingClient.newBuilder(app).setListener(NoOpPurchaseListener).enablePendingPurchases().build()
            billingClient.startConnection(BillingSetupListener(billingClient, app))
        }

        /** Validates the purchases with the receipt server; the callback gets the latest expiry (0 for none). */
        fun checkPurchases(packageName: String, purchases: List<PurchaseHistoryRecord>, callback: (Long) -> Unit) {
            PurchaseValidationTask(packageName, callback).execute(*purchases.toTypedArray())
        }
    }
}
