/*
 * Gson model of one category, binding the JSON id and name fields.
 */
package app.syvaza

import com.google.gson.annotations.SerializedName

data class Category(@SerializedName("id")
                    var id: String = "",
                    @SerializedName("name")
                    var name: String = "")
