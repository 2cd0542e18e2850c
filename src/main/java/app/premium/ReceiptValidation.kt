/*
 * Gson model of the receipt service reply; toString lists only the set fields, e.g. error "bad"
 * with expires 0 gives "error=bad".
 */
package app.premium

import com.google.gson.annotations.SerializedName

data class ReceiptValidation(
   @field:SerializedName("error") var error: String? = null,
   @field:SerializedName("msg") var message: String? = null,
   @field:SerializedName("expires") var expires: Long = 0L) {
   override fun toString() = "${if (error != null) "error=$error " else ""}${if (message != null) "msg=$message " else ""}${if (expires != 0L) "expires=$expires " else ""}".trim()
}
