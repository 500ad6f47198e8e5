package ai.talriren.antiscam

import android.app.Notification
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification

/**
 * Scans WhatsApp messages by reading their notifications (needs Notification Access).
 *
 * Only the notification's title and text are read; WhatsApp itself is left untouched.
 * Notification bodies may be truncated by Android, so this may not see the whole message.
 */
class NotifListener : NotificationListenerService() {

    companion object {
        val PKGS = setOf("com.whatsapp", "com.whatsapp.w4b")
        val NUM = Regex("^\\+?[\\d\\s\\-().]{7,}$")
        // Message text that starts with a phone number followed by ": "
        val NUMPREFIX = Regex("^\\+?[\\d\\s\\-().]{7,}:\\s")
    }

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        if (sbn.packageName !in PKGS) return
        val n = sbn.notification ?: return
        // Group summaries repeat messages already posted individually, so only the per-message
        // notifications are scanned.
        if (n.flags and Notification.FLAG_GROUP_SUMMARY != 0) return
        val extras = n.extras ?: return
        val title = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString()?.trim() ?: return
        val text = (extras.getCharSequence(Notification.EXTRA_BIG_TEXT)
            ?: extras.getCharSequence(Notification.EXTRA_TEXT))?.toString()?.trim() ?: return
        // Texts under four characters are skipped as too short to judge.
        if (text.length < 4) return
        // WhatsApp names chats by phone number when the contact has no saved name
        if (!NUM.matches(title) && !title.contains("unknown", true) && !NUMPREFIX.containsMatchIn(text)) return

        // Title and text together identify a message, so a re-posted notification with the same
        // content within a day produces the same key and is dropped.
        val key = (title + "|" + text).hashCode().toString()
        if (Store.waSeen(this, key)) return
        Store.waMark(this, key)
        // The scan waits on the server, so it runs off the listener's thread.
        Thread { Scanner.scanAndRecord(this, "WhatsApp", title, text) }.start()
    }
}
