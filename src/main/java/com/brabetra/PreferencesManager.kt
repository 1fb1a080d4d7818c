/*
 * Keeps the URL, username and password as strings in one private SharedPreferences file, read and
 * written by the activity and the settings dialog.
 */
package com.brabetra

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences

object PreferencesManager {

    /**
     * Null until initialize runs, so before that setData does nothing and getData returns null.
     */
    var sharedPref: SharedPreferences? = null
    val URL_KEY = "URL_KEY"
    val USERNAME_KEY = "USERNAME_KEY"
    val PASSWORD_KEY = "PASSWORD_KEY"

    fun initialize(activity: Activity) {
        sharedPref = activity.getSharedPreferences(
            activity.getString(R.string.preference_file_key), Context.MODE_PRIVATE)
    }

    fun setData(value: String, key: String){
        sharedPref?.edit()?.putString(key, value)?.apply()
    }

    fun getData(key: String): String?{
        return sharedPref?.getString(key, null)
    }
}
