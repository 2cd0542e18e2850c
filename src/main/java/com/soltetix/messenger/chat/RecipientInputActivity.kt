/*
 * Lets the user pick a message recipient by searching a contact list fragment. ACTION_SENDTO
 * intents that already name a recipient are forwarded to the chat activity as an smsto URI. Every
 * edit of the search field goes to ContactListFragment.applySearchQuery and then to
 * updateSearchButtons, which decides which of the three buttons beside the field are visible.
 * SearchButtonListener gives those buttons their actions by mode number.
 */
package com.soltetix.messenger.chat

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import app.core.ViewIds
import app.core.WallpaperActivity
import com.soltetix.messenger.main.ContactListFragment
import com.sms.mes.hands.R

class RecipientInputActivity : WallpaperActivity() {

    /**
     * Either the fragment restored by the fragment manager or a new one created in onCreate.
     */
    lateinit var contactListFragment: ContactListFragment

    /**
     * Up first clears a non-empty query, and leaves like Back only when the query is already
     * empty. Both cases report the event as handled.
     */
    override fun onSupportNavigateUp(): Boolean {
        //Clear search, or finish the activity if there is no search query
        if(!TextUtils.isEmpty(findViewById<EditText>(ViewIds.editText_search).text)) {
            findViewById<EditText>(ViewIds.editText_search).also { it.setText(null) }
            return true
        } else {
            onBackPressed()
            return true
        }
    }

    /**
     * Mode 0 clears the field, 1 switches it to the phone keypad and 2 switches it to the text
     * keyboard. Clearing needs no explicit button update because the text watcher runs
     * updateSearchButtons. The keyboard switches leave the text unchanged, so they call it
     * themselves.
     */
    class SearchButtonListener(private val mode: Int, private val activity: RecipientInputActivity) : View.OnClickListener {
        override fun onClick(view: View) {
            when (mode) {
                0 -> activity.findViewById<EditText>(ViewIds.editText_search).setText("")
                1 -> {
                    activity.findViewById<EditText>(ViewIds.editText_search).apply {
                       setInputType(android.text.InputType.TYPE_CLASS_PHONE)
                        activity.updateSearchButtons()
                    }
                }
                2 -> {
                    activity.findViewById<EditText>(ViewIds.editText_search).apply {
                        setInputType(android.text.InputType.TYPE_CLASS_TEXT)
                        activity.updateSearchButtons()
                    }
                }
            }
        }

    }


    /**
     * While text is present, only the clear button shows. With an empty field, only the toggle for
     * the keyboard type not in use shows.
     */
    fun updateSearchButtons() {
        val textLength = findViewById<EditText>(ViewIds.editText_search).text.toString().length
        if (textLength != 0) {
            findViewById<ImageButton>(ViewIds.button_clearSearch).apply { visibility = View.VISIBLE }
            findViewById<ImageButton>(ViewIds.button_keyboardNumeric).apply { visibility = View.GONE }
            findViewById<ImageButton>(ViewIds.button_keyboardAlpha).apply { visibility = View.GONE }
        } else {
            findViewById<ImageButton>(ViewIds.button_clearSearch).apply { visibility = View.GONE }
            // Example: with inputType exactly TYPE_CLASS_PHONE, the numeric button hides and the
            // alpha one shows. Any other input type counts as text and gives the reverse.
            findViewById<ImageButton>(ViewIds.button_keyboardNumeric).apply { visibility = if(this@RecipientInputActivity.findViewById<EditText>(ViewIds.editText_search).inputType == android.text.InputType.TYPE_CLASS_PHONE) View.GONE else View.VISIBLE }
            findViewById<ImageButton>(ViewIds.button_keyboardAlpha).apply { visibility = if(this@RecipientInputActivity.findViewById<EditText>(ViewIds.editText_search).inputType != android.text.InputType.TYPE_CLASS_PHONE) View.GONE else View.VISIBLE }
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if(intent.action == Intent.ACTION_SENDTO && intent.data!!.schemeSpecificPart != null) {
            // The recipient in the scheme-specific part of the incoming URI is reused in a new
            // smsto URI.
            startActivity(Intent(this, app.chatActivityClass).apply { data = Uri.parse("smsto:${intent.data!!.schemeSpecificPart}")})
            finish()
        }

        setContentView(R.layout.activity_recipient_input)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        //Setup contaxt fragment
        contactListFragment = supportFragmentManager.findFragmentById(R.id.frameLayout) as ContactListFragment? ?: ContactListFragment().apply {
            arguments = Bundle().apply { putInt("ARG_MODE", 1) }
        }
        // After recreation the restored fragment is already added, so this check keeps a second
        // copy out of the frame.
        if (!contactListFragment.isAdded) supportFragmentManager.beginTransaction()
            .apply { add(R.id.frameLayout, contactListFragment, null) }
            .commit()


        //Setup UI interactions
        findViewById<ImageButton>(ViewIds.button_clearSearch).setOnClickListener(
            SearchButtonListener(0, this)
        )
        findViewById<ImageButton>(ViewIds.button_keyboardNumeric).setOnClickListener(
            SearchButtonListener(1, this)
        )
        findViewById<ImageButton>(ViewIds.button_keyboardAlpha).setOnClickListener(
            SearchButtonListener(2, this)
        )

        findViewById<EditText>(ViewIds.editText_search).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                //Search
                contactListFragment.applySearchQuery(findViewById<EditText>(ViewIds.editText_search).text.toString())
                // Runs after the query is applied, so button visibility follows the new text
                // length.
                updateSearchButtons()
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { }
        })
        //Set default search mode buttons
        updateSearchButtons()
    }


    override fun onResume() {
        super.onResume()
        // Focus returns to the search field each time the activity comes back to the foreground.
        findViewById<EditText>(ViewIds.editText_search).requestFocus()
    }

}
