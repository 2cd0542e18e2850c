package app.core

/** Parts of the app switched on in this build. */
object FeatureFlags {
    val stickersEnabled = true
    val saveImagesEnabled = true
    val transportFilterEnabled = true
}
