package com.solvitra.bluetoothdevice.bluetoothdevice.kk.ui

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import androidx.multidex.MultiDexApplication

class MyApplication : MultiDexApplication() {

    override fun onCreate() {
        super.onCreate()
        // init runs before application is set, so getInstance returns this object once onCreate
        // has finished.
        init(applicationContext)
        application = this
    }

    fun saveBoolean(key: String, value: Boolean) {
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        mSharedPreferences.edit().putBoolean(key, value).apply()
    }

    fun getString(key: String, defaultValue: String): String {
        var string = defaultValue

        if (isKeyExists(key)) {
            // Returns defaultValue when the key is absent or the stored string is null.
            string = mSharedPreferences.getString(key, defaultValue) ?: defaultValue
        }

        return string
    }

    fun saveString(key: String, value: String) {
        mSharedPreferences.edit().putString(key, value).apply()
    }

    companion object {
        private var application: MyApplication? = null
        private lateinit var mSharedPreferences: SharedPreferences

        /**
         * Method to initialize FastSave Library
         * NOTE: Must be call inside the Application class of your project
         *
         * @param context Context of your application
         *
         *
         * QUESTION: Should I call this inside on Creation of every Activity?
         * ANSWER: NO.
         *
         *
         * There is no need to initialize this library more than once.
         */
        fun init(context: Context) {
            mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        }

        /**
         * Method to get boolean type data from Collection
         * with your specific key and defaultValue
         *
         * @param key          is an Object that is used as a key to search
         * and get its boolean representation.
         * @param defaultValue is an Object that is used to return if
         * nothing found.
         *
         * @return a boolean, that was saved formerly with your specific key
         * if there was any or, else your specified defaultValue.
         */
        fun getBoolean(key: String, defaultValue: Boolean): Boolean {
            // A key stored with a non-boolean type makes getBoolean throw ClassCastException.
            if (isKeyExists(key)) {
                return mSharedPreferences.getBoolean(key, defaultValue)
            }
            return defaultValue
        }

        /**
         * Method to check if a specific string was saved or not
         *
         * @param key is an Object that is used as a key to search.
         *
         * @return a boolean, that tells you if there is any value
         * with your specified key, false otherwise
         */
        fun isKeyExists(key: String): Boolean {
            // Until init runs, reading the lateinit field throws
            // UninitializedPropertyAccessException.
            return mSharedPreferences.contains(key)
        }

        /**
         * Method to check if using the library without initialized it properly.
         */
        private fun validateInitialization() {
            if (!::mSharedPreferences.isInitialized)
                throw RuntimeException("FastSave Library must be initialized " +
                    "inside your application class by calling FastSave.init(getApplicationContext)")
        }

        /**
         * Synchronized so concurrent first calls cannot each create an instance.
         */
        @Synchronized
        fun getInstance(): MyApplication {

            // Reached only before onCreate sets application; validateInitialization throws unless
            // init already ran.
            if (application == null) {
                validateInitialization()
                application = MyApplication()
            }
            return application!!
        }
    }
}
