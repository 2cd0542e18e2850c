package com.soltetix.messenger.main

import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.core.ViewIds
import app.core.WallpaperActivity
import app.profile.SimListAdapter
import com.sms.mes.hands.R

/**
 * The SIM used for sending: one row per active subscription and "always ask" (SimListAdapter).
 */
class SettingsSimActivity : WallpaperActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings_sim)
        setSupportActionBar(findViewById<Toolbar>(ViewIds.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        findViewById<RecyclerView>(ViewIds.recyclerView).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(ViewIds.recyclerView).adapter = SimListAdapter(this, app.activeSubscriptions, app.prefs)
    }
}
