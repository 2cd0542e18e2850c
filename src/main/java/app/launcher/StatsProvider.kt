/*
 * A Provider subclass that exposes a stats path and registers its match code in the shared URI
 * matcher.
 */
package app.launcher

import android.net.Uri
import com.soltetix.messenger.db.Provider

class StatsProvider : Provider() {

    companion object {

        val statsUri: Uri = Uri.withAppendedPath(Provider.contentUri, "stats")

        init {
            // Runs when StatsProvider is first loaded, for example on the first read of statsUri.
            Provider.uriMatcher.addURI("com.sms.messenger.provider", "message/stats", 20)
        }
    }
}
