/*
 * Exercises MainActivity under Robolectric by launching it through intents that the manifest must
 * resolve, then pulling its WebView out of the content view and driving the WebView's client,
 * chrome client and download listener through shadows. Outgoing navigation is observed with
 * sortie, which pops the shadow's queue of started activities, so each test reads those results in
 * the order they were produced. Every test starts a fresh activity; fenetres, navigation and
 * televersement also check what the activity does when a started activity cannot be resolved.
 */
package fr.pelteto.kairosrevision

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Insets
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.provider.MediaStore
import android.view.ViewGroup
import android.view.WindowInsets
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.WebChromeClient.FileChooserParams
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.fakes.RoboWebSettings
import java.io.File

/**
 * Silences the deprecation warnings from onBackPressed and the untyped getParcelableExtra
 * overloads used below.
 */
@Suppress("DEPRECATION")
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Expected URL on a plain launch, and the page shown when an incoming link is not accepted.
     */
    private val home = "https://quiz-site.example/revision/"
    private val app get() = RuntimeEnvironment.getApplication()

    // Démarre l'activité que le manifeste donne à l'intent, comme Android.
    private fun lancer(i: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)): ActivityController<MainActivity> {
        // Fails before the activity is built if the manifest would route this intent to another
        // component; setPackage limits resolution to this app.
        assertEquals(MainActivity::class.java.name, app.packageManager.resolveActivity(Intent(i).setPackage(app.packageName), 0)?.activityInfo?.name)
        return Robolectric.buildActivity(MainActivity::class.java, i).setup()
    }
    /**
     * Assumes the WebView is the first child of the content view; the cast fails otherwise.
     */
    private fun web(a: Activity) = a.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
    private fun vue(u: String) = Intent(Intent.ACTION_VIEW, Uri.parse(u))
    /**
     * A main-frame GET with a user gesture and no redirect, so only the URL varies between checks.
     */
    private fun req(u: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(u)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }
    // URL ouverte hors de l'app (ACTION_VIEW, nouvelle tâche), ou null.
    private fun sortie(a: Activity) = shadowOf(a).nextStartedActivity?.let {
        // Requires ACTION_VIEW plus FLAG_ACTIVITY_NEW_TASK and returns the target URL; because the
        // queue is consumed, a second call returns null unless something else was started.
        assertEquals(Intent.ACTION_VIEW, it.action); assertTrue(it.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0); it.dataString
    }

    @Test fun demarrage() {
        val a = lancer().get(); val w = web(a); val s = w.settings as RoboWebSettings
        assertEquals(home, shadowOf(w).lastLoadedUrl)
        assertTrue(s.javaScriptEnabled && s.domStorageEnabled && s.geolocationEnabled && !s.allowFileAccess)
        assertTrue(s.userAgentString.endsWith(" KairosRevisionAndroid/1.0"))
        assertTrue(CookieManager.getInstance().acceptCookie())
        // Checked against both a literal and the colour resource, so the theme colour and the
        // WebView background must stay equal.
        assertEquals(0xFF0E1116.toInt(), shadowOf(w).backgroundColor)
        assertEquals(a.getColor(R.color.fond), shadowOf(w).backgroundColor)
        // System bars of 24 at the top and 48 at the bottom must turn into padding on the WebView.
        w.dispatchApplyWindowInsets(WindowInsets.Builder().setInsets(WindowInsets.Type.systemBars(), Insets.of(0, 24, 0, 48)).build())
        assertEquals(listOf(24, 48), listOf(w.paddingTop, w.paddingBottom))
    }

    @Test fun liens() {
        val c = lancer(vue("https://study-pages.example/fiche/3")); val w = web(c.get())
        assertEquals("https://study-pages.example/fiche/3", shadowOf(w).lastLoadedUrl)
        // singleTask : un lien reçu pendant que l'app tourne passe par onNewIntent.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, app.packageManager.getActivityInfo(c.get().componentName, 0).launchMode)
        // A link to another host reaching the running task leaves the current page unchanged.
        c.newIntent(vue("https://ailleurs.example/x"))
        assertEquals("https://study-pages.example/fiche/3", shadowOf(w).lastLoadedUrl)
        c.newIntent(vue("https://quiz-site.example/quiz/9"))
        assertEquals("https://quiz-site.example/quiz/9", shadowOf(w).lastLoadedUrl)
        // An explicit intent skips the resolution check in lancer; a foreign URL at launch falls
        // back to home.
        val b = Robolectric.buildActivity(MainActivity::class.java, vue("https://ailleurs.example/x").setClass(app, MainActivity::class.java)).setup()
        assertEquals(home, shadowOf(web(b.get())).lastLoadedUrl)
    }

    @Test fun navigation() {
        val a = lancer().get(); val w = web(a); val client = shadowOf(w).webViewClient
        // false means the WebView loads the page itself: a subdomain of the home host, and the
        // plain-http auth host, stay inside.
        assertFalse(client.shouldOverrideUrlLoading(w, req("https://cours.quiz-site.example/a")))
        assertFalse(client.shouldOverrideUrlLoading(w, req("http://projet.supabase.co/auth")))
        // A lookalike host, an intent: URI and mailto: are all handed to an external ACTION_VIEW.
        for (u in listOf("https://faux-quiz-site.example/", "intent://quiz-site.example/#Intent;end", "mailto:prof@quiz-site.example")) {
            assertTrue(client.shouldOverrideUrlLoading(w, req(u)))
            assertEquals(u, sortie(a))
        }
        // From here on startActivity throws when nothing resolves; tel: is still reported as
        // handled, and nothing is started.
        shadowOf(app).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(w, req("tel:0102030405")))
        assertNull(sortie(a))
    }

    @Test fun fenetres() {
        val a = lancer().get(); val w = web(a); val chrome = shadowOf(w).webChromeClient
        fun popup(u: String) {
            val t = w.WebViewTransport()
            // Returning true and filling the transport with a new WebView is required; that
            // child's first navigation must be intercepted.
            assertTrue(chrome.onCreateWindow(w, false, true, Message.obtain(Handler(Looper.getMainLooper())).apply { obj = t }))
            assertTrue(shadowOf(t.webView).webViewClient.shouldOverrideUrlLoading(t.webView, req(u)))
        }
        popup("https://quiz-site.example/corrige")
        // A same-site popup is loaded in the main WebView rather than in the child.
        assertEquals("https://quiz-site.example/corrige", shadowOf(w).lastLoadedUrl)
        popup("https://ailleurs.example/doc")
        assertEquals("https://ailleurs.example/doc", sortie(a))
    }

    @Test fun telechargement() {
        val a = lancer().get()
        // Only the URL matters; empty user agent and disposition are accepted.
        shadowOf(web(a)).downloadListener.onDownloadStart("https://quiz-site.example/f.pdf", "", "", "application/pdf", 1L)
        assertEquals("https://quiz-site.example/f.pdf", sortie(a))
    }

    private fun params(plusieurs: Boolean) = object : FileChooserParams() {
        override fun getMode() = if (plusieurs) MODE_OPEN_MULTIPLE else MODE_OPEN
        override fun getAcceptTypes() = arrayOf("*/*")
        override fun isCaptureEnabled() = false
        override fun getTitle() = null
        override fun getFilenameHint() = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
    }

    @Test fun televersement() {
        val a = lancer().get(); val w = web(a); val chrome = shadowOf(w).webChromeClient
        // Collects every callback value in order, keeping null answers.
        val recu = ArrayList<List<Uri>?>()
        fun choisir(plusieurs: Boolean = false): Intent {
            assertTrue(chrome.onShowFileChooser(w, { recu.add(it?.toList()) }, params(plusieurs)))
            val r = shadowOf(a).nextStartedActivityForResult
            // The file chooser is always started for result with request code 41.
            assertEquals(41, r.requestCode)
            return r.intent
        }
        // The camera intent is the first EXTRA_INITIAL_INTENTS entry; its EXTRA_OUTPUT URI is
        // where the photo goes.
        fun photo(i: Intent) = (i.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!![0] as Intent).getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        val f1 = Uri.parse("content://docs/1"); val f2 = Uri.parse("content://docs/2")
        var i = choisir(true)
        assertTrue(i.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        // The output URI must sit under the app's file provider authority, in photos/.
        assertEquals("content://fr.pelteto.kairosrevision.fichiers/photos/", photo(i).toString().substringBeforeLast('/') + "/")
        // Multiple selection comes back through ClipData, giving [f1, f2]; a single pick uses the
        // data URI instead.
        shadowOf(a).receiveResult(i, Activity.RESULT_OK, Intent().apply { clipData = ClipData.newRawUri("", f1).apply { addItem(ClipData.Item(f2)) } })
        shadowOf(a).receiveResult(choisir(), Activity.RESULT_OK, Intent().setData(f1))
        i = choisir(); val p = photo(i)
        // Writing one byte to the cache file behind the URI makes the photo count as taken, so a
        // null result still answers [p].
        File(a.cacheDir, "photos/" + p.lastPathSegment).writeBytes(byteArrayOf(1))
        shadowOf(a).receiveResult(i, Activity.RESULT_OK, null)
        // Sans photo prise, puis annulé.
        shadowOf(a).receiveResult(choisir(), Activity.RESULT_OK, null)
        shadowOf(a).receiveResult(choisir(), Activity.RESULT_CANCELED, null)
        // Un sélecteur remplacé reçoit null.
        choisir(); choisir()
        // Six answers: two picks, the photo, the untaken photo, the cancel and the replaced
        // chooser.
        assertEquals(listOf(listOf(f1, f2), listOf(f1), listOf(p), null, null, null), recu)
        shadowOf(app).checkActivities(true)
        // When no activity can be started, onShowFileChooser reports false.
        assertFalse(chrome.onShowFileChooser(w, { recu.add(it?.toList()) }, params(false)))
    }

    @Test fun localisation() {
        val a = lancer().get(); val chrome = shadowOf(web(a)).webChromeClient
        val recu = ArrayList<Boolean>(); val site = "https://quiz-site.example/"
        // The origin must be passed back unchanged to the callback.
        val cb = GeolocationPermissions.Callback { o, ok, _ -> assertEquals(site, o); recu.add(ok) }
        val (oui, non) = PackageManager.PERMISSION_GRANTED to PackageManager.PERMISSION_DENIED
        // Accordé si l'une des deux l'est ; refusé, ou demande annulée (vide).
        for (res in listOf(intArrayOf(non, oui), intArrayOf(non, non), intArrayOf())) {
            chrome.onGeolocationPermissionsShowPrompt(site, cb)
            val r = shadowOf(a).lastRequestedPermission
            assertEquals(42, r.requestCode)
            // Both fine and coarse location are always requested together, under request code 42.
            assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), r.requestedPermissions.toList())
            a.onRequestPermissionsResult(42, r.requestedPermissions, res)
        }
        // Once fine location is held, the prompt answers true at once without a new request.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        chrome.onGeolocationPermissionsShowPrompt(site, cb)
        assertEquals(listOf(true, false, false, true), recu)
    }

    @Test fun retour() {
        val c = lancer(); val w = web(c.get())
        // Historique : l'accueil puis une page.
        listOf(home, "https://quiz-site.example/quiz/1").forEach { shadowOf(w).pushEntryToHistory(it) }
        // With two history entries, the first back press steps the WebView back instead of
        // closing.
        c.get().onBackPressed()
        assertEquals(1, shadowOf(w).goBackInvocations)
        assertFalse(c.get().isFinishing)
        // The WebView is now on its first entry, so back finishes the activity.
        c.get().onBackPressed()
        assertTrue(c.get().isFinishing)
    }

    @Test fun recreation() {
        val c = lancer()
        listOf(home, "https://quiz-site.example/quiz/4").forEach { shadowOf(web(c.get())).pushEntryToHistory(it) }
        // The last history entry must reach the recreated WebView, so the page survives a
        // configuration change.
        c.recreate()
        assertEquals("https://quiz-site.example/quiz/4", shadowOf(web(c.get())).lastLoadedUrl)
    }
}
