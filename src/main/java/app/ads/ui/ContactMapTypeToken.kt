/*
 * Gives Gson the runtime type of a map from thread id to contact, used to read the cache file.
 */
package app.ads.ui

import com.google.gson.reflect.TypeToken

class ContactMapTypeToken : TypeToken<Map<Long, ConversationContactCache.Contact>>()
