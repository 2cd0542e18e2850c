/*
 * Shows one MMS image full screen under the sender's contact name, and lets the user save it.
 * onCreate reads the number and message id from the intent and starts two cursor loaders: 0 looks
 * the number up in the contacts, and 1 queries the app's provider for the message. onLoadFinished
 * routes each result by loader id and hands the message row to DetailImageTask. Saving goes
 * through downloadImage and resumes from onRequestPermissionsResult under request code 1.
 */
package com.soltetix.messenger.chat

import android.Manifest
import android.content.ContentUris
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.provider.ContactsContract
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.loader.app.LoaderManager
import androidx.loader.content.CursorLoader
import androidx.loader.content.Loader
import app.core.PermissionRequestListener
import app.core.ViewIds
import app.core.WallpaperActivity
import app.chat.actions.DetailImageTask
import app.chat.actions.MessageViewHolder
import app.mms.db.Message2
import app.ads.ui.ContactAvatars
import app.ads.ui.PhoneFormatter
import com.soltetix.messenger.App
import com.soltetix.messenger.db.Provider
import com.ortiz.touch.TouchImageView
import com.sms.mes.hands.R

class MmsDetailActivity : WallpaperActivity(), LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Media to save; downloadImage returns at once while this is null.
     */
    var mediaItem: Message2.Media? = null
    /**
     * Set in onCreate before any loader starts, because the contact query and the action bar
     * subtitle both read it.
     */
    lateinit var number: String

    fun findCachedViewById(id: Int): View? = findViewById(id)



    /**
     * Loader ids match onCreateLoader: 0 is the contact lookup and 1 is the message query. Only
     * the first row of each cursor is read.
     */
    override fun onLoadFinished(loader: Loader<Cursor>, data: Cursor?) {
        if(loader.id == 0) {
            //Contact Loader
            if(data != null && data.moveToFirst()) {
                // With no contact match, the title keeps the formatted number set in onCreate.
                supportActionBar?.also {
                    it.title = ContactAvatars.getDisplayName(data)
                    it.subtitle = PhoneFormatter.toInternational(this, number)
                }
            }
        } else if(loader.id == 1) {
            //MMS Loader
            if(data != null && data.moveToFirst()) {
                //Mms found
                val msg = Message2(data)
                // The task runs on the shared thread pool, so the UI thread does not block. When
                // no message row comes back, a placeholder drawable is shown instead.
                DetailImageTask(this, msg)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
            } else {
                //Fallback image
                findViewById<TouchImageView>(ViewIds.image_detail).apply { setImageResource(R.drawable.ic_image_circle) }
            }
        }
    }
    override fun onLoaderReset(loader: Loader<Cursor>) { }


    /**
     * Saves only while the write permission is held. Otherwise it shows a rationale dialog or asks
     * directly, both with request code 1, which onRequestPermissionsResult uses to call this
     * method again.
     */
    fun downloadImage() {
        if(mediaItem == null) return
        val rationale = "${getString(R.string.app_permissionRationale_storage)} \uD83D\uDE18"

        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            val iv = findViewById<TouchImageView>(ViewIds.image_detail)
            MessageViewHolder.SaveImageTask(iv).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mediaItem)
        } else if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            AlertDialog.Builder(this)
                .setMessage(rationale)
                .setPositiveButton(R.string.app_ok, PermissionRequestListener(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, 1))
                .show()
        } else {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 1)
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mms_detail)
        setSupportActionBar(findViewById(ViewIds.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        //Setup args
        if(intent.hasExtra("com.soltetix.messenger.chat.MmsDetailActivity.MESSAGE_ID") && intent.hasExtra("com.soltetix.messenger.chat.MmsDetailActivity.EXTRA_NUMBER")) {
            number = intent.getStringExtra("com.soltetix.messenger.chat.MmsDetailActivity.EXTRA_NUMBER")!!
            supportActionBar?.title = PhoneFormatter.toInternational(this, number)

            //Start Loaders
            LoaderManager.getInstance(this).initLoader(0, null, this)
            // restartLoader drops any earlier message cursor and queries again on each create.
            // initLoader above reuses a contact result kept across recreation.
            LoaderManager.getInstance(this).restartLoader(1, null, this)
        } else {
            // Both extras are required, because without them number stays unset. The activity logs
            // the problem and closes instead of starting loaders.
            App.logError("MmsDetailActivity.onCreate", IllegalArgumentException("Intent missing extra data"))
            finish()
        }
    }


    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.mms_detail, menu)
        return super.onCreateOptionsMenu(menu)
    }
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item?.itemId) {
            R.id.action_download -> {
                downloadImage()
                return true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }


    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Every grant must be positive. An empty grantResults array also passes, and downloadImage
        // then checks the permission again itself.
        if(requestCode == 1 && !grantResults.any { it != PackageManager.PERMISSION_GRANTED }) {
            downloadImage()
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }


    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
        return if(id == 0) {
            //Contact info loader
            val uri = ContactsContract.PhoneLookup.CONTENT_FILTER_URI.run { Uri.withAppendedPath(this, Uri.encode(number)) }
            // Rows are sorted by display name, so when several contacts share the number,
            // onLoadFinished shows the first one alphabetically.
            CursorLoader(this, uri, null, null, null, ContactsContract.Contacts.DISPLAY_NAME)
        } else {
            //MMS loader
            val id = intent.getLongExtra("com.soltetix.messenger.chat.MmsDetailActivity.MESSAGE_ID", 0)
            // Any id other than 0 builds the message query. The id defaults to 0, but onCreate
            // starts loaders only once MESSAGE_ID is present.
            val uri = ContentUris.withAppendedId(Provider.contentUri, id)
            return CursorLoader(this, uri, null, null, null, null)
        }
    }

}
