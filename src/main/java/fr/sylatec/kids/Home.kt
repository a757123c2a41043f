/*
 * The child's home screen, the launcher a child lives in. Its look is the profile's Style. It
 * shows a greeting, what Store.verdict says (the time left, or why use is not allowed now), the
 * day's agenda, the grid of the child's apps with their game sheet, and the carnet. In preview
 * nothing starts and a bar leads back.
 */
package fr.sylatec.kids

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Calendar

/** Le style de l'accueil d'un profil ; 0 colonne et le thème (0, 0) veulent dire « selon l'âge ». */
internal fun styleOf(p: Profile): Style {
    val b = p.band.ordinal
    val theme = THEMES.getOrElse(p.theme) { THEMES[0] }.second.takeIf { it != 0L to 0L }
        ?: THEMES[listOf(2, 1, 3, 7)[b]].second
    return Style(
        cols = if (p.cols > 0) p.cols else listOf(3, 4, 5, 6)[b],
        icon = (listOf(120, 100, 88, 76)[b] * p.iconScale).toInt(),
        labelSp = listOf(18, 16, 14, 13)[b],
        labels = p.showLabels,
        corner = listOf(28, 24, 20, 16)[b],
        bg = Color(theme.first), fg = Color(theme.second),
        timerBar = p.timerStyle == 1,
        agenda = p.showAgenda,
        stats = true,
    )
}

/** Pourquoi l'usage n'est pas permis maintenant, ou le temps qui reste. */
internal fun verdictText(v: Verdict): String = when (v) {
    is Verdict.Ok -> "Temps restant : " + dur((v.remainingSec / 60).toInt())
    is Verdict.Locked -> "La tablette est verrouillée" + if (v.untilMs == Long.MAX_VALUE) "." else
        " jusqu'à " + Calendar.getInstance().apply { timeInMillis = v.untilMs }
            .let { clock(it.get(Calendar.HOUR_OF_DAY) * 60 + it.get(Calendar.MINUTE)) } + "."
    is Verdict.OutsideHours -> "Pas maintenant : la tablette rouvre à ${clock(v.reopenMin)}."
    is Verdict.Blocked -> "C'est l'heure de : ${v.title}"
    Verdict.OverLimit -> "Le temps d'écran d'aujourd'hui est fini."
}

/** Les applis de l'enfant : permises et installées, son bac à sable, et le navigateur intégré. */
internal fun homeItems(c: Context, p: Profile): List<Pair<String, String>> =
    installedApps(c).filter { it.first in p.allowed } +
        Sandbox.apps(c, p.id).map { Sandbox.PREFIX + it.pkg to it.label } +
        (if (p.webBrowser) listOf(WebFilter.BROWSER to "Internet") else emptyList())

/** Démarre une appli de la grille. */
internal fun startApp(c: Context, p: Profile, pk: String) {
    when {
        pk == WebFilter.BROWSER -> c.startActivity(Intent(c, BrowserActivity::class.java))
        pk.startsWith(Sandbox.PREFIX) -> Sandbox.launch(c, pk.removePrefix(Sandbox.PREFIX), p.id)
        else -> ParentHomeLaunch(c.packageManager, pk, c)()
    }
}

@Composable
fun Home(act: MainActivity, profile: Profile, tick: Int, preview: Boolean = false,
         onSwitch: () -> Unit, onParent: () -> Unit) {
    val ctx = LocalContext.current
    val st = remember(profile) { styleOf(profile) }
    val items = remember(profile) { homeItems(ctx, profile) }
    val msg = remember { mutableStateOf<String?>(null) }
    val sheet = remember { mutableStateOf<Triple<String, String, ImageBitmap>?>(null) }
    val sheetOn = remember { mutableStateOf(false) }
    val verdict = remember(profile, tick) { Store.verdict(profile) }
    val used = remember(profile, tick) { Store.usedSec(profile.id) }
    val dow = Calendar.getInstance().get(Calendar.DAY_OF_WEEK)
    Box(Modifier.fillMaxSize().background(st.bg)) {
        Column(Modifier.fillMaxSize()) {
            if (preview) Row(Modifier.fillMaxWidth().background(Color(0xFFFFD166)).padding(8.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Text("Aperçu de l'accueil de ${profile.name}", Modifier.weight(1f), color = Color.Black)
                TextButton(onSwitch) { Text("Retour à l'espace parent") }
            }
            Row(Modifier.fillMaxSize().padding(24.dp), horizontalArrangement = Arrangement.spacedBy(24.dp)) {
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        Text("${profile.emoji} " + profile.greeting.ifBlank { "Bonjour ${profile.name} !" },
                            Modifier.weight(1f), color = st.fg, fontSize = 28.sp, fontWeight = FontWeight.Bold)
                        OutlinedButton(onSwitch) { Text("Changer de profil", color = st.fg) }
                        OutlinedButton(onParent) { Text("Parent", color = st.fg) }
                    }
                    if (verdict is Verdict.Ok && st.timerBar) {
                        val allowed = verdict.remainingSec + used
                        LinearProgressIndicator({ (verdict.remainingSec.toFloat() / allowed).coerceIn(0f, 1f) },
                            Modifier.fillMaxWidth())
                    } else Text(verdictText(verdict), color = st.fg, fontSize = 20.sp)
                    LazyVerticalGrid(GridCells.Fixed(st.cols), Modifier.weight(1f)) {
                        items(items.size) { i ->
                            HomeGridItemContent(items, ctx.packageManager, st, preview, profile, ctx, msg, sheet, sheetOn)
                                .Content(this, i)
                        }
                    }
                }
                if (st.agenda || st.stats) Column(Modifier.width(300.dp).verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    if (st.agenda) {
                        Text("Aujourd'hui", color = st.fg, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                        profile.agenda.filter { it.day == dow }.sortedBy { it.startMin }.forEach {
                            Text("${clock(it.startMin)} ${it.title} (${it.durationMin} min)", color = st.fg)
                        }
                    }
                    if (st.stats) Carnet(profile, ctx, used)
                }
            }
        }
        sheet.value?.let { (pk, label, icon) ->
            GameSheet(sheetOn.value, label, pk, icon, onStart = {
                sheetOn.value = false
                val v = Store.verdict(profile)
                if (v is Verdict.Ok) startApp(ctx, profile, pk) else msg.value = verdictText(v)
            }, onCancel = { sheetOn.value = false })
        }
        msg.value?.let {
            AlertDialog({ msg.value = null }, { TextButton({ msg.value = null }) { Text("OK") } }, text = { Text(it) })
        }
    }
}

/** Le carnet : le mot du parent et les badges des jeux de la semaine, relus dès que du temps est compté. */
@Composable
private fun Carnet(profile: Profile, ctx: Context, usedSec: Long) {
    val games = remember(profile, usedSec) { WeekReport(profile, Stats.weekStart(), ctx).games }
    Column(Modifier.clip(RoundedCornerShape(20.dp)).background(Color(0xFFFFF3C4)).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Mon carnet", color = Color(0xFF5A3D00), fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Store.note(profile.id).takeIf { it.isNotEmpty() }?.let { Text(it, color = Color(0xFF5A3D00)) }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            with(CarnetGameBadges(games, COLORS.map { Color(it) }, ctx, profile)) { Content() }
        }
    }
}
