/*
 * Shows a revision website in a full-screen WebView, keeping navigation on a fixed set of hosts
 * inside the app and handing other links, popup targets and downloads to other apps through
 * ACTION_VIEW. The chrome client connects page requests to Android. Geolocation prompts go through
 * a runtime permission request with code 42. File inputs go through a chooser launched with code
 * 41. The pending callbacks stay in fields until onRequestPermissionsResult or onActivityResult
 * answers them. Page state survives recreation through saveState and restoreState.
 */
package fr.pelteto.kairosrevision

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Message
import android.provider.MediaStore
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.core.content.FileProvider
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import java.io.File

class MainActivity : Activity() {
    private lateinit var web: WebView
    /**
     * Pending file-chooser callback; it is set to null before being answered, so it is never
     * answered twice.
     */
    private var fileCb: ValueCallback<Array<Uri>?>? = null
    /**
     * Content URI of the temp file given to the camera, checked in onActivityResult only when the
     * picker returned no URI.
     */
    private var photoUri: Uri? = null
    /**
     * Callback and origin kept while the location permission request is pending.
     */
    private var geoCb: GeolocationPermissions.Callback? = null
    private var geoOrigin: String? = null

    // Hôtes chargés dans la WebView ; tout le reste s'ouvre hors de l'app.
    private fun interne(u: Uri): Boolean {
        // URIs without a host, such as mailto:, count as external. The leading dot matters:
        // "a.quiz-site.example" is internal but "myquiz-site.example" is not, and bare
        // "supabase.co" is not.
        val h = u.host ?: return false
        return h == "quiz-site.example" ||
            h.endsWith(".quiz-site.example") ||
            h.endsWith(".supabase.co") ||
            h == "study-pages.example"
    }

