package com.soltetix.messenger.chat

import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
import android.util.TypedValue
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.chat.actions.ColourViewHolder
import app.core.ViewIds
import app.core.WallpaperActivity
import com.sms.mes.hands.R
import androidx.core.content.res.ResourcesCompat

/** Activity to allow user to select plain colour to be used for conversation wallpaper */
class WallpaperColourActivity : WallpaperActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wallpaper_colour)
        setSupportActionBar(findViewById(ViewIds.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Get padding (8dp) to use when creating colour swatch views
        val padding = (8f * resources.displayMetrics.density).toInt()

        // Set up the RecyclerView
        findViewById<RecyclerView>(ViewIds.recyclerView).let { recyclerView ->
            recyclerView.layoutManager = GridLayoutManager(this, 4)
            // With 4 columns, each row holds the four alpha levels of one colour.
            recyclerView.adapter = object : RecyclerView.Adapter<ColourViewHolder>() {

                // Do not inflate item layouts here, construct item views in code
                override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ColourViewHolder {
                    // Here `this` is the adapter; the activity is reached through
                    // this@WallpaperColourActivity.
                    return ColourViewHolder(
                        this,
                        ImageView(this@WallpaperColourActivity).apply {
                            setImageResource(R.drawable.circle)
                            setPadding(padding, padding, padding, padding)
                            val outValue = TypedValue()
                            // Passing true resolves references, so resourceId points at the actual
                            // background drawable.
                            theme.resolveAttribute(R.attr.selectableItemBackgroundBorderless, outValue, true)
                            setBackgroundResource(outValue.resourceId)
                        }
                    )
                }

                // Hard code 60 swatches (15 colours, each with 4 levels of alpha)
                override fun getItemCount(): Int { return 60 }
                override fun onBindViewHolder(holder: ColourViewHolder, position: Int) {

                    // Colour resource chosen by position / 4, alpha lowered by a quarter for each step of position % 4
                    var colour = ResourcesCompat.getColor(resources, position.div(4) + R.color.chat_colour_0, null)
                    // Alpha is (4 - position % 4) * 255 / 4. Position 6 gives 2 * 255 / 4 = 127
                    // (0x7F), a remainder of 0 gives 255, and 3 gives 63. The RGB bits come from
                    // the resource colour.
                    colour = ((4 - position.rem(4)).times(255).div(4).shl(24)).or(colour.and(0xffffff))
                    (holder.itemView as ImageView).setColorFilter(PorterDuffColorFilter(colour, PorterDuff.Mode.SRC_IN))
                    holder.itemView.setOnClickListener {
                        // The colour captured for this position is returned as an Int extra.
                        setResult(RESULT_OK, Intent().putExtra("com.soltetix.messenger.chat.EXTRA_COLOUR", colour)
                        )
                        finish()
                    }
                }
            }
        }
    }
}
