// Stand-in for the network's side of an SMS: the PDU in which it hands a text to the phone.
package device

import java.io.ByteArrayOutputStream
import java.util.Calendar
import java.util.TimeZone

/** Builds a 3GPP SMS-DELIVER PDU (TS 23.040), the form in which the network hands an SMS to a phone. */
object Pdu {
    fun deliver(from: String, text: String, time: Long): ByteArray {
        val out = ByteArrayOutputStream()
        out.write(0x00)                       // no SMSC address
        out.write(0x04)                       // SMS-DELIVER, no more messages waiting
        val digits = from.filter { it.isDigit() }
        out.write(digits.length)
        out.write(if (from.startsWith("+")) 0x91 else 0x81)
        out.write(semiOctets(digits))
        out.write(0x00)                       // protocol identifier
        out.write(0x08)                       // data coding: UCS-2
        val c = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { timeInMillis = time }
        out.write(semiOctets(listOf(c.get(Calendar.YEAR) % 100, c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
            c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND), 0).joinToString("") { "%02d".format(it) }))
        val body = text.take(70).toByteArray(Charsets.UTF_16BE)
        out.write(body.size)
        out.write(body)
        return out.toByteArray()
    }

    /** Digits two to an octet, low nibble first, padded with F. */
    private fun semiOctets(digits: String): ByteArray =
        (digits + if (digits.length % 2 == 1) "F" else "").chunked(2)
            .map { ((it[1].digitToIntOrNull(16) ?: 15) shl 4 or it[0].digitToInt()).toByte() }.toByteArray()
}
