/*
 * Robolectric tests for MainActivity's first-run settings dialog, the URL, username and password
 * it saves to shared preferences, and the WebView that loads the saved URL and injects a login
 * script. Each test can seed preferences through start before the activity is built. It then
 * drives the dialog's buttons, or calls the WebView client's onPageFinished directly through the
 * shadow. The shadow's lastLoadedUrl shows what the activity loaded last, so a value that stays
 * unchanged means no script was injected. Each test expects preferences to begin empty.
 */
package com.brabetra

import android.content.Context
import android.os.Looper
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import com.brabetra.PreferencesManager.PASSWORD_KEY
import com.brabetra.PreferencesManager.URL_KEY
import com.brabetra.PreferencesManager.USERNAME_KEY
import com.brabetra.view.SettingsDialogFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Fetched again on every access from the file named by preference_file_key. The assertions
     * treat it as the store the activity writes to.
     */
    private val prefs
        get() = RuntimeEnvironment.getApplication().run {
            getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE)
        }

    /**
     * Settings must be empty, or hold the URL, username and password in that order; one or two
     * values throw an index error. commit writes synchronously, so the values are in place before
     * the activity is built.
     */
    private fun start(vararg settings: String): MainActivity {
        if (settings.isNotEmpty()) {
            prefs.edit().putString(URL_KEY, settings[0]).putString(USERNAME_KEY, settings[1])
                .putString(PASSWORD_KEY, settings[2]).commit()
        }
        // setup takes the activity through create, start and resume.
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * Null when no fragment carries the dialog's tag.
     */
    private fun dialog(activity: MainActivity) =
        activity.supportFragmentManager.findFragmentByTag(SettingsDialogFragment.TAG) as SettingsDialogFragment?

    private fun SettingsDialogFragment.fill(url: String, username: String, password: String) {
        urlText.setText(url)
        usernameText.setText(username)
        passwordText.setText(password)
    }

    /**
     * False both before the dialog is created and after it is dismissed.
     */
    private fun isShowing(dialog: SettingsDialogFragment) = dialog.dialog?.isShowing == true

    private fun web(activity: MainActivity) = activity.findViewById<WebView>(R.id.web)

    // Tells the WebView's client that pageUrl has finished loading, and returns what it loaded then
    private fun finish(activity: MainActivity, pageUrl: String?): String? {
        shadowOf(web(activity)).webViewClient.onPageFinished(web(activity), pageUrl)
        return shadowOf(web(activity)).lastLoadedUrl
    }

    @Test
    fun firstStartShowsSettingsDialog() {
        assertTrue(isShowing(dialog(start())!!))
    }

    @Test
    fun okStoresSettingsClosesDialogAndLoadsUrl() {
        // The dialog lives through a rotation, and only once
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().recreate().get()
        // single fails if the rotation left a duplicate dialog or none at all.
        val dialog = activity.supportFragmentManager.fragments.single() as SettingsDialogFragment
        dialog.fill("https://example.com/login", "ann", "secret")
        dialog.okButton.performClick()
        // The whole map is compared, so the dialog may write no other keys.
        assertEquals(mapOf(URL_KEY to "https://example.com/login", USERNAME_KEY to "ann", PASSWORD_KEY to "secret"), prefs.all)
        assertFalse(isShowing(dialog))
        assertEquals("https://example.com/login", shadowOf(web(activity)).lastLoadedUrl)
    }

    @Test
    fun okWithAnEmptyFieldSavesNothingAndStaysOpen() {
        val dialog = dialog(start())!!
        // Blanks each field in turn; fill rewrites all three, so the previous pass leaves nothing
        // behind.
        for (empty in 0..2) {
            val values = mutableListOf("https://example.com", "ann", "secret").apply { set(empty, "") }
            dialog.fill(values[0], values[1], values[2])
            dialog.okButton.performClick()
            assertTrue(isShowing(dialog) && prefs.all.isEmpty())
        }
    }

    @Test
    fun cancelStoresNothingAndDialogShowsAgain() {
        val dialog = dialog(start())!!
        dialog.fill("https://example.com", "ann", "secret")
        dialog.cancelButton.performClick()
        assertFalse(isShowing(dialog))
        assertTrue(prefs.all.isEmpty())
        // A second start shows the dialog again because cancel stored nothing.
        assertTrue(isShowing(dialog(start())!!))
    }

    @Test
    fun longPressOpensFilledDialogAndNewSettingsReloadAndLogIn() {
        val activity = start("https://example.com/login", "ann", "secret")
        assertTrue(activity.findViewById<View>(R.id.settings).performLongClick())
        // Runs the tasks posted to the main looper so the dialog exists before the lookup.
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = dialog(activity)!!
        assertTrue(isShowing(dialog))
        assertEquals(listOf("https://example.com/login", "ann", "secret"),
            listOf(dialog.urlText, dialog.usernameText, dialog.passwordText).map { it.text.toString() })
        dialog.fill("https://example.org/", "bob", "pw")
        dialog.okButton.performClick()
        assertEquals("https://example.org/", shadowOf(web(activity)).lastLoadedUrl)
        // A different path on the new host still gets a script built from the new credentials.
        val script = finish(activity, "https://example.org/login")!!
        assertTrue(script.contains("value='bob';") && script.contains("value='pw';"))
    }

    @Test
    fun storedSettingsLoadUrlWithoutDialog() {
        val activity = start("https://example.com/login", "ann", "secret")
        assertNull(dialog(activity))
        assertEquals("https://example.com/login", shadowOf(web(activity)).lastLoadedUrl)
        val settings = web(activity).settings
        // The page is always fetched fresh, and scripts and DOM storage are on for the login.
        assertEquals(WebSettings.LOAD_NO_CACHE, settings.cacheMode)
        assertTrue(settings.javaScriptEnabled && settings.domStorageEnabled)
    }

    @Test
    fun pageOfConfiguredSiteRunsLoginScript() {
        val activity = start("https://example.com/login", "ann", "secret")
        assertEquals("javascript:(function(){" +
                "document.getElementsByName('user[name]')[0].value='ann';" +
                "document.getElementsByName('user[password]')[0].value='secret';" +
                "document.getElementsByName('remember_me')[0].checked=true;" +
                "document.getElementsByName('commit')[0].click();" +
                "})()", finish(activity, "https://example.com/account"))
        // A login page shown again after the submit is not submitted again
        web(activity).loadUrl("https://example.com/login")
        // The last loaded URL stays the login page, so no second script was run.
        assertEquals("https://example.com/login", finish(activity, "https://example.com/login"))
    }

    @Test
    fun loginRunsOnlyOnConfiguredHostAndScheme() {
        // Host matching ignores case, so "Example.com" matches "EXAMPLE.com". Another host, the
        // http scheme, or a null URL leave the stored URL as the last one loaded.
        val activity = start("https://Example.com/login", "ann", "secret")
        for (page in listOf("https://other.com/login", "http://example.com/login", null)) {
            assertEquals("https://Example.com/login", finish(activity, page))
        }
        assertTrue(finish(activity, "https://EXAMPLE.com/login")!!.startsWith("javascript:"))
    }

    @Test
    fun credentialsAreEscapedForScript() {
        // A backslash and a quote get a backslash before them, newline and carriage return become
        // \n and \r, and % becomes %25, as the javascript: URL requires.
        val script = finish(start("https://example.com", "a\\b'c", "d\ne\rf%"), "https://example.com/")!!
        assertTrue(script.contains("value='a\\\\b\\'c';") && script.contains("value='d\\ne\\rf%25';"))
    }
}