    /**
     * Fallback start page when there is no saved state and no internal launch URI.
     */
    private val home = "https://quiz-site.example/revision/"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        web = WebView(this)
        web.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // Fond sombre.
        web.setBackgroundColor(getColor(R.color.fond))
        setContentView(web)
        // Évite les barres système, l'encoche (displayCutout) et le clavier (ime)
        // en appliquant les WindowInsets comme marges intérieures du WebView.
        ViewCompat.setOnApplyWindowInsetsListener(web) { v, insets ->
            val bars = insets.getInsets(
                WindowInsetsCompat.Type.systemBars() or
                WindowInsetsCompat.Type.ime() or
                WindowInsetsCompat.Type.displayCutout())
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom)
            // Consuming the insets keeps them from reaching any child views, since the padding
            // already applies them.
            WindowInsetsCompat.CONSUMED
        }

        val s = web.settings
        s.javaScriptEnabled = true
        s.domStorageEnabled = true
        s.databaseEnabled = true
        s.mediaPlaybackRequiresUserGesture = false
        s.setGeolocationEnabled(true)
        // Pas d'accès aux fichiers depuis la WebView.
        s.allowFileAccess = false
        // The suffix is appended to the default agent, so the site can still see the engine
        // details and also recognise the app.
        s.userAgentString = s.userAgentString + " KairosRevisionAndroid/1.0"

        CookieManager.getInstance().setAcceptCookie(true)
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, true)

        web.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, req: WebResourceRequest): Boolean {
                val u = req.url
                // Returning false lets the WebView load the URL itself; true cancels it after
                // ouvrir hands it out. A non-web scheme on an internal host still goes out.
                return if ((u.scheme == "https" || u.scheme == "http") && interne(u)) false
                       else { ouvrir(u); true }
            }
        }

        web.webChromeClient = object : WebChromeClient() {
            override fun onGeolocationPermissionsShowPrompt(origin: String, cb: GeolocationPermissions.Callback) {
                if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // The third argument false means the grant is not remembered, so each new
                    // prompt checks the permission again.
                    cb.invoke(origin, true, false)
                } else {
                    geoCb = cb; geoOrigin = origin
                    requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), 42)
                }
            }
            // Nouvelles fenêtres (target=_blank, window.open) : une WebView éphémère capte l'URL,
            // chargée dans la WebView principale si elle est interne, sinon ouverte hors de l'app.
            override fun onCreateWindow(view: WebView, dialog: Boolean, user: Boolean, msg: Message): Boolean {
                // The popup is never shown. It only exists to catch the first navigation of the
                // new window.
                val popup = WebView(this@MainActivity)
                popup.webViewClient = object : WebViewClient() {
                    override fun shouldOverrideUrlLoading(v: WebView, r: WebResourceRequest): Boolean {
                        if (interne(r.url)) { web.loadUrl(r.url.toString()) } else { ouvrir(r.url) }
                        // Returning true stops the popup loading anything, and destroying it frees
                        // it once the URL has been routed.
                        v.destroy(); return true
                    }
                }
                (msg.obj as WebView.WebViewTransport).setWebView(popup)
                msg.sendToTarget()
                return true
            }
            override fun onShowFileChooser(view: WebView, cb: ValueCallback<Array<Uri>?>, p: FileChooserParams): Boolean {
                // An older chooser still waiting is closed with null before the new callback
                // replaces it.
                fileCb?.onReceiveValue(null); fileCb = cb
                val chooser = p.createIntent()
                if (p.mode == FileChooserParams.MODE_OPEN_MULTIPLE) chooser.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                // Caméra : la photo est enregistrée dans le cache de l'app (FileProvider) puis ajoutée aux résultats.
                val extras = ArrayList<Intent>()
                try {
                    val dir = File(cacheDir, "photos").apply { mkdirs() }
                    val file = File.createTempFile("photo_", ".jpg", dir)
                    // The authority must match a FileProvider declared for the app, or
                    // getUriForFile throws and the camera option is dropped.
                    photoUri = FileProvider.getUriForFile(this@MainActivity, "fr.pelteto.kairosrevision.fichiers", file)
                    extras.add(Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                        .putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
                        .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION))
                } catch (e: Exception) { photoUri = null }
                val combined = Intent.createChooser(chooser, "Ajouter")
                // EXTRA_INITIAL_INTENTS lists the camera next to the document pickers in the same
                // chooser.
                if (extras.isNotEmpty()) combined.putExtra(Intent.EXTRA_INITIAL_INTENTS, extras.toTypedArray())
                return try { startActivityForResult(combined, 41); true }
                catch (e: ActivityNotFoundException) { fileCb = null; false }
            }
        }

        // Autorise window.open (target=_blank), traité par onCreateWindow.
        web.settings.setSupportMultipleWindows(true)
        web.settings.javaScriptCanOpenWindowsAutomatically = true
        // Les liens de téléchargement s'ouvrent hors de l'app.
        web.setDownloadListener { url, _, _, _, _ -> ouvrir(Uri.parse(url)) }

        if (savedInstanceState != null) web.restoreState(savedInstanceState)
        else web.loadUrl((intent?.data?.takeIf { interne(it) }?.toString()) ?: home)
    }

    private fun ouvrir(u: Uri) {
        // Exceptions are swallowed, so a link with no app to handle it does nothing.
        try { startActivity(Intent(Intent.ACTION_VIEW, u).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
        catch (_: Exception) {}
    }

    /**
     * Links from other intents are loaded only when the host is internal; other hosts are ignored.
     */
    override fun onNewIntent(i: Intent) { super.onNewIntent(i); i.data?.let { if (interne(it)) web.loadUrl(it.toString()) } }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(req: Int, res: Int, data: Intent?) {
        if (req != 41) return super.onActivityResult(req, res, data)
        // With no pending callback, for example after the activity was recreated, the result is
        // dropped.
        val cb = fileCb ?: return
        fileCb = null
        if (res != Activity.RESULT_OK) { cb.onReceiveValue(null); return }
        val list = ArrayList<Uri>()
        // Order of precedence: every clipData item, then data only if clipData gave nothing, then
        // the photo. For example, a camera shot returns no data, so a non-empty photo_…jpg is
        // sent, while a cancelled shot leaves a zero-length file and null is sent.
        data?.clipData?.let { c -> for (i in 0 until c.itemCount) list.add(c.getItemAt(i).uri) }
        data?.data?.let { if (list.isEmpty()) list.add(it) }
        if (list.isEmpty()) photoUri?.let { if (File(File(cacheDir, "photos"), it.lastPathSegment ?: "").length() > 0) list.add(it) }
        cb.onReceiveValue(if (list.isEmpty()) null else list.toTypedArray())
    }

    override fun onRequestPermissionsResult(req: Int, perms: Array<out String>, res: IntArray) {
        if (req == 42) {
            // Either location permission is enough: coarse granted and fine refused still gives
            // true.
            val granted = res.contains(PackageManager.PERMISSION_GRANTED)
            geoCb?.invoke(geoOrigin, granted, false)
            geoCb = null
        }
    }

    /**
     * Pairs with restoreState in onCreate so history survives recreation.
     */
    override fun onSaveInstanceState(out: Bundle) { super.onSaveInstanceState(out); web.saveState(out) }

    /**
     * Flush writes the session cookies to storage before the app may be stopped.
     */
    override fun onPause() { super.onPause(); CookieManager.getInstance().flush() }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() { if (web.canGoBack()) web.goBack() else super.onBackPressed() }
}
