/*
 * Builds the list of sticker sets once, when constructed, by probing packaged string and drawable
 * names and downloaded PNG files, and keeps small per-day state in the "sticker"
 * SharedPreferences. The constructor scans the numbered sets first and then puts a Daily Gift set,
 * when one is found, at index 0, so every set index used by the fragments counts from that
 * position. The other methods read only the list size or stored preferences. Dates are kept as
 * yyyyMMdd strings in the default time zone and compared for equality, so each new calendar day
 * resets the once-per-day checks.
 */
package app.sticker

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import app.core.FeatureFlags
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class StickerManager(context: Context) : ArrayList<StickerSet>() {

    val prefs: SharedPreferences = context.getSharedPreferences("sticker", Context.MODE_PRIVATE)

    /**
     * Has no backing field, so every read and write goes straight to prefs. The default -1 leaves
     * every position of the locked set at index 0 disabled in StickerSetFragment.
     */
    var lastStickerIndex: Int
        get()  = prefs.getInt("lastStickerIndex", -1)
        set(value) = prefs.edit().putInt("lastStickerIndex", value).apply()

    fun resolveStickerUri(context: Context, stickerResName: String): Uri? {
        // A downloaded PNG in filesDir takes precedence over a packaged drawable with the same
        // name. For example, sticker_01_00_md.png wins over drawable sticker_01_00_md.
        val downloadFile = File(context.filesDir, "$stickerResName.png")
        if (downloadFile.exists()) {
            return Uri.fromFile(downloadFile)
        }

        // getIdentifier returns 0 when no drawable has this name, and the method then returns
        // null.
        val resId = context.resources.getIdentifier(stickerResName, "drawable", context.packageName)
        if (resId != 0) {
            return Uri.parse("android.resource://${context.packageName}/$resId")
        }

        return null
    }

    init {
        while (true) {
            // size counts sets added so far, so titles sticker_00, sticker_01 and so on are
            // probed; the first missing title, or a title whose set stays empty, ends the scan.
            val stickerSetTitleResId = context.resources.getIdentifier(String.format(Locale.US, "sticker_%02d", size), "string", context.packageName)
            if (stickerSetTitleResId == 0)
                break

            val stickerSet = StickerSet(context.resources.getString(stickerSetTitleResId))

            while (true) {
                val stickerResName = String.format(Locale.US, "sticker_%02d_%02d_", size, stickerSet.size)
                val smResUri = resolveStickerUri(context, stickerResName + "sm")
                val mdResUri = resolveStickerUri(context, stickerResName + "md")
                val lgResUri = resolveStickerUri(context, stickerResName + "lg")
                // Only the first sticker of a set needs a small image, because the pager uses it
                // as the tab icon. Later stickers need only md and lg. The first index missing md
                // or lg ends the set, so a gap at index 2 also hides index 3 and every index after
                // it.
                if ((smResUri != null || stickerSet.isNotEmpty()) && mdResUri != null && lgResUri != null) {
                    stickerSet.add(Sticker(smResUri, mdResUri, lgResUri))
                }
                else {
                    break
                }
            }

            // An empty set is dropped and also stops the outer scan, so a later title such as
            // sticker_05 is never probed if sticker_04 has no stickers.
            if (stickerSet.isNotEmpty()) {
                this.add(stickerSet)
            }
            else break
        }

        // populate special Daily Gift set
        run {
            // Uses the same per-sticker rules as the numbered scan, under the dailygift_NN_
            // prefix.
            val stickerSetTitleResId = context.resources.getIdentifier("sticker_dailygift", "string", context.packageName)
            if (stickerSetTitleResId == 0)
                return@run

            val stickerSet = StickerSet(context.resources.getString(stickerSetTitleResId))

            while (true) {
                val stickerResName = String.format(Locale.US, "dailygift_%02d_", stickerSet.size)
                val smResUri = resolveStickerUri(context, stickerResName + "sm")
                val mdResUri = resolveStickerUri(context, stickerResName + "md")
                val lgResUri = resolveStickerUri(context, stickerResName + "lg")
                if ((smResUri != null || stickerSet.isNotEmpty()) && mdResUri != null && lgResUri != null) {
                    stickerSet.add(Sticker(smResUri, mdResUri, lgResUri))
                }
                else {
                    break
                }
            }

            if (stickerSet.isNotEmpty()) {
                // Inserting at 0 moves every numbered set up by one, so sticker_00 ends up at
                // index 1.
                this.add(0, stickerSet) // show Daily Gift first
            }
        }
    }

    fun isFeatureEnabled(): Boolean {
        // Both conditions are needed: the flag and at least one set that was found.
        return FeatureFlags.stickersEnabled && isNotEmpty()
    }

    fun hasMoreStickers(): Boolean {
        val dailyGiftStickerSet = firstOrNull()
        // Checks the set at index 0, which is the Daily Gift set when one was found. For example,
        // with 5 stickers and lastStickerIndex 2, 2 < 4 gives true; with lastStickerIndex 4 it
        // gives false.
        return dailyGiftStickerSet != null && lastStickerIndex < dailyGiftStickerSet.size - 1
    }

    fun markSuggestDialogShown(show: Boolean) {
        if (show) {
            // Counts calls rather than distinct days, so two calls on the same day add 2.
            prefs.edit()
                    .putInt("suggestDialogDaysShown", prefs.getInt("suggestDialogDaysShown", 0) + 1)
                    .putString("suggestDialogShown", SimpleDateFormat("yyyyMMdd", Locale.US).format(Date()))
                    .apply()
        }
    }

    fun shouldShowSuggestDialog(): Boolean {
        val daysShown = prefs.getInt("suggestDialogDaysShown", 0)
        // After three recorded showings the dialog is never suggested again.
        if (daysShown >= 3) {
            return false
        }

        val shown = prefs.getString("suggestDialogShown", null)
        val dateStr = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date())
        // Returns true when nothing was stored yet (null) or the stored date differs from today.
        return shown != dateStr
    }

    fun shouldShowStickerToday(): Boolean {
        val lastShowed = prefs.getString("lastStickerShowDay", null)
        val dateStr = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date())
        return dateStr != lastShowed
    }

    fun recordStickerShowDay(show: Boolean) {
        if (show) {
            val dateStr = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date())
            prefs.edit().putString("lastStickerShowDay", dateStr).apply()
        }
    }
}
