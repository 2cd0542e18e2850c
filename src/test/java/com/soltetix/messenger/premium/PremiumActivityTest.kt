/*
 * Checks that a purchase whose receipt a local HTTP server refuses leaves the user unpaid. The
 * server binds a free loopback port, records each query string and is published through the
 * receipts.url system property; @After stops it and clears the property. The test passes one
 * history record to PremiumActivity.checkPurchases and waits for its callback.
 */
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
    // The receipt server on loopback: like every receipt server here, it refuses each receipt.
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/inapp/") { exchange ->
            queries.add(exchange.requestURI.query)
            val body = """{"error":"invalid"}"""
            // The length sent is the body's char count, which matches its byte count only because
            // the body is ASCII.
            exchange.sendResponseHeaders(200, body.length.toLong())
            exchange.responseBody.use { it.write(body.toByteArray()) }
        }
        start()
        // Port 0 let the system choose a free port, read back here from the server's address.
        System.setProperty("receipts.url", "http://127.0.0.1:${address.port}/inapp/")
    }

    @After
    fun stop() {
        server.stop(0)
        System.clearProperty("receipts.url")
    }

    @Test
    fun billingAndARefusedReceiptLeaveTheUserUnpaid() {
        // App.onCreate ran PremiumActivity.init: billing is not to be had here, so no purchase
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(app.prefs.isPremium())

        var done = false
        val callback = SubscriptionExpiryCallback(app.prefs)
        val purchase = PurchaseHistoryRecord("""{"productId":"premium_month","purchaseToken":"forged"}""", "sig")
        PremiumActivity.checkPurchases(app.packageName, listOf(purchase)) { callback(it); done = true }
        MessagingStores.waitFor { done }

        // The receipt request carries the package name, the record's productId as sku and its
        // purchaseToken as token, and exactly one request is made.
        assertEquals("checkReceipt=&app=com.sms.mes.hands&sku=premium_month&token=forged", queries.single())
        // A refused receipt leaves the expiry at 0.
        assertEquals(0L, app.prefs.premiumExpires)
        assertFalse(app.prefs.isPremium())
    }
}
