/*
 * Posts scam warnings as high-importance notifications that open MainActivity when tapped. alert
 * calls ensure first, so the channel named by CH is registered before any notification is built
 * for it.
 */
package ai.talriren.antiscam

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

object Notify {
    const val CH = "scam_alerts"

    fun ensure(ctx: Context) {
        val nm = ctx.getSystemService(NotificationManager::class.java)
        // The channel is created only when no channel with this id exists yet.
        if (nm.getNotificationChannel(CH) == null) {
            nm.createNotificationChannel(
                NotificationChannel(CH, "Scam alerts", NotificationManager.IMPORTANCE_HIGH).apply {
                    description = "Warnings about suspicious SMS, WhatsApp messages and links"
                }
            )
        }
    }

    fun alert(ctx: Context, title: String, text: String, id: Int) {
        ensure(ctx)
        // Request code 0 with FLAG_UPDATE_CURRENT means every alert reuses one PendingIntent to
        // MainActivity, and FLAG_IMMUTABLE keeps the intent from being changed by whoever fires
        // it.
        val pi = PendingIntent.getActivity(
            ctx, 0, Intent(ctx, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val n = Notification.Builder(ctx, CH)
            .setSmallIcon(R.drawable.ic_shield)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(Notification.BigTextStyle().bigText(text))
            .setContentIntent(pi)
            .setAutoCancel(true)
            .setCategory(Notification.CATEGORY_ALARM)
            .build()
        // Any exception from posting is swallowed, so the caller's scan still finishes and returns
        // normally.
        try { ctx.getSystemService(NotificationManager::class.java).notify(id, n) } catch (_: Exception) {}
    }
}
