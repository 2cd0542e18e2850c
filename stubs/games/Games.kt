// Stands in for Play Games Services (com.google.android.gms:play-services-games), which no registry
// serves: a leaderboards client that keeps nothing. Submitted scores are dropped, the player has no
// score on the board, and the leaderboard intent opens nothing but the games action. Not the real
// service.
package com.google.android.gms.games

import android.content.Context
import android.content.Intent
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.games.leaderboard.LeaderboardScore
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object Games {
    @JvmStatic
    fun getLeaderboardsClient(context: Context, account: GoogleSignInAccount) = LeaderboardsClient()
}

class LeaderboardsClient {
    fun getLeaderboardIntent(leaderboardId: String): Task<Intent> =
        Tasks.forResult(Intent("com.google.android.gms.games.VIEW_LEADERBOARD_SCORES").putExtra("com.google.android.gms.games.LEADERBOARD_ID", leaderboardId))

    fun submitScore(leaderboardId: String, score: Long) {}

    fun loadCurrentPlayerLeaderboardScore(leaderboardId: String, span: Int, leaderboardCollection: Int): Task<AnnotatedData<LeaderboardScore>> =
        Tasks.forResult(AnnotatedData(null))
}

class AnnotatedData<T>(private val data: T?) {
    fun get(): T? = data
}
