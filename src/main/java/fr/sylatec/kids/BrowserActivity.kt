/*
 * Runs a kid-facing browser made of an address bar, a message panel and a WebView. Requests to
 * hosts that WebFilter.blocked rejects, given the blocklist words, get an empty 403 response
 * before they load. Each page stays hidden until check scans its text and title. A match blanks
 * the page, shows a refusal and reports the block to Stats; otherwise the page is shown. The scan
 * repeats every 2.5 seconds while the activity is in the foreground.
 */
package fr.sylatec.kids

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.WindowInsets
import android.view.inputmethod.EditorInfo
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import java.io.ByteArrayInputStream
import java.net.URLEncoder

class BrowserActivity : Activity() {

    private lateinit var web: WebView
    private lateinit var addr: EditText
    private lateinit var msg: TextView
    private val ui = Handler(Looper.getMainLooper())

    // Listes chargées depuis les assets (modifiables sans toucher au code) :
    //   langage.txt   -> langage inapproprié, à CHERCHER dans la page
    //   blocklist.txt -> mots passés à WebFilter pour BLOQUER un hôte
    private val bad: Regex by lazy {
        // Blank lines and lines starting with # are dropped, and the file is read only on first
        // use.
        val words = WebFilter.assetWords(this, "langage.txt")
        // Each word is regex-escaped, and the lookarounds reject a match with a letter on either
        // side, so a listed "ab" matches in "ab!" but not inside "abc".
        Regex("(?<![\\p{L}])(" + words.joinToString("|") { Regex.escape(it) } + ")(?![\\p{L}])",
            RegexOption.IGNORE_CASE)
    }
    private val words: List<String> by lazy { WebFilter.assetWords(this, "blocklist.txt") }

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        Store.init(this)

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.WHITE)
            // Pads the root by the system bar insets so the bar and page are not drawn under them;
            // returning ins passes the insets on unchanged.
            setOnApplyWindowInsetsListener { v, ins ->
                val bars = ins.getInsets(WindowInsets.Type.systemBars())
                v.setPadding(bars.left, bars.top, bars.right, bars.bottom); ins
            }
        }

        // Barre d'adresse
        val bar = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL }
        addr = EditText(this).apply {
            setSingleLine()
            imeOptions = EditorInfo.IME_ACTION_GO
            hint = "Chercher ou écrire une adresse"
            // Any editor action, not only Go, submits the text.
            setOnEditorActionListener { _, _, _ -> go(text.toString()); true }
        }
        bar.addView(btn("🏠") { finish() })
        bar.addView(btn("◀") { if (web.canGoBack()) web.goBack() })
        bar.addView(addr, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        bar.addView(btn("➜") { go(addr.text.toString()) })

        msg = TextView(this).apply {
            textSize = 22f; gravity = Gravity.CENTER; setPadding(40, 40, 40, 40); visibility = View.GONE
        }

        web = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.saveFormData = false
            webViewClient = object : WebViewClient() {
                // Blocage réseau avant chargement : l'hôte refusé par WebFilter
                // reçoit une réponse 403 vide.
                override fun shouldInterceptRequest(v: WebView, r: WebResourceRequest): WebResourceResponse? =
                    if (WebFilter.blocked(r.url.host ?: "", words)) {
                        WebResourceResponse("text/plain", "utf-8", 403, "Blocked",
                            emptyMap(), ByteArrayInputStream("".toByteArray()))
                    } else null

                override fun onPageStarted(v: WebView, url: String, fav: Bitmap?) {
                    addr.setText(url); web.visibility = View.INVISIBLE; msg.visibility = View.GONE
                }
                override fun onPageFinished(v: WebView, url: String) = check()
            }
        }

        root.addView(bar)
        root.addView(msg)
        // A height of zero with weight 1 gives the WebView all the space left below the bar and
        // the message.
        root.addView(web, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(root)

        // The optional "url" extra goes through the same parsing as typed input.
        go(intent.getStringExtra("url") ?: "https://www.qwantjunior.com")
    }

    private fun btn(t: String, f: () -> Unit) = Button(this).apply {
        text = t; setOnClickListener { f() }
    }

    private fun go(input: String) {
        val q = input.trim()
        if (q.isEmpty()) return
        val u = when {
            q.contains(' ') || !q.contains('.') -> "https://www.qwantjunior.com/?q=" + URLEncoder.encode(q, "utf-8")
            q.startsWith("http") -> q
            else -> "https://$q"
        }
        web.loadUrl(u)
    }

    /** Scan le texte + le titre de la page à l'affichage ET périodiquement. */
    private fun check() {
        web.evaluateJavascript("(document.body?document.body.innerText:'')+' '+document.title") {
            // The result arrives as a JSON-encoded string, so line breaks show up as a backslash
            // followed by n. Without this replacement, a word at the start of a line would follow
            // the letter n, and the lookbehind in bad would miss it.
            if (it != null && bad.containsMatchIn(it.replace("\\n", " "))) {
                web.loadUrl("about:blank")
                web.visibility = View.INVISIBLE
                msg.text = "🚫 Cette page n'est pas pour toi.\nDemande à un parent."
                msg.visibility = View.VISIBLE
                Stats.recordWebBlock(Store.activeId)
            } else if (web.url != "about:blank") {
                web.visibility = View.VISIBLE
            }
        }
    }

    // Rafraîchit la vérification régulièrement tant que l'activité est au premier plan.
    private val scan = object : Runnable {
        // The runnable reposts itself; onPause removes the pending run, and onResume starts the
        // cycle again with an immediate check.
        override fun run() { check(); ui.postDelayed(this, 2500) }
    }
    override fun onResume() { super.onResume(); ui.post(scan) }
    override fun onPause() { super.onPause(); ui.removeCallbacks(scan) }

    override fun onBackPressed() { if (web.canGoBack()) web.goBack() else finish() }
    override fun onDestroy() { web.destroy(); super.onDestroy() }
}
