/*
 * Reformats phone number strings with libphonenumber, using the SIM's country code as the default
 * region when parsing. Both format methods take the same path: short input, and any input whose
 * parsing or formatting throws, comes back unchanged. The SIM country is looked up once and cached
 * in simCountryIso for later calls.
 */
package app.ads.ui

import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.google.i18n.phonenumbers.Phonenumber
import android.content.Context
import android.os.Build
import android.telephony.TelephonyManager
import java.util.Locale

object PhoneFormatter {
    val phoneNumberUtil: PhoneNumberUtil = PhoneNumberUtil.getInstance()
    var simCountryIso: String? = null

    fun toE164(context: Context, phoneNumber: String): String {
        // Inputs of six characters or fewer are returned as they are, without parsing.
        if (phoneNumber.length <= 6) return phoneNumber
        var result = phoneNumber
        try {
            // Any exception from parse or format is swallowed, so result keeps the original input.
            val number: Phonenumber.PhoneNumber = phoneNumberUtil.parse(phoneNumber, getSimCountryIso2(context)?.uppercase(Locale.getDefault()))
            result = phoneNumberUtil.format(number, PhoneNumberUtil.PhoneNumberFormat.E164)
        } catch (ignored: Exception) {}
        return result
    }

    fun toInternational(context: Context, phoneNumber: String): String {
        if (phoneNumber.length <= 6) return phoneNumber
        var result = phoneNumber
        try {
            val number: Phonenumber.PhoneNumber = phoneNumberUtil.parse(phoneNumber, getSimCountryIso2(context)?.uppercase(Locale.getDefault()))
            result = phoneNumberUtil.format(number, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL)
        } catch (ignored: Exception) {}
        return result
    }

    fun getSimCountryIso2(context: Context): String? {
        // The SIM country is queried only on API 21 and up, and only while nothing is cached. On
        // older versions it stays null, and parse gets no default region.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && simCountryIso == null) simCountryIso = (context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).simCountryIso
        return simCountryIso
    }
}

/**
 * Extension shortcut so code holding a Context can call toE164(number) directly.
 */
fun Context.toE164(phoneNumber: String) = PhoneFormatter.toE164(this, phoneNumber)
