/*
 * Turns a WeekReport into weekly Advice items for a parent. The checks look at game saves, camera
 * gaze measures, how sessions ended, evening and long sessions, launch patterns and week-over-week
 * totals. all runs every check in a fixed sequence and appends each match to one list, so list
 * order is priority order. pick walks that list and returns the first item whose rule key Stats
 * reports as neither snoozed nor dismissed this week for the profile. Rules tied to a game put the
 * app in the key, so a snooze applies to that game only.
 */
package fr.sylatec.kids

import java.util.Calendar

/**
 * Formats a minute count as hours and two-digit minutes, then drops a zero minute part: 125
 * gives "2 h 05" and 120 gives "2 h".
 */
fun hm(m: Int): String =
    String.format("%d h %02d", m / 60, m % 60).replace(" h 00", " h")

/**
 * Renders minutes since midnight as a 24-hour time, so 1170 gives "19:30".
 */
fun clock(m: Int): String = String.format("%02d:%02d", m / 60, m % 60)

/**
 * Durations under an hour stay in minutes: 45 gives "45 min", while 90 goes through hm and
 * gives "1 h 30".
 */
fun dur(m: Int): String = if (m >= 60) hm(m) else "$m min"

/**
 * Le conseil hebdomadaire : des observations calculées à partir du bilan
 * de la semaine, chacune avec son détail et, parfois, un réglage proposé.
 */
object Coach {

