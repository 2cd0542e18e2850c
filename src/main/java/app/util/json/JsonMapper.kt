package app.util.json

import com.google.gson.Gson

/** Writes objects as JSON. */
class JsonMapper {
    fun toJson(value: Any): String = Gson().toJson(value)
}
