package com.soltetix.messenger

/** The base of the app's activities. */
typealias BaseActivity = app.core.WallpaperActivity
