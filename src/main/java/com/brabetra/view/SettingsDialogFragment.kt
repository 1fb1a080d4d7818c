/*
 * Shows a form for the site URL, username and password, prefilled from preferences when a
 * non-empty URL is stored. OK with all three fields filled saves them, posts "set" to the shared
 * LiveData and dismisses. The host activity observes that LiveData to reload its web view. Cancel
 * only dismisses.
 */
package com.brabetra.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.MutableLiveData
import com.brabetra.PreferencesManager
import com.brabetra.R

/**
 * A fragment re-created by the system gets the default LiveData, so the host must assign data
 * again for saves to reach its observer.
 */
class SettingsDialogFragment(var data: MutableLiveData<String> = MutableLiveData()) : DialogFragment() {

    companion object {
        const val TAG = "SettingsDialog"
    }

    lateinit var urlText: EditText
    lateinit var usernameText: EditText
    lateinit var passwordText: EditText
    lateinit var okButton: Button
    lateinit var cancelButton: Button

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.settings_dialog_layout, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        urlText = view.findViewById(R.id.url)
        usernameText = view.findViewById(R.id.username)
        passwordText = view.findViewById(R.id.password)
        okButton = view.findViewById(R.id.okButton)
        cancelButton = view.findViewById(R.id.cancelButton)
        // Initializes preferences from the hosting activity so the reads below do not depend on
        // whether the activity has already done so.
        PreferencesManager.initialize(requireActivity())
        val url = PreferencesManager.getData(PreferencesManager.URL_KEY)
        url?.let {
            if (url.isNotEmpty()) {
                prefillForm(it)
            }
        }
        prepareClickListeners()
    }

    private fun prefillForm(url: String) {
        val username = PreferencesManager.getData(PreferencesManager.USERNAME_KEY)
        val password = PreferencesManager.getData(PreferencesManager.PASSWORD_KEY)
        urlText.setText(url)
        usernameText.setText(username)
        passwordText.setText(password)
    }

    private fun prepareClickListeners() {
        okButton.setOnClickListener {
            // While any field is empty, nothing is saved and the dialog stays open.
            if (urlText.text.toString().isNotEmpty()
                && usernameText.text.toString().isNotEmpty()
                && passwordText.text.toString().isNotEmpty()) {
                saveToPreferences()
            }
        }
        cancelButton.setOnClickListener {
            dialog?.dismiss()
        }
    }

    private fun saveToPreferences() {
        PreferencesManager.setData(urlText.text.toString(), PreferencesManager.URL_KEY)
        PreferencesManager.setData(usernameText.text.toString(), PreferencesManager.USERNAME_KEY)
        PreferencesManager.setData(passwordText.text.toString(), PreferencesManager.PASSWORD_KEY)
        // The three writes are already applied to the in-memory preferences, so the observer that
        // reacts to "set" reads the new values.
        data.value = "set"
        dialog?.dismiss()
    }

}
