/*
 * Keeps child profiles and all screen-time state in one private SharedPreferences file. init must
 * run before anything else, because it captures the application context and loads the profiles
 * from their JSON array. save and delete change the in-memory list and then write the whole array
 * back through persist. Daily counters for total use, per-app use and bonus time are nested JSON
 * objects keyed by profile id and then by a yyyyMMdd day; each call reads the whole object,
 * changes it and writes it back. verdict combines the global lock, opening hours, blocking agenda
 * slots and the daily allowance to decide whether a profile may use the device, and for how many
 * seconds.
 */
package fr.sylatec.kids

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.UUID

object Store {
    /**
     * Set only by init; any preference access before init throws because this lateinit is still
     * unset.
     */
    private lateinit var ctx: Context
    /**
     * Fetched again on every access, so every reader and writer below shares the same "kids" file.
     */
    private val prefs: SharedPreferences get() = ctx.getSharedPreferences("kids", Context.MODE_PRIVATE)
    var profiles: List<Profile> = emptyList()
        private set

    fun init(c: Context) {
        ctx = c.applicationContext
        profiles = load()
    }

    var activeId: String?
        get() = prefs.getString("active", null)
        set(v) = prefs.edit().putString("active", v).apply()

    val active: Profile? get() = profiles.find { it.id == activeId }
    /**
     * Kept only in memory through parentUntil, which is not stored in the preferences, so parent
     * mode ends when the process dies.
     */
    val parentMode: Boolean get() = System.currentTimeMillis() < parentUntil

    @Volatile var parentUntil = 0L

    var onboarded: Boolean
        get() = prefs.getBoolean("onboarded", false)
        set(v) = prefs.edit().putBoolean("onboarded", v).apply()

    /**
     * Returns an empty string when no note is stored for the profile.
     */
    fun note(id: String) = prefs.getString("note:" + id, "") ?: ""
    /**
     * The note is trimmed and cut to 200 characters before it is stored.
     */
    fun setNote(id: String, t: String) =
        prefs.edit().putString("note:" + id, t.trim().take(200)).apply()

    // --- PIN parent (SHA-256 + sel) ---
    val hasPin: Boolean get() = prefs.contains("pin")

    /**
     * The salt is placed before the PIN, and each digest byte becomes two lowercase hex digits,
     * which gives 64 characters.
     */
    private fun hash(pin: String, salt: String): String {
        val d = MessageDigest.getInstance("SHA-256")
        return d.digest((salt + pin).toByteArray()).joinToString("") { "%02x".format(it) }
    }
    /**
     * A fresh random salt is made on every call, so the same PIN stores a different hash each
     * time.
     */
    fun setPin(pin: String) {
        val salt = UUID.randomUUID().toString()
        prefs.edit().putString("salt", salt).putString("pin", hash(pin, salt)).apply()
    }
    /**
     * When no PIN is stored, the stored value is null, which never equals a computed hash, so the
     * check fails.
     */
    fun checkPin(pin: String) = prefs.getString("pin", null) == hash(pin, prefs.getString("salt", "").orEmpty())

    fun save(p: Profile) {
        // An existing id is replaced at its position, which keeps the order; a new id is added at
        // the end.
        profiles = if (profiles.any { it.id == p.id }) profiles.map { if (it.id == p.id) p else it }
                   else profiles + p
        persist()
    }

    fun delete(id: String) {
        profiles = profiles.filter { it.id != id }
        // Clears the active selection so that it never points to a removed profile.
        if (activeId == id) activeId = null
        persist()
    }

    /**
     * Takes the first 8 characters of a random UUID; the result is not checked against existing
     * ids.
     */
    fun newId() = UUID.randomUUID().toString().take(8)

    // --- Verrou global ---
    var lockUntil: Long
        get() = prefs.getLong("lockUntil", 0L)
        set(v) = prefs.edit().putLong("lockUntil", v).apply()
    val locked: Boolean get() = System.currentTimeMillis() < lockUntil
    /**
     * A duration of zero or less locks until Long.MAX_VALUE, which never comes; lockFor(600000)
     * locks for ten minutes.
     */
    fun lockFor(ms: Long) { lockUntil = if (ms <= 0) Long.MAX_VALUE else System.currentTimeMillis() + ms }
    fun unlock() { lockUntil = 0L }

    var pinToSwitch: Boolean
        get() = prefs.getBoolean("pinToSwitch", false)
        set(v) = prefs.edit().putBoolean("pinToSwitch", v).apply()

    // --- Bonus de temps (minutes accordées aujourd'hui, en secondes) ---
    private fun bonus(): JSONObject = JSONObject(prefs.getString("bonus", "{}")!!)
    /**
     * Seconds of bonus for today, or 0 when the profile or the day has no entry.
     */
    fun bonusSec(id: String): Long = bonus().optJSONObject(id)?.optLong(day(), 0L) ?: 0L
    fun addBonus(id: String, sec: Long) {
        val all = bonus(); val o = all.optJSONObject(id) ?: JSONObject()
        // Clamped at zero, so a negative amount removes bonus but never goes below nothing: 300
        // stored plus -600 stores 0.
        o.put(day(), maxOf(0L, o.optLong(day(), 0) + sec))
        all.put(id, o); prefs.edit().putString("bonus", all.toString()).apply()
    }

