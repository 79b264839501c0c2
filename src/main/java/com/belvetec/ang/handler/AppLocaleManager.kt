package com.belvetec.ang.handler

import android.app.Activity
import android.app.Application
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.belvetec.ang.util.LogUtil
import java.lang.ref.WeakReference
import java.util.Locale

/**
 * The app's own language ("auto", "en", "ru"), stored under pref_language. It is applied to the
 * application's resources and to every activity as it is created, so a change shows at once after
 * the open activities are recreated.
 */
object AppLocaleManager {
    private var application: Application? = null
    private val activities = mutableListOf<WeakReference<Activity>>()

    /**
     * Call once from Application.onCreate, after MmkvManager.init: applies the stored language and
     * keeps track of the open activities.
     */
    fun init(app: Application) {
        if (application === app) return
        application = app
        synchronized(activities) { activities.clear() }
        applyTo(app.resources)
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            // Called from Activity.onCreate, before the activity sets its content.
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                applyTo(activity.resources)
                synchronized(activities) { activities += WeakReference(activity) }
            }

            override fun onActivityDestroyed(activity: Activity) {
                synchronized(activities) { activities.removeAll { it.get() == null || it.get() === activity } }
            }

            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        })
    }

    /**
     * Stores [lang] and applies it at once: the open activities are recreated with the new
     * language. "auto" follows the system language.
     */
    fun setApplicationLanguage(lang: String) {
        MmkvManager.encodeSettings("pref_language", lang)
        val app = application
        if (app == null) {
            LogUtil.w("com.bunker.vpn", "AppLocaleManager.init was not called; language applies on next start")
            return
        }
        applyTo(app.resources)
        val open = synchronized(activities) { activities.mapNotNull { it.get() } }
        // Posted so the caller (a click handler of the screen being recreated) finishes first.
        Handler(Looper.getMainLooper()).post {
            open.filterNot { it.isFinishing || it.isDestroyed }.forEach {
                applyTo(it.resources)
                it.recreate()
            }
        }
    }

    private fun localeOf(lang: String?): Locale = when (lang) {
        null, "", "auto" -> Resources.getSystem().configuration.locales[0]
        else -> Locale.forLanguageTag(lang)
    }

    @Suppress("DEPRECATION")
    private fun applyTo(resources: Resources) {
        val locale = localeOf(MmkvManager.decodeSettingsString("pref_language", "auto"))
        Locale.setDefault(locale)
        val config = Configuration(resources.configuration)
        if (config.locales[0] == locale) return
        config.setLocale(locale)
        resources.updateConfiguration(config, resources.displayMetrics)
    }
}
