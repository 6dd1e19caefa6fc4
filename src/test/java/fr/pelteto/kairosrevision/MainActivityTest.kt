package fr.pelteto.kairosrevision

import android.app.Activity
import android.content.Intent
import android.graphics.Insets
import android.view.ViewGroup
import android.view.WindowInsets
import android.webkit.CookieManager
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

@Suppress("DEPRECATION")
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val home = "https://quiz-site.example/revision/"
    private val app get() = RuntimeEnvironment.getApplication()

    // Démarre l'activité que le manifeste donne à l'intent, comme Android.
    private fun lancer(i: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)): ActivityController<MainActivity> {
        assertEquals(MainActivity::class.java.name, app.packageManager.resolveActivity(Intent(i).setPackage(app.packageName), 0)?.activityInfo?.name)
        return Robolectric.buildActivity(MainActivity::class.java, i).setup()
    }
    private fun web(a: Activity) = a.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView

    @Test fun demarrage() {
        val a = lancer().get(); val w = web(a); val s = w.settings as RoboWebSettings
        assertEquals(home, shadowOf(w).lastLoadedUrl)
        assertTrue(s.javaScriptEnabled && s.domStorageEnabled && s.geolocationEnabled && !s.allowFileAccess)
        assertTrue(s.userAgentString.endsWith(" KairosRevisionAndroid/1.0"))
        assertTrue(CookieManager.getInstance().acceptCookie())
        assertEquals(0xFF0E1116.toInt(), shadowOf(w).backgroundColor)
        assertEquals(a.getColor(R.color.fond), shadowOf(w).backgroundColor)
        w.dispatchApplyWindowInsets(WindowInsets.Builder().setInsets(WindowInsets.Type.systemBars(), Insets.of(0, 24, 0, 48)).build())
        assertEquals(listOf(24, 48), listOf(w.paddingTop, w.paddingBottom))
    }
}