    // Déverrouillage "méritoire" : seuil atteint dans une app bonus → crédit du jour.
    fun tryBonus(p: Profile, pkg: String): Int {
        // The pair holds the usage threshold in minutes, then the bonus in minutes.
        val b = p.bonusApps[pkg] ?: return 0
        // The marker is kept per profile and not per app, so at most one bonus app can credit time
        // on a given day.
        if (prefs.getString("bonusDay_" + p.id, "") == day()) return 0   // déjà crédité aujourd'hui
        // For the pair (20, 15), once the app has been used for 1200 s today, 900 s are added and
        // 15 is returned.
        if (appUsedSec(p.id, pkg) >= b.first * 60L) {
            prefs.edit().putString("bonusDay_" + p.id, day()).apply()
            addBonus(p.id, b.second * 60L); return b.second
        }
        return 0
    }

    // --- Temps par application (packageName → secondes par jour) ---
    private fun appUsage(): JSONObject = JSONObject(prefs.getString("appusage", "{}")!!)

    @Throws(JSONException::class)
    fun addAppUsage(id: String, pkg: String, sec: Long) {
        // Stored as {profileId: {day: {package: seconds}}}.
        val all = appUsage(); val o = all.optJSONObject(id) ?: JSONObject()
        val d = o.optJSONObject(day()) ?: JSONObject()
        d.put(pkg, d.optLong(pkg, 0) + sec); o.put(day(), d)
        all.put(id, o); prefs.edit().putString("appusage", all.toString()).apply()
    }

    /**
     * Passing d reads any past day; the default is today.
     */
    fun appUsedSec(id: String, pkg: String, d: Date = Date()): Long =
        appUsage().optJSONObject(id)?.optJSONObject(day(d))?.optLong(pkg, 0) ?: 0L

    fun appUsageDay(id: String, d: Date = Date()): Map<String, Long> {
        val o = appUsage().optJSONObject(id)?.optJSONObject(day(d)) ?: return emptyMap()
        return o.keys().asSequence().associateWith { o.optLong(it) }
    }

    /**
     * A package with no limit is never reported as limited; the limit is in minutes and usage is
     * in seconds.
     */
    fun appLimitReached(p: Profile, pkg: String): Boolean {
        val lim = p.appLimits[pkg] ?: return false
        return appUsedSec(p.id, pkg) >= lim * 60L
    }

    // --- Compteur journalier par enfant (JSON { "yyyyMMdd": sec }) ---
    private fun day(d: Date = Date()) = SimpleDateFormat("yyyyMMdd", Locale.US).format(d)
    /**
     * Stored as {profileId: {day: seconds}}.
     */
    private fun usage(): JSONObject = JSONObject(prefs.getString("usage", "{}")!!)

    fun usedSec(id: String, d: Date = Date()): Long =
        usage().optJSONObject(id)?.optLong(day(d), 0L) ?: 0L

    @Throws(JSONException::class)
    fun addUsage(id: String, sec: Long) {
        val all = usage()
        val o = all.optJSONObject(id) ?: JSONObject()
        o.put(day(), o.optLong(day(), 0) + sec)
        all.put(id, o)
        prefs.edit().putString("usage", all.toString()).apply()
    }

    fun resetToday(id: String) {
        val all = usage()
        // Removes only today's total. Earlier days, bonus time and per-app usage stay as they are.
        all.optJSONObject(id)?.remove(day())
        prefs.edit().putString("usage", all.toString()).apply()
    }

