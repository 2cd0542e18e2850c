/*
 * Wraps SharedPreferences with typed getters and setters for app settings. Some settings are keyed
 * per chat address or per name by appending it to a fixed key prefix. Every write goes through
 * apply, so reads see it straight away while saving to disk happens asynchronously. Several
 * setters remove the key instead of writing a value when the value equals the getter's default, so
 * reads come out the same either way. List-valued settings are stored as comma-joined strings or
 * as Gson JSON.
 */
package app.core

import android.content.SharedPreferences
import app.intruder.IntruderRecord
import com.google.gson.Gson
import com.soltetix.messenger.App
import java.util.Date
import kotlin.math.abs

/**
 * Holds no state beyond the preferences object, and each getter reads the preferences afresh.
 */
class PrefsStore(private val prefs: SharedPreferences) {
    val password: String?
        get() = prefs.getString("password", null)

    fun getAppStartCount(): Int = prefs.getInt("appStartCount", 0)

    fun setAppStartCount(value: Int) {
        prefs.edit().putInt("appStartCount", value).apply()
    }

    fun isPasswordEmoji(): Boolean = prefs.getBoolean("passwordEmoji", false)

    fun getAvatarIndex(): Int = prefs.getInt("avatarIndex", 0)

    fun isDeliveryReport(): Boolean = prefs.getBoolean("deliveryReport", true)

    fun isEmojiAvatar(): Boolean = prefs.getBoolean("emojiAvatar", false)

    fun isInappSounds(): Boolean = prefs.getBoolean("inappSounds", true)

    fun getPasswordReset(): Long = prefs.getLong("passwordReset", 0)

    /**
     * Null removes the key, so password reads back as null.
     */
    fun setPassword(value: String?) {
        (if (value == null) prefs.edit().remove("password") else prefs.edit()
            .putString("password", value))
            .apply()
    }

    fun markScreenOpened(name: String) {
        prefs.edit().putBoolean("screenOpened$name", true).apply()
    }

    fun getPrefs(): SharedPreferences = prefs

    /**
     * Premium holds only while the stored expiry, in epoch milliseconds as
     * System.currentTimeMillis uses, lies in the future. The default of 0 never counts as premium.
     */
    fun isPremium(): Boolean =
        premiumExpires > System.currentTimeMillis()

    fun isPremiumShownToday(): Boolean {
        // True only when the stored day string equals today's date formatted with App.DATE_FORMAT,
        // so the flag lapses by itself the next day.
        val date = prefs.getString("premiumShowedDate", "")
        return date == App.DATE_FORMAT.format(Date())
    }

    fun isProfileShown(): Boolean = prefs.getBoolean("profileShown", false)

    fun isQuickReply(): Boolean = prefs.getBoolean("quickReply", true)

    fun isRateUsShownToday(): Boolean {
        val date = prefs.getString("rateUsShownToday", null)
        return App.DATE_FORMAT.format(Date()) == date
    }

    fun isRatedApp(): Boolean = prefs.getBoolean("ratedApp", false)

    fun isScreenOpened(name: String): Boolean = prefs.getBoolean("screenOpened$name", false)

    /**
     * True stores today's formatted date, which isRateUsShownToday compares against, so the flag
     * counts only for that day. False removes the key.
     */
    fun setRateUsShownToday(value: Boolean) {
        (if (value) prefs.edit().putString("rateUsShownToday", App.DATE_FORMAT.format(Date()))
         else prefs.edit().remove("rateUsShownToday"))
            .apply()
    }

    fun isFeatureSeen(name: String): Boolean = prefs.getBoolean("featureSeen_$name", false)

    fun markFeatureSeen(name: String) {
        prefs.edit().putBoolean("featureSeen_$name", true).apply()
    }

    fun isIntruderSelfie(): Boolean = prefs.getBoolean("intruderSelfie", false)

    fun getIntruderRecords(): List<IntruderRecord> {
        // A missing key falls back to the JSON text [], which gives an empty list. The result is
        // copied into a mutable list.
        val json = prefs.getString("intruderRecords", "[]")
        val type = IntruderListToken().type
        return Gson().fromJson<List<IntruderRecord>>(json, type).toMutableList()
    }

    fun setIntruderRecords(records: List<IntruderRecord>) {
        prefs.edit().putString("intruderRecords", Gson().toJson(records)).apply()
    }

    fun getResourceEtag(resourceId: String): String? =
        prefs.getString("resourceEtag_$resourceId", null)

    fun setResourceEtag(resourceId: String, etag: String) {
        prefs.edit().putString("resourceEtag_$resourceId", etag).apply()
    }

    fun removeResourceEtag(resourceId: String) {
        prefs.edit().remove("resourceEtag_$resourceId").apply()
    }

