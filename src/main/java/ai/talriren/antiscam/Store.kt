/*
 * Keeps all scanner state in one private SharedPreferences file: a client id, processed SMS row
 * ids, two timestamped hash maps for dedupe, and the result history. JSON values are reparsed on
 * every call, and unreadable data is treated as empty.
 */
package ai.talriren.antiscam

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/** App-private storage only. Dedupe uses message hashes; history keeps a short snippet. */
object Store {
    private fun p(ctx: Context) = ctx.getSharedPreferences("antiscam", Context.MODE_PRIVATE)

    fun cid(ctx: Context): String? = p(ctx).getString("cid", null)
    fun setCid(ctx: Context, v: String) = p(ctx).edit().putString("cid", v).apply()

    // --- SMS dedupe by provider _id ---
    fun seenSms(ctx: Context): MutableSet<String> =
        HashSet(p(ctx).getStringSet("sms_ids", emptySet()) ?: emptySet())
    @Synchronized
    fun markSms(ctx: Context, id: String) {
        // The copy made by seenSms is what gets written back, because the set returned by
        // getStringSet must not be modified in place.
        val s = seenSms(ctx); s.add(id); p(ctx).edit().putStringSet("sms_ids", s).apply()
    }

    // --- hash dedupe, hash -> epochMillis, TTL-pruned ---
    private fun map(ctx: Context, key: String): JSONObject = try {
        JSONObject(p(ctx).getString(key, "{}") ?: "{}")
    } catch (e: Exception) { JSONObject() }

    private fun prune(o: JSONObject, maxAgeMs: Long, cap: Int): JSONObject {
        val now = System.currentTimeMillis()
        val out = JSONObject()
        // Entries are visited newest first, so once cap is reached the older ones are dropped;
        // with cap 100, the 101st newest entry is discarded even if it is still within maxAgeMs.
        o.keys().asSequence().toList().sortedByDescending { o.optLong(it) }.forEach { k ->
            if (now - o.optLong(k) < maxAgeMs && out.length() < cap) out.put(k, o.optLong(k))
        }
        return out
    }

    fun textSeen(ctx: Context, h: String): Boolean = map(ctx, "text_h").has(h)
    @Synchronized
    fun textMark(ctx: Context, h: String) {
        // Text hashes are kept for 7 days (604,800,000 ms), at most 200 of them.
        val o = prune(map(ctx, "text_h"), 7 * 24 * 3600 * 1000L, 200)
        o.put(h, System.currentTimeMillis())
        p(ctx).edit().putString("text_h", o.toString()).apply()
    }
    /**
     * The check prunes as well, so a WhatsApp hash older than 24 hours no longer blocks a repeat.
     */
    fun waSeen(ctx: Context, h: String): Boolean = prune(map(ctx, "wa_h"), 24 * 3600 * 1000L, 100).has(h)
    fun waMark(ctx: Context, h: String) {
        val o = prune(map(ctx, "wa_h"), 24 * 3600 * 1000L, 100)
        o.put(h, System.currentTimeMillis())
        p(ctx).edit().putString("wa_h", o.toString()).apply()
    }

    // --- history (most recent first, capped) ---
    fun results(ctx: Context): JSONArray = try {
        JSONArray(p(ctx).getString("results", "[]") ?: "[]")
    } catch (e: Exception) { JSONArray() }

    @Synchronized
    fun addResult(ctx: Context, r: JSONObject) {
        val a = results(ctx)
        val fresh = JSONArray().put(r)
        // The new result goes first and at most 49 older ones follow, capping history at 50
        // entries.
        for (i in 0 until minOf(a.length(), 49)) fresh.put(a.getJSONObject(i))
        p(ctx).edit().putString("results", fresh.toString()).apply()
    }
}
