package com.brabetra

import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.MutableLiveData
import com.brabetra.view.SettingsDialogFragment

class MainActivity : AppCompatActivity() {

    val eventsLiveData: MutableLiveData<String> = MutableLiveData()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        PreferencesManager.initialize(this)
        setObserver()
        checkIfSettingsSet()
        prepareSettings()
    }

    private fun setObserver() {
        eventsLiveData.observe(this) { dataValue ->
            if (dataValue == "set") {
                prepareWebView()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        prepareWebView()
    }

    private fun checkIfSettingsSet() {
        val url = PreferencesManager.getData(PreferencesManager.URL_KEY)
        // A dialog re-created with this activity reports to it, and no second one is shown
        val restored = supportFragmentManager.findFragmentByTag(SettingsDialogFragment.TAG) as SettingsDialogFragment?
        restored?.data = eventsLiveData
        if (url == null && restored == null) {
            SettingsDialogFragment(eventsLiveData).show(supportFragmentManager, SettingsDialogFragment.TAG)
        }
    }

    private fun prepareSettings() {
        findViewById<View>(R.id.settings).setOnLongClickListener {
            SettingsDialogFragment(eventsLiveData).show(supportFragmentManager, SettingsDialogFragment.TAG)
            true
        }
    }

    /**
     * Does nothing until a URL is stored. The credentials are read once here, so after new
     * settings are saved this has to run again to pick them up.
     */
    private fun prepareWebView() {
        val url = PreferencesManager.getData(PreferencesManager.URL_KEY)
        if (url != null) {
            val username = PreferencesManager.getData(PreferencesManager.USERNAME_KEY)
            val password = PreferencesManager.getData(PreferencesManager.PASSWORD_KEY)
            val myWebView: WebView = findViewById(R.id.web)
            // Kept under a separate name because the url parameter of onPageFinished hides the
            // outer url.
            val loginUrl = url
            myWebView.webViewClient = object : WebViewClient() {
                var submitted = false
                // Fills in the stored credentials and submits the login form once a page of the configured site has loaded
                override fun onPageFinished(view: WebView?, url: String?) {
                    // Runs after the first page load on that host only, so a login form shown again
                    // after a rejected submit is not submitted again. On a page without these
                    // fields, the first lookup throws and the rest of the script is skipped.
                    if (submitted || !isConfiguredSite(url, loginUrl)) {
                        return
                    }
                    submitted = true
                    view?.loadUrl("javascript:(function(){" +
                            "document.getElementsByName('user[name]')[0].value='" + escapeForJs(username) + "';" +
                            "document.getElementsByName('user[password]')[0].value='" + escapeForJs(password) + "';" +
                            "document.getElementsByName('remember_me')[0].checked=true;" +
                            "document.getElementsByName('commit')[0].click();" +
                            "})()")
                }
            }
            // The cache is bypassed on every load, so the login page is always fetched fresh.
            myWebView.settings.cacheMode = WebSettings.LOAD_NO_CACHE
            // Required for the injected javascript: script to run.
            myWebView.settings.javaScriptEnabled = true
            myWebView.settings.domStorageEnabled = true
            myWebView.loadUrl(url)
        }
    }

    private fun isConfiguredSite(pageUrl: String?, loginUrl: String): Boolean {
        if (pageUrl == null) return false
        val page = Uri.parse(pageUrl)
        val login = Uri.parse(loginUrl)
        val loginHost = login.host ?: return false
        if (!loginHost.equals(page.host, ignoreCase = true)) return false
        return !(login.scheme.equals("https", ignoreCase = true) && !page.scheme.equals("https", ignoreCase = true))
    }

    // Makes a value safe to place inside a single-quoted JavaScript string literal
    private fun escapeForJs(value: String?): String {
        // Percent signs are encoded so that a literal % survives being passed inside a javascript:
        // URL.
        return value.toString()
            .replace("\\", "\\\\")
            .replace("'", "\\'")
            .replace("\n", "\\n")
            .replace("\r", "\\r")
            .replace("%", "%25")
    }
}
