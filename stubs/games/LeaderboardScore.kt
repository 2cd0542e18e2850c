// Stands in for Play Games Services' LeaderboardScore (play-services-games, not served): a score
// as the stand-in leaderboards client (Games.kt) would return it. Not the real class.
package com.google.android.gms.games.leaderboard

class LeaderboardScore(val rawScore: Long)
