package ai.talriren.antiscam

import android.content.Context
import android.content.pm.PackageManager
import android.provider.Telephony

/**
 * Bulk-scans the latest inbox messages that have not been scanned yet. Needs READ_SMS.
 */
object SmsScanner {
    /** @return number of new messages scanned, or -1 if READ_SMS isn't granted.
     *  Runs synchronously, one message after another. */
    fun scanLatest(ctx: Context, limit: Int = 10): Int {
        // -1 lets callers tell a missing permission apart from "nothing new" (0).
        if (ctx.checkSelfPermission(android.Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) return -1
        val seen = Store.seenSms(ctx)
        val cur = ctx.contentResolver.query(
            Telephony.Sms.Inbox.CONTENT_URI,
            arrayOf(Telephony.Sms._ID, Telephony.Sms.ADDRESS, Telephony.Sms.BODY),
            null, null, "date DESC LIMIT $limit"
        ) ?: return 0
        var count = 0
        cur.use {
            while (it.moveToNext()) {
                val id = it.getString(0) ?: continue
                val addr = it.getString(1) ?: "unknown"
                val body = it.getString(2) ?: ""
                if (id in seen || body.isBlank()) continue
                Scanner.scanAndRecord(ctx, "SMS", addr, body)
                // The id is marked even when scanAndRecord returned null, so this bulk scan does
                // not retry that row.
                Store.markSms(ctx, id)
                count++
            }
        }
        return count
    }
}
