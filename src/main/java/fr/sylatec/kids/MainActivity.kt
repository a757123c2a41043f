/*
 * Runs a full-screen Compose activity. It initialises Store and Stats, starts GuardService in the
 * foreground and composes App with itself as the argument. reason and bilan are Compose state, so
 * App recomposes when the launch intent or a later intent changes them. Each resume checks whether
 * the web filter needs VPN consent, shows an explanatory dialog before the system one (or else
 * syncs the filter), and hides
 * the status bar again. Back presses are swallowed.
 */
package fr.sylatec.kids

import android.media.AudioManager
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

/**
 * Activité principale plein écran ; affiche [App].
 */
class MainActivity : ComponentActivity() {

    /** Raison transmise par l'intent (extra « reason »). */
    var reason: String? by mutableStateOf(null)

    /** Écran du bilan demandé par l'intent (extra « bilan »). */
    var bilan: Boolean by mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The volume keys adjust the media stream while this activity is in front.
        volumeControlStream = AudioManager.STREAM_MUSIC
        // Both calls run before the guard service starts and before App is composed, so those come
        // after them.
        Store.init(this); Stats.init(this)
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            // No-op : la touche Précédent est ignorée.
            override fun handleOnBackPressed() {}
        })
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions skip the
        // request.
        if (Build.VERSION.SDK_INT >= 33) {
            requestPermissions(arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), 1)
        }
        // Démarre le service de garde au premier plan.
        startForegroundService(android.content.Intent(this, GuardService::class.java))
        // reason is null when the intent carries no "reason" extra.
        reason = intent.getStringExtra("reason")
        bilan = intent.getBooleanExtra("bilan", false)
        setContent { App(this) }
    }

    override fun onNewIntent(newIntent: android.content.Intent) {
        super.onNewIntent(newIntent)
        // reason is overwritten on every new intent and becomes null if the extra is absent.
        reason = newIntent.getStringExtra("reason")
        // bilan is only ever raised here, never cleared, so an intent without the extra keeps the
        // current value.
        if (newIntent.getBooleanExtra("bilan", false)) bilan = true
    }

    /**
     * Keeps the last dialog so that repeated resumes do not stack several copies.
     */
    private var vpnDialog: android.app.AlertDialog? = null

    /**
     * Si le filtre web attend un accord, `VpnService.prepare` renvoie l'intent
     * du système tant que cet accord manque ; on affiche alors le dialogue
     * explicatif (un seul à la fois).
     */
    override fun onResume() {
        super.onResume()
        if (WebFilter.needsConsent(this)) {
            // prepare returns null once consent has been given, so no dialog appears. After "Plus
            // tard", the next resume checks again and asks again.
            VpnService.prepare(this)?.let { askVpn(it) }
        } else WebFilter.sync(this) // consent given: the filter starts without waiting for a route change
        // Plein écran : la barre d'état est masquée à chaque reprise et ne
        // réapparaît que brièvement par balayage.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        WindowInsetsControllerCompat(window, window.decorView).apply {
            hide(WindowInsetsCompat.Type.statusBars())
            systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        }
    }

    /** Dialogue explicatif qui précède la boîte de dialogue du système. */
    private fun askVpn(consent: android.content.Intent) {
        // A dialog that is already visible is reused instead of creating a second one.
        if (vpnDialog?.isShowing == true) return
        // "Continuer" launches the system consent screen with request code 77. "Plus tard" only
        // closes the dialog.
        vpnDialog = android.app.AlertDialog.Builder(this)
            .setTitle("Filtre web : VPN local")
            .setMessage(
                "Pour protéger les enfants sur Internet, Cabane crée un VPN local sur " +
                "cette tablette.\n\n" +
                "• Il ne regarde que les requêtes DNS (les noms de sites demandés), " +
                "jamais le contenu des pages, ni les mots de passe.\n" +
                "• Les noms de sites sont comparés à une liste de mots sur la tablette, " +
                "puis envoyés au service DNS « famille » de CleanBrowsing pour obtenir " +
                "l'adresse du site. Ce service voit l'adresse IP de la tablette et les " +
                "noms de sites demandés.\n" +
                "• Rien n'est envoyé à l'éditeur ni conservé par l'application.\n\n" +
                "Android va maintenant demander votre accord."
            )
            .setPositiveButton("Continuer") { _, _ -> startActivityForResult(consent, 77) }
            .setNegativeButton("Plus tard", null)
            .show()
    }
}
