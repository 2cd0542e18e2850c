package com.soltetix.messenger.main

import android.os.Bundle
import android.widget.LinearLayout
import android.widget.Switch
import androidx.appcompat.widget.Toolbar
import app.core.ViewIds
import app.core.WallpaperActivity
import com.sms.mes.hands.R

/**
 * How contacts without a photo are shown: downloaded avatars ("downloadAvatars") and emoji
 * avatars ("emojiAvatar"). A tap on a row flips its setting and the switch shows what was saved.
 */
class SettingsAvatarActivity : WallpaperActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings_avatar)
        setSupportActionBar(findViewById<Toolbar>(ViewIds.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        findViewById<Switch>(R.id.switch_downloadAvatars).isChecked = app.prefs.downloadAvatars()
        findViewById<LinearLayout>(R.id.layout_downloadAvatars).setOnClickListener {
            app.prefs.getPrefs().edit().putBoolean("downloadAvatars", !app.prefs.downloadAvatars()).apply()
            findViewById<Switch>(R.id.switch_downloadAvatars).isChecked = app.prefs.downloadAvatars()
        }

        findViewById<Switch>(R.id.switch_emojiAvatar).isChecked = app.prefs.isEmojiAvatar()
        findViewById<LinearLayout>(R.id.layout_emojiAvatar).setOnClickListener {
            app.prefs.setEmojiAvatar(!app.prefs.isEmojiAvatar())
            findViewById<Switch>(R.id.switch_emojiAvatar).isChecked = app.prefs.isEmojiAvatar()
        }
    }
}
