package ai.talriren.antiscam

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony

/**
 * Scans incoming SMS the instant they arrive. Multipart messages are joined before scanning.
 */
class SmsReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        if (intent.action != Telephony.Sms.Intents.SMS_RECEIVED_ACTION) return
        val parts = Telephony.Sms.Intents.getMessagesFromIntent(intent) ?: return
        // Multipart SMS arrive as several parts, which are concatenated in order with no
        // separator.
        val body = parts.joinToString("") { it.messageBody ?: "" }
        // All parts share one sender, so the first part's address is used.
        val sender = parts.firstOrNull()?.originatingAddress ?: "unknown"
        if (body.isBlank()) return

        val pending = goAsync()   // keeps the broadcast alive while the scan runs on a background thread
        Thread {
            // finish() sits in finally so the broadcast is released even if the scan throws.
            try { Scanner.scanAndRecord(ctx, "SMS", sender, body) } finally { pending.finish() }
        }.start()
    }
}
