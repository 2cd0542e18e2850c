package app.core

import androidx.core.app.NotificationCompat

/**
 * Function object that returns the text of a message, usable wherever a (NotificationCompat.MessagingStyle.Message) -> CharSequence
 * is expected.
 */
object MessageTextGetter: (NotificationCompat.MessagingStyle.Message)->CharSequence {
    override fun invoke(msg: NotificationCompat.MessagingStyle.Message): CharSequence {
        return msg.text
    }
}
