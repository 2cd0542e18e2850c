/*
 * Captures the List<IntruderRecord> type so that Gson can rebuild the stored list.
 */
package app.core

import app.intruder.IntruderRecord
import com.google.gson.reflect.TypeToken

class IntruderListToken : TypeToken<List<IntruderRecord>>()