    /**
     * The checks run in order: lock, opening hours, blocking slot, allowance. The first one that
     * applies decides the result.
     */
    fun verdict(p: Profile, now: Calendar = Calendar.getInstance()): Verdict {
        if (locked) return Verdict.Locked(lockUntil)
        // Calendar counts Sunday as 1, and agenda items are matched against the same numbering.
        val dow = now.get(Calendar.DAY_OF_WEEK) // 1..7
        val weekend = dow == Calendar.SATURDAY || dow == Calendar.SUNDAY
        // Minutes since midnight, so 14:30 gives 870.
        val mOfDay = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)
        val open = if (weekend) p.weekendFrom else p.weekdayFrom
        val close = if (weekend) p.weekendTo else p.weekdayTo
        // The window includes open and excludes close. The opening minute is returned so that the
        // caller can show when use starts again.
        if (mOfDay < open || mOfDay >= close) return Verdict.OutsideHours(open)
        // Créneau de l'agenda actuellement bloquant → tablette verrouillée.
        p.agenda.firstOrNull { it.blocks && it.day == dow &&
                mOfDay >= it.startMin && mOfDay < it.startMin + it.durationMin }?.let { return Verdict.Blocked(it.title) }
        val spent = usedSec(p.id)
        // With a weekday limit of 60 and 900 s of bonus, 3600 + 900 = 4500 s are allowed; after
        // 4000 s spent, 500 s remain.
        val allowed = (if (weekend) p.weekendLimitMin else p.weekdayLimitMin) * 60L + bonusSec(p.id)
        val remaining = allowed - spent
        if (remaining <= 0) return Verdict.OverLimit
        // Seconds left before the daily window closes.
        val toClose = (close - mOfDay) * 60L
        // …ou le prochain créneau bloquant, selon ce qui arrive d'abord.
        val toBlocking = p.agenda.filter { it.blocks && it.day == dow && it.startMin > mOfDay }
            .minOfOrNull { (it.startMin - mOfDay) * 60L } ?: Long.MAX_VALUE
        // The smallest of the three wins: 500 s remaining, closing in 1800 s and a block in 300 s
        // give Ok(300).
        return Verdict.Ok(minOf(remaining, toClose, toBlocking))
    }

    // --- Sauvegarde / restauration de la config (JSON brut) ---
    fun exportConfig(): String = prefs.getString("profiles", "[]")!!
    @Throws(JSONException::class)
    fun importConfig(json: String) {
        // The string is read by load first, so a bad file throws before anything is stored.
        val loaded = load(json) // valide ; lève si invalide, sans rien changer
        prefs.edit().putString("profiles", json).apply()
        profiles = loaded
        // Clears the active id if the imported profiles no longer contain it.
        if (active == null) activeId = null
    }

    /**
     * The short keys written here must match the ones load reads, or the data stops
     * round-tripping.
     */
    private fun persist() {
        val arr = JSONArray()
        profiles.forEach { p ->
            arr.put(JSONObject().apply {
                put("id", p.id); put("name", p.name); put("emoji", p.emoji); put("color", p.color)
                put("birth", p.birthYear); put("allowed", JSONArray(p.allowed.toList()))
                put("wl", p.weekdayLimitMin); put("el", p.weekendLimitMin)
                put("wf", p.weekdayFrom); put("wt", p.weekdayTo)
                put("ef", p.weekendFrom); put("et", p.weekendTo)
                put("theme", p.theme); put("is", p.iconScale); put("sl", p.showLabels); put("cols", p.cols); put("ts", p.timerStyle); put("sa", p.showAgenda); put("greet", p.greeting); put("ord", p.order); put("man", JSONArray(p.manual))
                put("warn", p.warnMin)
                put("gz", p.gaze)
                put("wf2", p.webFilter)
                put("wb", p.webBrowser)
                // Each bonus app is stored as a two-element array [threshold, bonus].
                put("ba", JSONObject().apply { p.bonusApps.forEach { (k, v) -> put(k, JSONArray(listOf(v.first, v.second))) } })
                put("al", JSONObject().apply { p.appLimits.forEach { (pkg, m) -> put(pkg, m) } })
                put("agenda", JSONArray().apply {
                    p.agenda.forEach { a ->
                        put(JSONObject().put("id", a.id).put("t", a.title).put("d", a.day)
                            .put("s", a.startMin).put("l", a.durationMin).put("b", a.blocks))
                    }
                })
            })
        }
        prefs.edit().putString("profiles", arr.toString()).apply()
    }

    private fun load(json: String = prefs.getString("profiles", "[]")!!): List<Profile> {
        // Keys from id to et, plus agenda, are read with get* and throw when they are missing.
        // Later keys use opt* with defaults, so older saved data still loads.
        val arr = JSONArray(json)
        return (0 until arr.length()).map { i ->
            val s = arr.getJSONObject(i)
            val al = s.getJSONArray("allowed")
            val ag = s.getJSONArray("agenda")
            // Arguments are positional, so their order must follow the Profile constructor
            // exactly.
            Profile(
                s.getString("id"), s.getString("name"), s.getString("emoji"), s.getLong("color"),
                s.getInt("birth"), (0 until al.length()).map { al.getString(it) }.toSet(),
                s.getInt("wl"), s.getInt("el"), s.getInt("wf"), s.getInt("wt"),
                s.getInt("ef"), s.getInt("et"),
                (0 until ag.length()).map { ag.getJSONObject(it) }.map {
                    AgendaItem(it.getString("id"), it.getString("t"), it.getInt("d"),
                        it.getInt("s"), it.getInt("l"), it.getBoolean("b"))
                },
                s.optInt("theme", 0),
                s.optDouble("is", 1.0).toFloat(),
                s.optBoolean("sl", true),
                s.optInt("cols", 0),
                s.optInt("ts", 0),
                s.optBoolean("sa", true),
                s.optString("greet", ""),
                s.optInt("ord", 0),
                s.optJSONArray("man")?.let { m -> (0 until m.length()).map { m.getString(it) } } ?: emptyList(),
                s.optInt("warn", 5),
                s.optJSONObject("al")?.let { a -> a.keys().asSequence().associateWith { a.getInt(it) } } ?: emptyMap(),
                s.optInt("wf2", -1),
                s.optBoolean("wb", false),
                s.optBoolean("gz", false),
                s.optJSONObject("ba")?.let { b -> b.keys().asSequence().associateWith {
                    // Rebuilds each bonus pair from its two-element array, threshold first.
                    val arr = b.getJSONArray(it); arr.getInt(0) to arr.getInt(1) } } ?: emptyMap()
            )
        }
    }
}