    /**
     * -1 is the "no colour chosen" sentinel. Otherwise a colour is derived from the hash, e.g.
     * hash -37 gives -37 % 15 = -7, and abs 7.
     */
    fun getChatColorIndex(address: String): Int {
        // Results lie between 0 and 14, because the remainder by 15 has an absolute value of at
        // most 14. A stored index is returned as is.
        val index = prefs.getInt("chatColorIndex$address", -1)
        // Without a stored colour the index is derived from the number's hash
        return if (index == -1) abs(address.hashCode() % 15) else index
    }

    fun setChatColorIndex(address: String, index: Int) {
        prefs.edit().putInt("chatColorIndex$address", index).apply()
    }

    fun getWallpaperFileName(address: String): String? =
        prefs.getString("wallpaperFileName$address", null)

    fun setWallpaperFileName(address: String, filename: String?) {
        // A null filename removes the key in SharedPreferences, so the getter returns null again.
        prefs.edit().putString("wallpaperFileName$address", filename).apply()
    }

    fun isChatBlocked(address: String): Boolean =
        prefs.getBoolean("chatBlocked$address", false)

    fun setChatBlocked(address: String, value: Boolean) {
        // False removes the key rather than storing false, and reads give false either way.
        if (!value)
            prefs.edit().remove("chatBlocked$address").apply()
        else prefs.edit().putBoolean("chatBlocked$address", value).apply()
    }

    fun isChatMuted(address: String): Boolean =
        prefs.getBoolean("chatMuted$address", false)

    fun getSubscriptionId(): Int = prefs.getInt("subscriptionId", -1)

    fun isWalkingModeShown(): Boolean = prefs.getBoolean("walkingModeShown", false)

    fun getRecentlyUsedEmoji(): List<String> {
        val items = prefs.getString("recentlyUsedEmoji", "")
        // Items are split on commas, so the stored text a,b gives [a, b]. A missing or empty value
        // gives a new empty list.
        return if (items.isNullOrEmpty()) mutableListOf() else items.split(",").toMutableList()
    }

    fun setConversationContactCacheReloaded(value: Long) {
        prefs.edit().putLong("conversationContactCacheReloaded181031", value).apply()
    }

    /**
     * Zero removes the key, which matches the getter's default of 0.
     */
    fun setPasswordReset(value: Long) {
        (if (value != 0L) prefs.edit().putLong("passwordReset", value) else prefs.edit()
            .remove("passwordReset"))
            .apply()
    }

    fun setEmojiAvatar(value: Boolean) {
        (if (value) prefs.edit()
            .putBoolean("emojiAvatar", value) else prefs.edit().remove("emojiAvatar"))
            .apply()
    }

    fun removeNotificationMessageId(value: Long) {
        // Reads the list, removes the first matching id and writes the list back only when the id
        // was there.
        val notificationMessageIds = this.notificationMessageIds
        if (notificationMessageIds.contains(value)) {
            notificationMessageIds.remove(value)
            this.notificationMessageIds = notificationMessageIds
        }
    }

    var appStartPremium: Int
        get() = prefs.getInt("appStartPremium", 0)
        set(value) {
            prefs.edit().putInt("appStartPremium", value).apply()
        }

    var chatBackCount: Int
        get() = prefs.getInt("chatBackCount", 0)
        set(value) {
            prefs.edit().putInt("chatBackCount", value).apply()
        }

    var keyboardHeight: Int
        get() = prefs.getInt("keyboardHeight", 0)
        set(value) {
            prefs.edit().putInt("keyboardHeight", value).apply()
        }

    var notificationMessageIds: MutableList<Long>
        get() {
            val idsString = prefs.getString("notificationMessageIds", "")
            return if (idsString.isNullOrEmpty()) {
                mutableListOf()
            } else {
                // Ids are stored as comma-joined decimals, so 5,9 reads back as [5, 9]. Writing an
                // empty list stores empty text, which reads back as an empty list.
                idsString.split(",").map { it.toLong() }.toMutableList()
            }
        }
        set(value) {
            prefs.edit().putString("notificationMessageIds", value.joinToString(",")).apply()
        }

    var premiumExpires: Long
        get() = prefs.getLong("premiumExpires", 0)
        set(value) {
            prefs.edit().putLong("premiumExpires", value).apply()
        }
    /** Replies the user saved for the quick-reply bar, kept comma-joined like the recent emoji. */
    val quickReplies: List<String>
        get() = prefs.getString("quickReplies", "").let { if (it.isNullOrEmpty()) emptyList() else it.split(",") }

    var session: String?
        get() = prefs.getString("session", null)
        set(value) {
            // Setting null removes the stored session.
            prefs.edit().putString("session", value).apply()
        }

    fun isPremiumHidden(): Boolean = prefs.getBoolean("premiumHidden", false)

    fun downloadAvatars(): Boolean = prefs.getBoolean("downloadAvatars", true)

    var isWalkingMode: Boolean
        get() = prefs.getBoolean("walkingMode", false)
        set(value) {
            prefs.edit().putBoolean("walkingMode", value).apply()
        }
}
