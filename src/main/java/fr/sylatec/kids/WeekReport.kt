/*
 * Builds a one-week usage report for a profile, computing everything once in property initializers
 * that run top to bottom at construction. Daily minutes and limits, last week's totals, sessions,
 * an hourly heat map, gaze figures and per-app Game entries are all derived from start and the
 * week before it. Later properties read earlier ones: sessions feeds heat, games and endCounts,
 * and gazeWeek feeds games. Moving a declaration below one of its readers would leave that value
 * unset when it is read.
 */
package fr.sylatec.kids

import android.content.Context
import java.util.Calendar
import java.util.Date

/**
 * Agrège une semaine pour la vue Rapport. Tout est calculé à la construction ; les
 * comparaisons (« vs semaine passée », « nouveau ») portent sur la semaine précédente.
 */
class WeekReport(
    val p: Profile, val start: Long,
    // Sans contexte, aucun événement n'est lu pour le détail des jeux.
    private val ctx: Context? = null
) {
    /**
     * Calendar adds whole days, so the week ends at the same local clock time seven days later
     * even across a daylight-saving change.
     */
    val end = Calendar.getInstance().also { it.timeInMillis = start; it.add(Calendar.DAY_OF_MONTH, 7) }.timeInMillis
    private val prevStart = Calendar.getInstance().also { it.timeInMillis = start; it.add(Calendar.DAY_OF_MONTH, -7) }.timeInMillis
    // Début de chaque journée ; la dernière entrée (index 7) ferme la semaine.
    val dayStarts = (0..7).map { d -> Calendar.getInstance().also { it.timeInMillis = start; it.add(Calendar.DAY_OF_MONTH, d) }.timeInMillis }
    /**
     * Captured once, so daysElapsed stays fixed for the life of this report.
     */
    private val now = System.currentTimeMillis()
    // Jours de la semaine déjà commencés.
    val daysElapsed = dayStarts.take(7).count { it <= now }

    // Minutes d'usage par jour, relevées une heure après le début de chaque journée.
    val minutes = (0..6).map { d -> (Store.usedSec(p.id, Date(dayStarts[d] + 3_600_000)) / 60).toInt() }
    /**
     * Index 5 and 6 are Saturday and Sunday, because the week is taken to start on Monday.
     */
    val limits  = (0..6).map { d -> if (weekend(d)) p.weekendLimitMin else p.weekdayLimitMin }

    val total = minutes.sum()
    /**
     * Steps from prevStart in fixed 24-hour increments plus one hour, the same one-hour probe used
     * for the current week's minutes.
     */
    val prevTotal = (0..6).sumOf { prevStart.let { s -> (Store.usedSec(p.id, Date(s + it * 86_400_000L + 3_600_000)) / 60).toInt() } }
    /**
     * Only days already begun are counted, so future zero-minute days never reach their limit.
     */
    val daysAtLimit = (0 until daysElapsed).count { minutes[it] >= limits[it] }

    val sessions = Stats.sessions(p.id, start, end)
    private val prevSessions = Stats.sessions(p.id, prevStart, start)

    // Plage horaire affichée : de l'ouverture la plus tôt à la fermeture la plus tardive,
    // arrondie à l'heure.
    val hourFrom = (minOf(p.weekdayFrom, p.weekendFrom) / 60).coerceIn(0, 23)
    /**
     * Rounds up to the next hour, for example 1290 becomes (1290+59)/60 = 22. The lower bound
     * keeps at least one hour after hourFrom.
     */
    val hourTo = ((maxOf(p.weekdayTo, p.weekendTo) + 59) / 60).coerceIn(hourFrom + 1, 24)

    // [jour][heure] en minutes, lun→dim : la carte de chaleur.
    val heat = List(7) { IntArray(24) }
    init {
        for (s in sessions) {
            var t = s.start
            while (t < s.end) {
                val c = Calendar.getInstance().also { it.timeInMillis = t }
                // Start of the next hour; each pass fills one hour slot and jumps here.
                val nextHour = Calendar.getInstance().also { it.timeInMillis = t; it.set(Calendar.MINUTE, 0); it.set(Calendar.SECOND, 0); it.set(Calendar.MILLISECOND, 0); it.add(Calendar.HOUR_OF_DAY, 1) }.timeInMillis
                // Maps Calendar's Sunday=1 to 6 and Monday=2 to 0.
                val d = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7
                // Adds 30 seconds before dividing, so the result rounds to the nearest minute. A
                // session from 10:50 to 11:20 puts 10 into hour 10 and 20 into hour 11.
                heat[d][c.get(Calendar.HOUR_OF_DAY)] += ((minOf(nextHour, s.end) - t + 30_000) / 60_000).toInt()
                t = nextHour
            }
        }
    }
    /**
     * Closing time in the same minute units as hourTo's source fields.
     */
    fun dayEnd(d: Int) = if (weekend(d)) p.weekendTo else p.weekdayTo

    // Le regard : la semaine, et une référence sur les quatre semaines précédentes.
    private val gazeWeek = Stats.gaze(p.id, start, end)
    /**
     * Covers the 28 days just before start, measured in fixed 24-hour blocks.
     */
    val gazeBaseline = GazeStat.of(Stats.gaze(p.id, start - 28 * 86_400_000L, start))

    class Game(val app: String, val minutes: Int, val prevMinutes: Int, val launches: Int,
               val shortLaunches: Int, val sessions: List<Session> = emptyList(),
               val rewinds: Int = 0,
               val duo: Int = 0, val touch: Int = 0, val pad: Int = 0, val saves: Int = 0,
               val gaze: GazeStat? = null)
    // Usage par appli cumulé jour par jour ; seules les applis d'au moins une minute sont retenues.
    val games: List<Game> = run {
        val week = LinkedHashMap<String, Long>(); val prev = LinkedHashMap<String, Long>()
        for (d in 0..6) {
            Store.appUsageDay(p.id, Date(dayStarts[d] + 3_600_000)).forEach { (a, s) -> week[a] = (week[a] ?: 0) + s }
            Store.appUsageDay(p.id, Date(prevStart + d * 86_400_000L + 3_600_000)).forEach { (a, s) -> prev[a] = (prev[a] ?: 0) + s }
        }
        // Values are seconds, so 60 is one minute. Sorting puts the most-played app first.
        week.filterValues { it >= 60 }.map { (app, sec) ->
            val ss = sessions.filter { it.app == app }
            // Un comptage par type d'événement.
            val ev = ctx?.let { Stats.events(it, p.id, app, start, end) } ?: emptyList()
            // Keys are the first element of each event; absent keys count as 0 below.
            val by = ev.groupingBy { it.first }.eachCount()
            Game(app, (sec / 60).toInt(), ((prev[app] ?: 0) / 60).toInt(), ss.size,
                ss.count { it.sec < 300 }, ss, by["rw"] ?: 0, by["pl2"] ?: 0, by["touch"] ?: 0, by["pad"] ?: 0, by["sv"] ?: 0,
                GazeStat.of(gazeWeek.filter { it.app == app }))
        }.sortedByDescending { it.minutes }
    }

    // Nouveau : aucun usage ni session la semaine précédente.
    val newGames = games.count { it.prevMinutes == 0 && prevSessions.none { s -> s.app == it.app } }
    val endCounts = sessions.groupingBy { it.reason }.eachCount()
    /**
     * Rounds each session to the nearest minute, so 89 s gives 1. An empty week gives 0.
     */
    val longest = sessions.maxOfOrNull { (it.sec + 30) / 60 }?.toInt() ?: 0

    private fun weekend(d: Int) = d >= 5
}