    /** Toutes les observations applicables cette semaine, par ordre de priorité. */
    fun all(r: WeekReport): List<Advice> {
        val p = r.p
        val out = mutableListOf<Advice>()
        val sessions = r.sessions
        val name = p.name
        // The long-session threshold depends on age band: 30 minutes for B3_6 and 45 for every
        // other band.
        val longAlertMin = if (p.band == Band.B3_6) 30 else 45

        // Progression : le jeu le plus souvent sauvegardé.
        r.games.filter { it.saves >= 2 }.maxByOrNull { it.saves }?.let { g ->
            out += Advice("prog:${g.app}",
                "$name a sauvegardé sa partie ${g.saves} fois cette semaine : il ou elle avance. Demandez-lui de vous raconter où il ou elle en est, ou laissez-lui un mot dans son carnet.",
                "${g.saves} sauvegardes enregistrées par le jeu (la mémoire de sauvegarde a changé).",
                Advice.Tone.POSITIVE)
        }

        // Regard : clignements ou décrochage comparés aux semaines précédentes.
        val base = r.gazeBaseline
        // The gaze checks only run against a solid baseline. The positive blink rate also keeps
        // the division on the ratio line from dividing by zero.
        if (base != null && base.solid && base.blinkPerMin > 0.0) {
            for (g in r.games.filter { it.gaze?.solid == true }) {
                val gz = g.gaze!!
                // Example: a baseline of 15 blinks per minute and 8 on this game gives a ratio of
                // about 0.53. That passes the 0.6 test, and the message shows (1 - 0.53) * 100
                // truncated to 46 %.
                val ratio = gz.blinkPerMin / base.blinkPerMin
                // Either condition raises the advice, and the blink message wins when both hold.
                // The gaze-away test adds 25 points to the baseline, so a baseline of 10 % needs
                // 35 % or more.
                if (ratio <= 0.6 || gz.awayPct >= base.awayPct + 25) {
                    out += Advice("attn:${g.app}",
                        if (ratio <= 0.6) "Sur ce jeu, $name cligne des yeux ${((1 - ratio) * 100).toInt()} % de moins que d'habitude (${String.format("%.1f", gz.blinkPerMin)} par minute contre ${String.format("%.1f", base.blinkPerMin)}). On cligne moins quand on fixe très fort un écran. Proposez une pause de 5 minutes à mi-séance et regardez si cela dure."
                        else "Pendant ce jeu, le regard de $name quitte l'écran ${gz.awayPct} % du temps, contre ${base.awayPct} % d'habitude. Il ou elle décroche peut-être : demandez-lui si le jeu l'amuse encore.",
                        "${gz.sessions} séances mesurées cette semaine, comparées à ${base.sessions} séances des quatre semaines précédentes. Estimation par caméra, sans valeur médicale : si l'écart dure plusieurs semaines ou que d'autres signes vous inquiètent, parlez-en à un médecin.",
                        Advice.Tone.TALK)
                }
            }
        }

        // Bâillements nettement plus fréquents que d'habitude.
        if (base != null && base.solid) {
            for (g in r.games.filter { it.gaze?.solid == true }) {
                val gz = g.gaze!!
                // Needs at least three yawns, and a rate of at least twice the baseline with a
                // floor of 1 per hour. A baseline of 0.4 therefore needs 2 per hour, and a
                // baseline of 3 needs 6.
                if (gz.yawns >= 3 && gz.yawnPerHour >= maxOf(base.yawnPerHour, 1.0) * 2) {
                    out += Advice("yawn:${g.app}",
                        "Sur ce jeu, $name bâille beaucoup plus que d'habitude (${String.format("%.0f", gz.yawnPerHour)} par heure contre ${String.format("%.0f", base.yawnPerHour)}). C'est un signe de fatigue : essayez de décaler les séances plus tôt dans la journée, et gardez l'heure du coucher en vue.",
                        "${gz.yawns} bâillements détectés sur ${gz.sessions} séances, comparés à ${base.sessions} séances des quatre semaines précédentes. Estimation par caméra, sans valeur médicale.",
                        Advice.Tone.TALK)
                }
            }
        }

        // Abandons : séances de moins de 3 minutes quittées par l'enfant.
        r.games.filter { g ->
            g.sessions.count { it.sec < 180L && it.reason == EndReason.QUIT } >= 3 &&
                g.sessions.count { it.sec < 180L && it.reason == EndReason.QUIT } * 2 >= g.launches
        }.maxByOrNull { it.launches }?.let { g ->
            out += Advice("abandon:${g.app}",
                "$name lance ce jeu puis le quitte en quelques minutes, plusieurs fois. Il est peut-être trop difficile, trop lent à démarrer, ou ne l'amuse pas. Demandez-lui ce qui ne va pas, et proposez de l'essayer ensemble ou d'en choisir un autre.",
                "${g.sessions.count { it.sec < 180L && it.reason == EndReason.QUIT }} séances de moins de 3 minutes, arrêtées par l'enfant, sur ${g.launches} cette semaine.",
                Advice.Tone.TALK)
        }

        // Blocage : retours répétés à un point de reprise.
        r.games.filter { it.rewinds >= 6 && it.launches >= 3 }.maxByOrNull { it.rewinds }?.let { g ->
            out += Advice("block:${g.app}",
                "$name revient souvent en arrière sur un même jeu (${g.rewinds} retours cette semaine, en ${g.launches} séances) : il ou elle bloque peut-être. Proposez 15 minutes à deux, sans prendre la manette à sa place : regardez la carte ou cherchez l'idée ensemble.",
                "${g.rewinds} retours à un point de reprise sur ${g.launches} séances du même jeu.",
                Advice.Tone.TALK)
        }

        // Surprise : les fins imposées dominent.
        val imposedN = sessions.count { it.reason.imposed }
        // Needs at least four sessions, at least half of them ended by an imposed reason. For
        // example, 3 imposed out of 6 passes because 3 * 2 >= 6.
        if (sessions.size >= 4 && imposedN * 2 >= sessions.size) {
            val n = sessions.count { it.reason.imposed && it.warned }
            // A warning set below 10 minutes produces an ADJUST advice whose action copies the
            // profile with warnMin set to 10. Otherwise only a TALK advice is given, since the
            // warning is already long enough.
            if (p.warnMin < 10) out += Advice("surprise",
                "$name finit $imposedN séances sur ${sessions.size} parce que le temps est écoulé. Un préavis plus tôt, à 10 minutes, laisse le temps de finir le niveau et de sauvegarder.",
                "$imposedN fins imposées (limite, plage ou agenda), dont $n après le préavis actuel de ${p.warnMin} min.",
                Advice.Tone.ADJUST, "Préavis à 10 min", { it.copy(warnMin = 10) })
            else out += Advice("surprise",
                "$name finit $imposedN séances sur ${sessions.size} parce que le temps est écoulé, malgré le préavis. Convenez ensemble d'un \u00ab dernier niveau \u00bb au moment du préavis.",
                "$imposedN fins imposées sur ${sessions.size} séances ; le préavis est déjà à ${p.warnMin} min.",
                Advice.Tone.TALK)
        }

        // Soirs de semaine joués jusqu'à la fin de la plage (lundi = 0).
        val late = sessions.filter {
            val c = Calendar.getInstance(); c.timeInMillis = it.end
            // Calendar numbers Sunday as 1 through Saturday as 7. Adding 5 modulo 7 maps Monday to
            // 0 and Sunday to 6, so day < 5 keeps Monday to Friday.
            val day = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7
            // A session counts as late when it ends within 30 minutes of that day's end, and the
            // end is at 18:00 (1080) or later. With an end of 1200 (20:00), a session ending at
            // 19:40 (1180) counts because 1180 >= 1170.
            c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE) >= r.dayEnd(day) - 30 && r.dayEnd(day) >= 1080 && day < 5
        }
        // Late sessions are counted by distinct weekday, so several late sessions on one evening
        // add only one day.
        val lateDays = late.map { Calendar.getInstance().apply { timeInMillis = it.end }.get(Calendar.DAY_OF_WEEK) }.distinct().size
        if (lateDays >= 3) {
            // The proposed end moves 30 minutes earlier but never earlier than one hour after the
            // weekday start. With weekdayFrom 960 and weekdayTo 1200, t is 1170, shown as "19:30".
            val t = (p.weekdayTo - 30).coerceAtLeast(p.weekdayFrom + 60)
            out += Advice("late",
                "En semaine, $name joue jusqu'à la fin de la plage autorisée ($lateDays soirs). Si c'est proche du coucher, terminer à ${clock(t)} au lieu de ${clock(p.weekdayTo)} aide à se calmer avant de dormir.",
                "$lateDays soirs avec une séance finie moins de 30 min avant ${clock(p.weekdayTo)}.",
                Advice.Tone.ADJUST, "Finir à ${clock(t)} en semaine", { it.copy(weekdayTo = t) })
        }

