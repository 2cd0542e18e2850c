package app.messenger.core

/** Build settings. FIREBASE names the Firebase project; null leaves Firebase Analytics off. */
object BuildConfig {
    val FIREBASE: String? = null
}
