/*
 * Adds a leaderboard item to the main screen's options menu and opens the Play Games leaderboard
 * when it is picked. If no Google account is signed in, the menu handler first starts the games
 * sign-in flow under REQUEST_SIGN_IN. onActivityResult handles that result: on success it
 * broadcasts a local signed-in action and then asks for the leaderboard intent with the new
 * account. Results for other request codes go to the parent activity.
 */
package app.achievement

import android.content.Intent
import android.view.Menu
import android.view.MenuItem
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.games.Games
import com.soltetix.messenger.main.MainActivity
import com.sms.mes.hands.R

class GamesActivity : MainActivity() {
    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only the sign-in result is handled here; a failed or cancelled sign-in does nothing
        // further.
        if (requestCode == REQUEST_SIGN_IN) {
            val result = Auth.GoogleSignInApi.getSignInResultFromIntent(data)
            if (result.isSuccess) {
                // Local broadcast, so only receivers inside this app hear of the sign-in.
                LocalBroadcastManager.getInstance(this).sendBroadcast(Intent("com.soltetix.messenger.ACTION_SIGNED_IN"))
                if (requestCode == REQUEST_SIGN_IN) {
                    Games.getLeaderboardsClient(this, result.signInAccount!!).getLeaderboardIntent("YOUR_LEADERBOARD_ID").addOnSuccessListener { intent ->
                        startActivityForResult(intent, REQID_LEADERBOARD)
                    }
                }
            }
        } else {
            // Results for other requests, including REQID_LEADERBOARD, are left to the parent
            // activity.
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        super.onCreateOptionsMenu(menu)
        menuInflater.inflate(R.menu.main_g10n, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item?.itemId) {
            R.id.leaderboard -> {
                val account = GoogleSignIn.getLastSignedInAccount(this)
                if (account == null) {
                    // The leaderboard opens after the sign-in result comes back through
                    // onActivityResult.
                    startActivityForResult(GoogleSignIn.getClient(this, GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).signInIntent, REQUEST_SIGN_IN)
                } else {
                    // The leaderboard opens only once the client returns an intent; a failed task
                    // opens nothing.
                    Games.getLeaderboardsClient(this, account).getLeaderboardIntent("YOUR_LEADERBOARD_ID").addOnSuccessListener { intent ->
                        startActivityForResult(intent, REQID_LEADERBOARD)
                    }
                }
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    /**
     * Request codes that tell the sign-in result apart from the leaderboard result.
     */
    companion object {
        private const val REQUEST_SIGN_IN = 101
        private const val REQID_LEADERBOARD = 102
    }
}
