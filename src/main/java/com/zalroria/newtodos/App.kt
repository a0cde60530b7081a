package com.zalroria.newtodos

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatDelegate

class App : Application() {
    /** Set by the lock screen; false again once no activity of the app is started. */
    var isBiometricUnlockedForForeground = false

    private val unlockedCategories = HashSet<String>()
    private var startedActivities = 0

    override fun onCreate() {
        super.onCreate()
        AppCompatDelegate.setDefaultNightMode(AppPreferences.nightMode(this))
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: Activity) {
                // Back in the foreground while locked: the lock screen shows over this screen and
                // finishes back onto it. A MainActivity created afresh hands off in its onCreate.
                if (startedActivities++ == 0 && !isBiometricUnlockedForForeground && !activity.isFinishing &&
                    activity !is BiometricLockActivity && BiometricSupport.isEnabled(activity)
                ) activity.startActivity(Intent(activity, BiometricLockActivity::class.java))
            }
            override fun onActivityStopped(activity: Activity) {
                startedActivities--
                // A configuration change stops and restarts the activity without leaving the
                // foreground.
                if (startedActivities <= 0 && !activity.isChangingConfigurations) isBiometricUnlockedForForeground = false
            }
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    /** Categories stay unlocked for the rest of this process. */
    fun unlockCategory(category: String) { unlockedCategories += category }

    fun isCategoryUnlocked(category: String) = category in unlockedCategories

    fun unlockAllCategories() { unlockedCategories += CategorySecurity.categories }
}