        // Séances très longues, seuil selon l'âge.
        val longs = sessions.filter { it.sec >= longAlertMin * 60L }
        // At least two sessions must reach the threshold. The message quotes r.longest rather than
        // a value taken from longs.
        if (longs.size >= 2) out += Advice("long",
            "${longs.size} séances ont duré plus de $longAlertMin minutes d'affilée, jusqu'à ${dur(r.longest)}. Proposez une pause de 5 minutes à mi-parcours : se lever, boire, regarder au loin.",
            "Séance la plus longue : ${dur(r.longest)} ; seuil retenu pour ${p.band.label} : $longAlertMin min.",
            Advice.Tone.TALK)

        // Zapping : jours avec plusieurs lancements courts sur des jeux différents.
        val short = sessions.filter { it.sec < 300L }
        // Short sessions (under 5 minutes) are grouped by the day of year of their start. A day
        // counts when it has at least three short launches spread over at least two different
        // apps.
        val zapDays = short.groupBy { Calendar.getInstance().apply { timeInMillis = it.start }.get(Calendar.DAY_OF_YEAR) }
            .values.count { day -> day.size >= 3 && day.map { it.app }.distinct().size >= 2 }
        if (zapDays >= 2) out += Advice("zap",
            "$name lance plusieurs jeux sans s'y arrêter ($zapDays jours cette semaine). Trop de choix peut empêcher d'accrocher : masquez quelques jeux une semaine, ou faites-en découvrir un ensemble.",
            "$zapDays jours avec au moins 3 lancements de moins de 5 min, sur des jeux différents.",
            Advice.Tone.ADJUST, "Choisir les jeux affichés", openTab = 1)

        // Hausse d'au moins 30 % sur une semaine complète.
        if (r.daysElapsed == 7 && r.prevTotal >= 60 && r.total >= r.prevTotal * 13 / 10)
            // Runs only on a full week, with at least 60 minutes the previous week and a rise of
            // at least 30 %. Integer arithmetic applies: 100 then 130 passes and shows 30 %, while
            // 61 gives a threshold of 793 / 10 = 79.
            out += Advice("up",
                "Le temps de jeu de $name a augmenté de ${(r.total - r.prevTotal) * 100 / r.prevTotal} % par rapport à la semaine précédente. Est-ce qu'une autre activité a disparu ? Un créneau dans l'agenda peut rééquilibrer.",
                "${hm(r.total)} cette semaine contre ${hm(r.prevTotal)} la précédente.",
                Advice.Tone.TALK, "Ouvrir l'agenda", openTab = 3)

        // Nouveau jeu adopté.
        val g = r.games.firstOrNull { it.prevMinutes == 0 && it.minutes >= 30 && it.launches >= 2 }
        // Takes the first game in report order with no minutes the previous week, at least 30
        // minutes now and two launches. The copy replaces the "new" rule key with one that
        // includes the app.
        if (g != null) out += Advice("new",
            "$name a adopté un nouveau jeu cette semaine (${dur(g.minutes)} en ${g.launches} séances). Demandez-lui de vous le montrer : c'est l'occasion d'en parler sans parler de temps.",
            "Aucune minute sur ce jeu la semaine précédente.", Advice.Tone.POSITIVE).copy(rule = "new:${g.app}")

        // Parties à deux manettes.
        r.games.filter { it.duo >= 1 }.maxByOrNull { it.duo }?.let { d ->
            out += Advice("duo:${d.app}",
                "$name a joué à deux (${d.duo} partie${if (d.duo > 1) "s" else ""} avec une deuxième manette). C'est un moment partagé : dites-le-lui, et proposez une partie parent-enfant.",
                "Une deuxième manette a été utilisée dans ${d.duo} séance${if (d.duo > 1) "s" else ""}.",
                Advice.Tone.POSITIVE)
        }

        // Aucun jour à la limite.
        if (r.daysElapsed >= 5 && r.daysAtLimit == 0 && r.total > 0) out += Advice("calm",
            "$name n'a atteint sa limite aucun jour. Les règles fonctionnent : dites-le-lui, sans rien changer.",
            "Aucun jour à la limite sur ${r.daysElapsed} jours.",
            Advice.Tone.POSITIVE)

        // Items stay in append order, and pick relies on that order to choose the highest-priority
        // advice.
        return out
    }

    /** Le premier conseil ni mis en veille ni écarté cette semaine, ou null. */
    fun pick(r: WeekReport): Advice? =
        all(r).firstOrNull { !Stats.snoozed(r.p.id, it.rule) && !Stats.dismissedThisWeek(r.p.id, it.rule, r.start) }

}
