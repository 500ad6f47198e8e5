package ai.talriren.antiscam

import android.Manifest.permission.POST_NOTIFICATIONS
import android.Manifest.permission.READ_SMS
import android.Manifest.permission.RECEIVE_SMS
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.TextView

/** History of scanned messages, and a button that scans the latest inbox SMS. */
class MainActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.main)
        val missing = arrayOf(RECEIVE_SMS, READ_SMS, POST_NOTIFICATIONS)
            .filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isNotEmpty()) requestPermissions(missing.toTypedArray(), 1)
        findViewById<TextView>(R.id.scan).setOnClickListener {
            // scanLatest waits on the server, so it runs off the main thread.
            Thread {
                val n = SmsScanner.scanLatest(this)
                runOnUiThread {
                    if (n < 0) requestPermissions(arrayOf(READ_SMS), 1)
                    else findViewById<TextView>(R.id.status).text = getString(R.string.scanned, n)
                    show()
                }
            }.start()
        }
    }

    override fun onResume() {
        super.onResume()
        show()
    }

    private fun show() {
        val a = Store.results(this)
        findViewById<TextView>(R.id.history).text = if (a.length() == 0) getString(R.string.empty) else
            (0 until a.length()).joinToString("\n\n") { i ->
                val r = a.getJSONObject(i)
                r.optString("verdict").uppercase() + " · " + r.optString("source") + " from " +
                    r.optString("sender") + "\n" + r.optString("detail")
            }
    }
}
