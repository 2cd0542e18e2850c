// Stand-in for the network's side of an SMS and an MMS: the PDUs in which it hands a text to the
// phone, reports a delivery, pushes an MMS notification and hands over the MMS itself.
package device

import java.io.ByteArrayOutputStream
import java.util.Calendar
import java.util.TimeZone

/** Builds 3GPP SMS PDUs (TS 23.040) and MMS PDUs (OMA MMS encapsulation 1.2), as the network sends them to a phone. */
object Pdu {
    fun deliver(from: String, text: String, time: Long): ByteArray {
        val out = ByteArrayOutputStream()
        out.write(0x00)                       // no SMSC address
        out.write(0x04)                       // SMS-DELIVER, no more messages waiting
        out.write(address(from))
        out.write(0x00)                       // protocol identifier
        out.write(0x08)                       // data coding: UCS-2
        out.write(timestamp(time))
        val body = text.take(70).toByteArray(Charsets.UTF_16BE)
        out.write(body.size)
        out.write(body)
        return out.toByteArray()
    }

    /** SMS-STATUS-REPORT: the SMS sent to `to` was received. */
    fun statusReport(to: String, time: Long): ByteArray {
        val out = ByteArrayOutputStream()
        out.write(0x00)                       // no SMSC address
        out.write(0x06)                       // SMS-STATUS-REPORT, no more messages waiting
        out.write(0x00)                       // message reference
        out.write(address(to))
        out.write(timestamp(time))            // service centre time stamp
        out.write(timestamp(time))            // discharge time
        out.write(0x00)                       // status: received by the recipient
        return out.toByteArray()
    }

    private fun address(number: String): ByteArray {
        val digits = number.filter { it.isDigit() }
        return byteArrayOf(digits.length.toByte(), (if (number.startsWith("+")) 0x91 else 0x81).toByte()) + semiOctets(digits)
    }

    private fun timestamp(time: Long): ByteArray {
        val c = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { timeInMillis = time }
        return semiOctets(listOf(c.get(Calendar.YEAR) % 100, c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
            c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND), 0).joinToString("") { "%02d".format(it) })
    }

    /** Digits two to an octet, low nibble first, padded with F. */
    private fun semiOctets(digits: String): ByteArray =
        (digits + if (digits.length % 2 == 1) "F" else "").chunked(2)
            .map { ((it[1].digitToIntOrNull(16) ?: 15) shl 4 or it[0].digitToInt()).toByte() }.toByteArray()

    /** M-Notification.ind, pushed over WAP: an MMS from `from` of that size waits at the location for a day. */
    fun mmsNotification(from: String, location: String, size: Int) = mms(0x82, from) {
        write(byteArrayOf(0x8A.toByte(), 0x80.toByte()))             // message class: personal
        write(0x8E); write(long(size.toLong()))                      // message size
        val day = long(86400)
        write(0x88); write(day.size + 1); write(0x81); write(day)    // expiry: relative, a day
        write(0x83); text(location)                                  // content location
    }

    /** M-Retrieve.conf, what the carrier hands over on download: a text part and, given, an image part of that subtype. */
    fun mmsRetrieve(from: String, time: Long, text: String, image: ByteArray?, imageType: String?) = mms(0x84, from) {
        write(0x85); write(long(time / 1000))  // date
        write(0x84); write(0xA3)                                     // content type: multipart.mixed
        // each part: content type (text/plain with charset utf-8, or the image's), then its content location
        val parts = listOfNotNull(byteArrayOf(0x03, 0x83.toByte(), 0x81.toByte(), 0xEA.toByte(), 0x8E.toByte()) + "text.txt\u0000".toByteArray() to text.toByteArray(),
            image?.let { "image/$imageType\u0000".toByteArray() + 0x8E.toByte() + "image.$imageType\u0000".toByteArray() to it })
        uintvar(parts.size)
        parts.forEach { (headers, data) -> uintvar(headers.size); uintvar(data.size); write(headers); write(data) }
    }

    /** M-Send.conf: the carrier took the sent MMS (status Ok) under that message id. */
    fun mmsSendConf(id: String) = mms(0x81, null) { write(0x92); write(0x80); write(0x8B); text(id) }

    /** Message type, a transaction id, version 1.2 and the sender, then the rest. */
    private fun mms(type: Int, from: String?, rest: ByteArrayOutputStream.() -> Unit): ByteArray = ByteArrayOutputStream().apply {
        write(0x8C); write(type); write(0x98); text("T${System.nanoTime()}"); write(0x8D); write(0x92)
        from?.let { write(0x89); write(it.length + 12); write(0x80); text("$it/TYPE=PLMN") }
        rest()
    }.toByteArray()

    private fun ByteArrayOutputStream.text(s: String) = write("$s\u0000".toByteArray())

    private fun long(v: Long): ByteArray {
        val bytes = generateSequence(v) { (it shr 8).takeIf { it > 0 } }.map { (it and 0xFF).toByte() }.toList().reversed()
        return byteArrayOf(bytes.size.toByte()) + bytes
    }

    private fun ByteArrayOutputStream.uintvar(v: Int) {
        val groups = generateSequence(v) { (it shr 7).takeIf { it > 0 } }.map { it and 0x7F }.toList().reversed()
        groups.forEachIndexed { i, g -> write(if (i < groups.size - 1) g or 0x80 else g) }
    }
}
