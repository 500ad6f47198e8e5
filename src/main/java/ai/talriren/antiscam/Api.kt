package ai.talriren.antiscam

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/** Client of the scam-analysis server, whose address is the system property "antiscam.server". */
object Api {
    /** Posts the text and returns the server's analysis; throws when the server can't be reached or fails. */
    fun scan(text: String): JSONObject {
        val server = System.getProperty("antiscam.server", "http://127.0.0.1:8787")
        val c = URL("$server/scan").openConnection() as HttpURLConnection
        c.connectTimeout = 10000; c.readTimeout = 30000
        c.requestMethod = "POST"; c.doOutput = true
        c.setRequestProperty("Content-Type", "text/plain; charset=utf-8")
        c.outputStream.use { it.write(text.toByteArray()) }
        return try { JSONObject(c.inputStream.bufferedReader().readText()) } finally { c.disconnect() }
    }
}
