package com.soltetix.messenger.db

import android.content.Context
import android.database.ContentObserver
import android.os.Handler

/**
 * Relays system conversation changes to observers of Provider.threadsUri.
 */
class MessageChangeObserver(private val context: Context, handler: Handler):ContentObserver(handler) {
    override fun onChange(selfChange: Boolean) {
        // Forward system conversation changes to the threads observers
        context.contentResolver.notifyChange(Provider.threadsUri, null)
    }
}
