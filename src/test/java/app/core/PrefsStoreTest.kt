/*
 * Tests the premium expiry check and the per-address chat colour index in PrefsStore, each against
 * a fresh SharedPreferences file.
 */
package app.core

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PrefsStoreTest {
    private val prefs = PrefsStore(RuntimeEnvironment.getApplication().getSharedPreferences("test", Context.MODE_PRIVATE))

    @Test
    fun premiumHoldsOnlyUntilTheExpiry() {
        // Nothing stored yet, so premium is off.
        assertFalse(prefs.isPremium())
        prefs.premiumExpires = System.currentTimeMillis() + 60_000
        assertTrue(prefs.isPremium())
        // One millisecond in the past already counts as expired.
        prefs.premiumExpires = System.currentTimeMillis() - 1
        assertFalse(prefs.isPremium())
    }

    @Test
    fun chatColourIsTheStoredIndexElseDerivedFromTheAddress() {
        // "Aa" and "BB" share hash 2112: 2112 % 15 = 12
        assertEquals(12, prefs.getChatColorIndex("Aa"))
        // hash Int.MIN_VALUE still gives an index in 0..14
        val minHash = "polygenelubricants"
        assertEquals(Int.MIN_VALUE, minHash.hashCode())
        // Int.MIN_VALUE % 15 is -8, and the expected 8 is its magnitude (floorMod would give 7).
        assertEquals(8, prefs.getChatColorIndex(minHash))
        // A stored index overrides the one derived from the hash (12 for "Aa").
        prefs.setChatColorIndex("Aa", 3)
        assertEquals(3, prefs.getChatColorIndex("Aa"))
    }
}
