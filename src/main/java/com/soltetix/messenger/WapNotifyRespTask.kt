package com.soltetix.messenger

import android.app.Activity
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.telephony.SmsManager
import android.util.Log
import app.ads.ui.ImageFiles
import com.google.android.mms.MmsException
import com.google.android.mms.pdu_alt.NotifyRespInd
import com.google.android.mms.pdu_alt.PduComposer
import com.google.android.mms.pdu_alt.PduHeaders
import java.io.File
import java.io.IOException

/**
 * Encodes a NotifyResp PDU for transactionId, writes it to a temporary file and hands it to
 * SmsManager on a background thread. Exceptions of type MmsException and IOException are logged, and nothing
 * is sent when they occur before the send call.
 */
class WapNotifyRespTask(val context: Context, val transactionId: ByteArray) : AsyncTask<Unit, Unit, Unit>() {
    override fun doInBackground(vararg params: Unit) {
        try {
            // MMS version 1.2 (0x12), status "retrieved" (0x81)
            val resp = NotifyRespInd(PduHeaders.MMS_VERSION_1_2, transactionId, PduHeaders.STATUS_RETRIEVED)

            val file = ImageFiles(context).createImageFile(".dat")
            val pdu = PduComposer(context, resp).make()
            val uri = ImageFiles.writeImage(context, pdu, file)

            // The file path travels in the intent so the receiver can delete the PDU file once the
            // send completes.
            val intent = Intent(context, NotifyRespSentReceiver::class.java).setData(uri)
                    .putExtra(NotifyRespSentReceiver.EXTRA_FILE, file.path)
            // The file's uri as data keeps each task's pending intent apart, so FLAG_CANCEL_CURRENT
            // cancels no earlier send and the extra carries this task's path.
            val pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT)

            val smsManager = SmsManager.getDefault()
            smsManager.sendMultimediaMessage(context, uri, null, null, pendingIntent)

            App.logDebug("WapNotifyRespTask.doInBackground", "Sending MMS NotifyResp.ind")
        }
        catch (e: MmsException) {
            App.logError("WapNotifyRespTask.doInBackground", e)
        }
        catch (e: IOException) {
            App.logError("WapNotifyRespTask.doInBackground", e)
        }

    }

    class NotifyRespSentReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A failed send is only logged, with no retry, and the file is still deleted below.
            if (resultCode != Activity.RESULT_OK) {
                Log.e(NotifyRespSentReceiver::class.java.name, "MMS NotifyResp.ind send failed: $resultCode")
            }

            // The temporary PDU file is no longer needed once the send has finished
            File(intent.getStringExtra(EXTRA_FILE)).delete()
        }

        companion object {
            const val EXTRA_FILE = "file_path"
        }
    }
}
