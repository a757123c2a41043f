package fr.sylatec.kids

import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BrowserActivityTest {
    private val activity by lazy {
        Kit.ready(Kit.kid(), active = Kit.kid())
        Robolectric.buildActivity(BrowserActivity::class.java).setup().get()
    }
    private fun views(v: View = activity.window.decorView): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
    private val web by lazy { views().filterIsInstance<WebView>().single() }
    private val shadow by lazy { shadowOf(web) }

    private fun type(text: String) = views().filterIsInstance<EditText>().single().run {
        setText(text); onEditorAction(EditorInfo.IME_ACTION_GO)
    }

    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /** The page loads and its text, as the WebView's JavaScript returns it (a JSON string), is checked. */
    private fun pageSays(json: String) {
        shadow.webViewClient.onPageFinished(web, shadow.lastLoadedUrl)
        shadow.lastEvaluatedJavascriptCallback.onReceiveValue(json)
    }

    @Test fun wordsSearchAndAddressOpens() {
        assertEquals("https://www.qwantjunior.com", shadow.lastLoadedUrl)
        type("chats mignons")
        assertEquals("https://www.qwantjunior.com/?q=chats+mignons", shadow.lastLoadedUrl)
        type("example.org")
        assertEquals("https://example.org", shadow.lastLoadedUrl)
    }

    @Test fun refusedHostGetsEmpty403() {
        val client = shadow.webViewClient
        val r = client.shouldInterceptRequest(web, request("https://dns.google/resolve"))!!
        assertEquals(403, r.statusCode)
        assertEquals(-1, r.data.read())
        assertTrue(client.shouldInterceptRequest(web, request("https://www.casino.example/")) != null)
        assertNull(client.shouldInterceptRequest(web, request("https://fr.wikipedia.org/")))
    }

    @Test fun pageWithListedWordIsReplacedAndRecorded() {
        type("fr.wikipedia.org")
        pageSays("\"Bonjour\\nles amis\"")
        assertEquals(View.VISIBLE, web.visibility)
        type("example.org")
        pageSays("\"Titre\\nputain de page\"")
        assertEquals("about:blank", shadow.lastLoadedUrl)
        assertEquals(View.INVISIBLE, web.visibility)
        assertTrue(views().filterIsInstance<TextView>().any { it.visibility == View.VISIBLE && it.text.contains("n'est pas pour toi") })
        assertEquals(1, File(Kit.ctx.filesDir, "stats/webblock-k1.log").readLines().size)
    }
}
