/*
 * Carries the List<Category> type so Gson can read a JSON array.
 */
package app.syvaza

import com.google.gson.reflect.TypeToken

class CategoryListType : TypeToken<List<Category>>()
