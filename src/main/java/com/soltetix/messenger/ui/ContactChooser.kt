package com.soltetix.messenger.ui

/** The dialog that lets the user pick one of a contact's numbers. */
typealias ContactChooser = app.profile.ContactNumberDialog
