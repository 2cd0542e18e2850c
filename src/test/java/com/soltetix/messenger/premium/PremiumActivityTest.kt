package com.soltetix.messenger.premium

import android.os.Looper
import app.premium.SubscriptionExpiryCallback
import com.android.billingclient.api.PurchaseHistoryRecord
import com.soltetix.messenger.App
import com.soltetix.messenger.db.MessagingStores
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.InetAddress
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class PremiumActivityTest {
    private val app = RuntimeEnvironment.getApplication() as App
    private val queries = mutableListOf<String>()
    // The test's own receipt server on loopback: accepts the token "good" only.
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/inapp/") { exchange ->
            val query = exchange.requestURI.query
            queries.add(query)
            val body = if ("token=good" in query) """{"msg":"ok","expires":$EXPIRES}""" else """{"error":"invalid"}"""
            exchange.sendResponseHeaders(200, body.length.toLong())
            exchange.responseBody.use { it.write(body.toByteArray()) }
        }
        start()
        System.setProperty("receipts.url", "http://127.0.0.1:${address.port}/inapp/")
    }

    @After
    fun stop() {
        server.stop(0)
        System.clearProperty("receipts.url")
    }

    private fun check(token: String) {
        var done = false
        val callback = SubscriptionExpiryCallback(app.prefs)
        val purchase = PurchaseHistoryRecord("""{"productId":"premium_month","purchaseToken":"$token"}""", "sig")
        PremiumActivity.checkPurchases(app.packageName, listOf(purchase)) { callback(it); done = true }
        MessagingStores.waitFor { done }
    }

    @Test
    fun billingLeavesTheUserUnpaidUntilAPurchaseIsValidated() {
        // App.onCreate ran PremiumActivity.init: billing is not to be had here, so no purchase
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(app.prefs.isPremium())

        check("good")

        assertEquals("checkReceipt=&app=com.sms.mes.hands&sku=premium_month&token=good", queries.single())
        assertEquals(EXPIRES, app.prefs.premiumExpires)
        assertTrue(app.prefs.isPremium())
    }

    @Test
    fun aRefusedReceiptLeavesTheUserUnpaid() {
        check("forged")

        assertEquals(1, queries.size)
        assertEquals(0L, app.prefs.premiumExpires)
        assertFalse(app.prefs.isPremium())
    }

    companion object {
        val EXPIRES = System.currentTimeMillis() + 30L * 24 * 3600 * 1000
    }
}
