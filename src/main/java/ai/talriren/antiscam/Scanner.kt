/*
 * Sends message text to Api.scan, saves each usable verdict to Store history and alerts on red or
 * amber. scanAndRecord checks the text hash before calling the server but marks it only after a
 * reply without an "error" key, so failed scans do not block a later attempt. summarize flattens
 * the reply's optional arrays into the stored detail text.
 */
package ai.talriren.antiscam

import android.content.Context
import org.json.JSONObject

/** Turns server results into history entries + notifications. Shared by all three sources. */
object Scanner {
    /** Multi-line, readable summary of one analysis result. */
    fun summarize(j: JSONObject): String = buildString {
        append(j.optString("headline")).append("\n")
        j.optJSONArray("reasons")?.let { a -> for (i in 0 until a.length()) append("• ").append(a.getString(i)).append("\n") }
        j.optJSONArray("domains")?.let { a -> for (i in 0 until a.length()) {
            val d = a.getJSONObject(i)
            append("Link ").append(d.optString("domain")).append(": ").append(d.optString("level"))
                .append(" — ").append(d.optJSONArray("findings")?.optString(0) ?: "").append("\n")
        }}
        j.optJSONArray("facebook")?.let { a -> for (i in 0 until a.length()) {
            val f = a.getJSONObject(i); append("Facebook: ").append(f.optString("note")).append("\n")
        }}
        j.optJSONArray("flags")?.let { a -> for (i in 0 until a.length())
            append("• ").append(a.getJSONObject(i).optString("msg")).append("\n") }
        j.optJSONArray("numbers")?.let { a -> if (a.length() > 0) { append("Numbers: ")
            // Numbers are separated by two spaces, and the trailing spaces and newline are removed
            // by the final trim.
            for (i in 0 until a.length()) append(a.getJSONObject(i).optString("raw")).append("  "); append("\n") } }
    }.trim()

    /** @param notify whether to post an alert for red or amber verdicts. */
    fun scanAndRecord(ctx: Context, source: String, sender: String, text: String, notify: Boolean = true): JSONObject? {
        // Source and sender are part of the key, so identical text from a different sender is
        // scanned again.
        val th = (source + "|" + sender + "|" + text).hashCode().toString()
        if (Store.textSeen(ctx, th)) return null
        val j = try { Api.scan(text) } catch (e: Exception) { return null }
        if (j.has("error")) return null
        Store.textMark(ctx, th)

        val verdict = j.optString("verdict", "green")
        val headline = j.optString("headline")
        Store.addResult(ctx, JSONObject()
            .put("when", System.currentTimeMillis()).put("source", source)
            .put("sender", sender).put("snippet", text.take(120))
            .put("verdict", verdict).put("headline", headline)
            .put("detail", summarize(j)))

        if (notify && (verdict == "red" || verdict == "amber")) {
            // The alert leads with the first reason, and falls back to the headline when reasons
            // is absent or empty.
            val top = j.optJSONArray("reasons")?.let { if (it.length() > 0) it.getString(0) else headline } ?: headline
            val title = (if (verdict == "red") "Likely SCAM" else "Suspicious") + " · $source from $sender"
            // The id is derived from the dedupe hash, so a given key always maps to the same
            // notification id.
            Notify.alert(ctx, title, top + "\n\n" + text.take(160), th.hashCode())
        }
        return j
    }
}
