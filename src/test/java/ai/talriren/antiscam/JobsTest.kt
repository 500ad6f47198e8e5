package ai.talriren.antiscam

import android.Manifest.permission.READ_SMS
import android.app.Notification
import android.app.NotificationManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.os.Process
import android.provider.Telephony
import android.service.notification.StatusBarNotification
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class JobsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val alerts get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
    private lateinit var server: HttpServer

    private fun point(path: String = "") =
        System.setProperty("antiscam.server", "http://127.0.0.1:${server.address.port}$path")

    @Before fun up() { server = ScanServer.start(0); point() }
    @After fun down() = server.stop(0)

    /** Waits for the app's background threads, then runs what they posted to the main thread. */
    private fun settle() {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.getAllStackTraces().keys.filter { it.name.startsWith("Thread-") }.forEach { it.join(10000) }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** One part of a multipart SMS-DELIVER PDU from an international number, in UTF-16 (DCS 08). */
    private fun pdu(from: String, text: String, seq: Int, of: Int): ByteArray {
        val digits = from.removePrefix("+")
        val address = (if (digits.length % 2 == 1) digits + "F" else digits).chunked(2).joinToString("") { it.reversed() }
        val data = "05000307%02X%02X".format(of, seq) + text.toByteArray(Charsets.UTF_16BE).joinToString("") { "%02X".format(it) }
        val hex = "0044%02X91".format(digits.length) + address + "000862211161000000" + "%02X".format(data.length / 2) + data
        return hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
    }

    private fun sms(from: String, vararg parts: String) {
        app.sendBroadcast(Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION).putExtra("format", "3gpp")
            .putExtra("pdus", parts.mapIndexed { i, t -> pdu(from, t, i + 1, parts.size) }.toTypedArray<Any>()))
        settle()
    }

    @Test fun incomingSmsIsJoinedScannedAndAlerted() {
        sms("+447700900123", "URGENT: your account is suspended. ", "Log in at http://203.0.113.7/login")
        val r = Store.results(app).getJSONObject(0)
        assertEquals("URGENT: your account is suspended. Log in at http://203.0.113.7/login", r.getString("snippet"))
        assertEquals(listOf("SMS", "+447700900123", "red"), listOf(r["source"], r["sender"], r["verdict"]))
        assertTrue(r.getString("detail").startsWith("Likely a scam\n• Dangerous link: 203.0.113.7"))
        assertEquals(1, alerts.size)
        assertEquals(MainActivity::class.java.name, shadowOf(alerts[0].contentIntent).savedIntent.component!!.className)

        sms("+447700900456", "See you at the cafe at six")
        sms("+447700900456", "See you at the cafe at six")
        assertEquals(2, Store.results(app).length())
        assertEquals("green", Store.results(app).getJSONObject(0)["verdict"])
        assertEquals(1, alerts.size)
    }

    private fun whatsApp(listener: NotifListener, title: String, text: String, flags: Int = 0) {
        val n = Notification.Builder(app, "chat").setContentTitle(title).setContentText(text).build()
        n.flags = n.flags or flags
        listener.onNotificationPosted(StatusBarNotification("com.whatsapp", "com.whatsapp", 1, null, 0, 0, n, Process.myUserHandle(), null, 0))
        settle()
    }

    @Test fun whatsAppFromUnknownNumberIsScanned() {
        val listener = Robolectric.buildService(NotifListener::class.java).create().get()
        whatsApp(listener, "Mum", "Dinner at eight?")
        whatsApp(listener, "+44 7700 900123", "2 new messages", Notification.FLAG_GROUP_SUMMARY)
        whatsApp(listener, "+44 7700 900123", "Hi!")
        assertEquals(0, Store.results(app).length())
        whatsApp(listener, "+44 7700 900123", "Congratulations, you won a prize! Pay the fee at bit.ly/gift")
        val r = Store.results(app).getJSONObject(0)
        assertEquals(listOf("WhatsApp", "+44 7700 900123", "red"), listOf(r["source"], r["sender"], r["verdict"]))
        assertEquals(1, alerts.size)
    }

    /** Android's SMS provider, which the host holds; its rows are the inbox, newest first. */
    class Inbox : ContentProvider() {
        private val rows = listOf(
            mapOf("_id" to "2", "address" to "+15550100", "body" to "Your parcel fee is unpaid, pay at bit.ly/parcel"),
            mapOf("_id" to "1", "address" to "Bank", "body" to "Your statement is ready"))
        override fun onCreate() = true
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(p).apply { rows.forEach { r -> addRow(p!!.map { r[it] }) } }
        override fun getType(uri: Uri) = null
        override fun insert(uri: Uri, v: ContentValues?) = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    @Test fun inboxScanFromTheMainScreen() {
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val status = screen.findViewById<TextView>(R.id.status)
        screen.findViewById<TextView>(R.id.scan).performClick(); settle()
        assertEquals(listOf(READ_SMS), shadowOf(screen).lastRequestedPermission.requestedPermissions.toList())

        Robolectric.setupContentProvider(Inbox::class.java, "sms")
        shadowOf(app).grantPermissions(READ_SMS)
        screen.findViewById<TextView>(R.id.scan).performClick(); settle()
        assertEquals("New messages scanned: 2", status.text.toString())
        val history = screen.findViewById<TextView>(R.id.history).text.toString()
        assertTrue(history, history.startsWith("GREEN · SMS from Bank\nNo warning signs found\n\nRED · SMS from +15550100"))
        screen.findViewById<TextView>(R.id.scan).performClick(); settle()
        assertEquals("New messages scanned: 0", status.text.toString())
    }

    @Test fun failedScansRecordNothingAndAreRetried() {
        server.stop(0)
        assertNull(Scanner.scanAndRecord(app, "SMS", "Bank", "Pay the fee today"))
        up(); point("/missing")
        assertNull(Scanner.scanAndRecord(app, "SMS", "Bank", "Pay the fee today"))
        point()
        assertNotNull(Scanner.scanAndRecord(app, "SMS", "Bank", "Pay the fee today"))
        assertEquals(1, Store.results(app).length())
    }

    @Test fun historyAndDedupeAreCappedAndAged() {
        val scans = (1..8).map { t -> Thread { for (i in 1..5) { Store.addResult(app, JSONObject()); Store.textMark(app, "$t-$i") } } }
        scans.forEach { it.start() }; scans.forEach { it.join() }
        assertEquals(40, Store.results(app).length())
        assertTrue((1..8).all { t -> (1..5).all { Store.textSeen(app, "$t-$it") } })
        for (i in 1..51) Store.addResult(app, JSONObject().put("n", i))
        val history = Store.results(app)
        assertEquals(listOf(50, 51, 2), listOf(history.length(), history.getJSONObject(0)["n"], history.getJSONObject(49)["n"]))

        val now = System.currentTimeMillis()
        val day = 24 * 3600 * 1000L
        val text = JSONObject().put("old", now - 8 * day)
        for (i in 1..205) text.put("h$i", now - i * 1000L)
        val prefs = app.getSharedPreferences("antiscam", 0)
        prefs.edit().putString("text_h", text.toString())
            .putString("wa_h", JSONObject().put("old", now - day - 1000).put("new", now).toString()).commit()
        Store.textMark(app, "x")
        assertEquals(listOf(false, false, true, true), listOf("old", "h201", "h200", "x").map { Store.textSeen(app, it) })
        assertEquals(201, JSONObject(prefs.getString("text_h", "")!!).length())
        assertEquals(listOf(false, true), listOf("old", "new").map { Store.waSeen(app, it) })
    }
}
