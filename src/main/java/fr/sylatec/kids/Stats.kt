/*
 * Stores per-child usage data as one JSON array per line under a stats folder that init creates,
 * so init must run before any other call. Sessions and gaze observations are appended a line at a
 * time. They are read back by parsing each line and keeping the records that overlap a time
 * window, and prune trims them by rewriting each .jsonl file. Advice dismissals live in a separate
 * JSON object whose timestamp arrays drive snoozed and dismissedThisWeek, and weekStart yields a
 * Monday boundary of the kind dismissedThisWeek takes.
 */
package fr.sylatec.kids

import android.content.Context
import java.io.File
import java.util.Calendar
import org.json.JSONArray
import org.json.JSONObject

// Usage stats: one append-only JSONL file per child.
object Stats {

    /**
     * Before init this is unset, so every call fails inside its runCatching: writes are silently
     * lost and reads yield empty results, null or false.
     */
    private lateinit var dir: File

    fun init(c: Context) { dir = File(c.filesDir, "stats").also { it.mkdirs() } }

    private fun file(id: String) = File(dir, "$id.jsonl")

    fun record(id: String, s: Session) = runCatching {
        if (s.sec < 5) return@runCatching   // sessions shorter than 5 s are not recorded
        // The line layout is app, start, end, reason code, and warned as 1 or 0; sessions reads
        // these same positions back.
        file(id).appendText(
            JSONArray().put(s.app).put(s.start).put(s.end)
                .put(s.reason.code).put(if (s.warned) 1 else 0).toString() + "\n")
    }

    fun sessions(id: String, from: Long, to: Long): List<Session> = runCatching {
        val f = file(id); if (!f.exists()) return@runCatching emptyList()
        // A line that fails to parse is skipped rather than failing the whole read.
        f.readLines().mapNotNull { line ->
            runCatching {
                val a = JSONArray(line)
                // optInt returns 0 when the fifth field is missing, so such lines read as not
                // warned.
                Session(a.getString(0), a.getLong(1), a.getLong(2),
                        EndReason.of(a.getString(3)), a.optInt(4) == 1)
            }.getOrNull()
        }.filter { it.end > from && it.start < to }
    }.getOrElse { emptyList() }

    /** Start of the first recorded session = "since when stats exist". */
    fun firstAt(id: String): Long? = runCatching {
        // Only the first line is read, so the answer relies on lines being appended in start
        // order.
        file(id).bufferedReader().useLines { it.firstOrNull() }
            ?.let { JSONArray(it).getLong(1) }
    }.getOrNull()

    const val KEEP_DAYS = 90

    /** Drops entries (sessions and gaze) that ended more than KEEP_DAYS ago
     *  from every .jsonl file. */
    fun prune() = runCatching {
        val cutoff = System.currentTimeMillis() - KEEP_DAYS * 86_400_000L
        // listFiles returns null when the folder is missing, which makes this a no-op; webblock
        // .log files and advice.json are not matched and never pruned.
        dir.listFiles { f: File -> f.name.endsWith(".jsonl") }?.forEach { f ->
            val kept = f.readLines().filter {
                // Unparseable lines count as expired and are dropped.
                runCatching { JSONArray(it).getLong(2) >= cutoff }.getOrDefault(false)
            }
            // With nothing kept, the file is rewritten empty rather than deleted.
            f.writeText(kept.joinToString("") { it + "\n" })
        }
    }

    /** Removes a child's session file and gaze file. */
    fun wipe(id: String) {
        runCatching {
            file(id).delete()
            File(dir, "gaze-$id.jsonl").delete()
        }
    }

    /** Appends the current time to the child's web-block log. */
    fun recordWebBlock(id: String?) {
        if (id != null) runCatching {
            File(dir, "webblock-$id.log").appendText("${System.currentTimeMillis()}\n")
        }
    }

    // ── Attention gaze stats: one line per observed session ─────────────
    class GazeSession(val app: String, val start: Long, val end: Long,
                      val faceSec: Long, val blinks: Int, val awaySec: Long,
                      val yawns: Int = 0)

    fun recordGaze(id: String, g: GazeSession) = runCatching {
        File(dir, "gaze-$id.jsonl").appendText(
            JSONArray().put(g.app).put(g.start).put(g.end)
                .put(g.faceSec).put(g.blinks).put(g.awaySec).put(g.yawns).toString() + "\n")
    }

    fun gaze(id: String, from: Long, to: Long): List<GazeSession> = runCatching {
        File(dir, "gaze-$id.jsonl").let { f ->
            if (!f.exists()) return@runCatching emptyList()
            // Lines without a seventh field still parse, with yawns set to 0.
            f.readLines().mapNotNull { runCatching {
                val a = JSONArray(it)
                GazeSession(a.getString(0), a.getLong(1), a.getLong(2),
                    a.getLong(3), a.getInt(4), a.getLong(5), a.optInt(6, 0))
            }.getOrNull() }.filter { it.end > from && it.start < to }
        }
    }.getOrElse { emptyList() }

    /** Events recorded for one app of a child, within [from, to). */
    fun events(c: Context, id: String, app: String, from: Long, to: Long): List<Pair<String, Long>> =
        runCatching {
            val f = File(c.filesDir, "vault/$id/$app/.events.jsonl")
            if (!f.exists()) return@runCatching emptyList<Pair<String, Long>>()
            f.readLines().mapNotNull { runCatching {
                // The range is half-open, so an event exactly at to is excluded.
                val a = JSONArray(it); a.getString(0) to a.getLong(1)
            }.getOrNull() }.filter { it.second in from until to }
        }.getOrElse { emptyList() }

    // ── Advice state ────────────────────────────────────────────────────
    // Dismissal times are kept in advice.json under the key "id:rule".
    // A rule counts as snoozed after two dismissals within 30 days.
    private val adviceFile get() = File(dir, "advice.json")
    private fun adv() = runCatching { JSONObject(adviceFile.readText()) }.getOrElse { JSONObject() }

    fun snoozed(id: String, rule: String): Boolean {
        val arr = adv().optJSONArray("$id:$rule") ?: return false
        val cutoff = System.currentTimeMillis() - 30L * 86_400_000
        // Example: dismissals 40 days and 3 days ago give a count of 1, so the rule is not
        // snoozed.
        return (0 until arr.length()).count { arr.getLong(it) > cutoff } >= 2
    }

    fun dismissedThisWeek(id: String, rule: String, weekStart: Long): Boolean =
        adv().optJSONArray("$id:$rule")?.let { a ->
            (0 until a.length()).any { a.getLong(it) >= weekStart }
        } ?: false

    fun dismiss(id: String, rule: String) = runCatching {
        val o = adv()
        val arr = o.optJSONArray("$id:$rule") ?: JSONArray()
        // Each call appends a timestamp, and older entries are kept.
        arr.put(System.currentTimeMillis()); o.put("$id:$rule", arr)
        adviceFile.writeText(o.toString())
    }

    /** Monday 00:00 of the week containing t, moved `back` weeks earlier. */
    fun weekStart(t: Long = System.currentTimeMillis(), back: Int = 0): Long =
        Calendar.getInstance().apply {
            timeInMillis = t; firstDayOfWeek = Calendar.MONDAY
            set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
            // This steps back a day at a time until it reaches Monday, so Wednesday 15:30 becomes
            // Monday 00:00 and a Monday stays on that same day.
            while (get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) add(Calendar.DATE, -1)
            // With back = 1, that Monday moves to the Monday one week earlier.
            add(Calendar.WEEK_OF_YEAR, -back)
        }.timeInMillis
}
