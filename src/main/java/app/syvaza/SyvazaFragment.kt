/*
 * Fills a tab with one button per category read from remote config, and each button opens the
 * category page in SyvazaActivity. onViewCreated parses the JSON once. The anonymous adapter keeps
 * that list and indexes it by position. Each button gets an icon and label looked up by id, with
 * fallbacks, plus a colour from an eight-colour cycle and a faint tint of that colour behind the
 * row.
 */
package app.syvaza

import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.core.ViewIds
import app.profile.TabFragment
import com.google.gson.Gson
import com.soltetix.messenger.App
import com.soltetix.messenger.syvaza.SyvazaActivity
import com.sms.mes.hands.R

/**
 * Tab title, icon and analytics event are taken from these overrides.
 */
class SyvazaFragment : TabFragment() {
    override fun getTitleRes(): Int
        = R.string.main_syvaza
    override fun getIconRes(): Int
        = R.drawable.ic_games

    override fun getTabType(): App.AnalyticsEvent
        = App.AnalyticsEvent.TabSyvaza

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_syvaza, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Categories are a JSON array in remote config key syvazaCategories; malformed JSON throws,
        // an empty array shows no rows.
        val categories = Gson().fromJson<List<Category>>(App.from(view.context).remoteConfig.getString("syvazaCategories"), CategoryListType().type)

        // The layout manager is set before the adapter so rows can be laid out as soon as they
        // bind.
        requireView().findViewById<RecyclerView>(ViewIds.recyclerView).layoutManager = LinearLayoutManager(context)
        // The adapter keeps the list parsed above, so remote config changes show only when the
        // view is created again.
        requireView().findViewById<RecyclerView>(ViewIds.recyclerView).adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun getItemCount(): Int {
                return categories.size
            }

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
                // The RecyclerView is passed as parent for layout params but not attached to,
                // since the RecyclerView adds the row itself.
                return CategoryViewHolder(this, layoutInflater.inflate(R.layout.list_item_syvaza_category, requireView().findViewById<RecyclerView>(ViewIds.recyclerView), false))
            }

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                val category = categories[position]
                val button = holder.itemView.findViewById<Button>(R.id.button)
                // Icon and label are looked up by the name "syvaza_cat" plus id; a miss returns 0
                // and falls back to syvaza_cat0 and the configured name.
                val iconId = button.context.resources.getIdentifier("syvaza_cat" + category.id, "drawable", button.context.packageName)
                button.setCompoundDrawablesRelativeWithIntrinsicBounds(if (iconId == 0) R.drawable.syvaza_cat0 else iconId, 0, 0, 0)
                val nameId = button.context.resources.getIdentifier("syvaza_cat" + category.id, "string", button.context.packageName)
                button.text = if (nameId == 0) category.name else getString(nameId)
                // Cycles through eight consecutive colour ids from syvaza_cat_color0. Position 10
                // gives 10 % 8 = 2, the third colour.
                val color = ResourcesCompat.getColor(resources, position % 8 + R.color.syvaza_cat_color0, null)
                button.setTextColor(color)
                // Row background is a translucent version of the text colour
                ViewCompat.setBackgroundTintList(holder.itemView, ColorStateList.valueOf(color and 0xffffff or 0x33000000))
                // The title sent is the label shown on the button, so it is localised when a
                // string resource matched. The URL is built from the category id.
                button.setOnClickListener {
                    startActivity(Intent(requireContext(), SyvazaActivity::class.java)
                            .putExtra("com.soltetix.messenger.WebActivity.EXTRA_TITLE",
                                    button.text.toString())
                            .putExtra("com.soltetix.messenger.WebActivity.EXTRA_URL",
                                    "https://www.syvaza.com/category/" + category.id))
                }
            }
        }
    }
}
