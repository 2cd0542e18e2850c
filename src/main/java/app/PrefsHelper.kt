package app

/** The app's preferences. */
typealias PrefsHelper = app.core.PrefsStore
