package com.zalroria.newtodos

import android.content.Context
import android.hardware.biometrics.BiometricManager
import androidx.appcompat.widget.Toolbar
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreferenceCompat
import com.google.android.material.button.MaterialButton
import com.zalroria.newtodos.TestScreens.all
import com.zalroria.newtodos.TestScreens.answer
import com.zalroria.newtodos.TestScreens.app
import com.zalroria.newtodos.TestScreens.idle
import com.zalroria.newtodos.TestScreens.part
import com.zalroria.newtodos.TestScreens.rows
import com.zalroria.newtodos.TestScreens.startMain
import com.zalroria.newtodos.TestScreens.string
import com.zalroria.newtodos.TestScreens.titles
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LockTest {
    @Before
    fun noBiometrics() = Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(false)

    private fun settings(): PreferenceFragmentCompat {
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        idle()
        return activity.supportFragmentManager.findFragmentById(R.id.fragment_other_settings) as PreferenceFragmentCompat
    }

    private fun toast() = ShadowToast.getTextOfLatestToast()

    @Test
    fun lockingACategoryCreatesAPinAndLockedRowsAskForIt() {
        TasksStore(app).save(TaskRecord(title = "secret plan", category = "Todo"))
        TasksStore(app).save(TaskRecord(title = "morning run", category = "Loop"))
        val lock = settings().findPreference<SwitchPreferenceCompat>("category_lock_Todo")!!
        lock.performClick()
        answer("12")
        assertEquals(string(R.string.security_pin_invalid), toast())
        lock.performClick()
        answer("1234")
        answer("4321")
        assertEquals(string(R.string.security_pin_mismatch), toast())
        assertFalse(CategorySecurity.isLocked(app, "Todo"))
        lock.performClick()
        answer("1234")
        answer("1234")
        assertTrue(CategorySecurity.isLocked(app, "Todo") && lock.isChecked)

        val main = startMain()
        assertEquals(listOf("morning run", string(R.string.locked_todo_title)), titles(main))
        val lockedTitle = part(rows(main)[1], 0)
        lockedTitle.performClick()
        answer("9999")
        assertEquals(string(R.string.security_pin_wrong), toast())
        lockedTitle.performClick()
        answer("1234")
        assertEquals(listOf("morning run", "secret plan"), titles(main))
    }

    @Test
    fun unlockCategoriesUnlocksEveryLockedCategory() {
        TasksStore(app).save(TaskRecord(title = "secret plan", category = "Todo"))
        TasksStore(app).save(TaskRecord(title = "gift", category = "Shopping"))
        CategorySecurity.setLocked(app, "Todo", true)
        CategorySecurity.setLocked(app, "Shopping", true)
        val main = startMain()
        assertTrue(main.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.nav_unlock_categories).isVisible)
        shadowOf(main).clickMenuItem(R.id.nav_unlock_categories)
        answer("2468")
        answer("2468")
        assertEquals(listOf("gift", "secret plan"), titles(main).sorted())
    }

    @Test
    fun appLockHandsOffToTheLockScreenAndComesBackAfterThePin() {
        app.getSharedPreferences("lunar_preferences", Context.MODE_PRIVATE).edit().putBoolean("biometric_app_lock", true).apply()
        val lockedController = Robolectric.buildActivity(MainActivity::class.java).setup()
        val locked = lockedController.get()
        assertTrue(locked.isFinishing)
        val lockIntent = shadowOf(locked).nextStartedActivity
        assertEquals(BiometricLockActivity::class.java.name, lockIntent.component!!.className)
        val lockController = Robolectric.buildActivity(BiometricLockActivity::class.java, lockIntent).setup()
        val lockScreen = lockController.get()
        idle()
        answer("1357")
        answer("1357")
        assertTrue(app.isBiometricUnlockedForForeground && lockScreen.isFinishing)
        val back = shadowOf(lockScreen).nextStartedActivity
        val main = Robolectric.buildActivity(MainActivity::class.java, back).setup()
        // The system stops the finished screens once the next one shows.
        lockedController.pause().stop().destroy()
        lockController.pause().stop().destroy()
        assertTrue(app.isBiometricUnlockedForForeground)
        assertFalse(main.get().isFinishing)
        assertEquals(listOf(string(R.string.tasks_empty)), titles(main.get()))
        main.pause().stop()
        assertFalse(app.isBiometricUnlockedForForeground)
    }

    @Test
    fun comingBackToTheAppShowsTheLockAgainButMovingBetweenScreensDoesNot() {
        app.getSharedPreferences("lunar_preferences", Context.MODE_PRIVATE).edit().putBoolean("biometric_app_lock", true).apply()
        val firstLock = Robolectric.buildActivity(BiometricLockActivity::class.java).setup()
        idle()
        answer("1357")
        answer("1357")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        firstLock.pause().stop().destroy()
        main.pause()
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        main.stop()
        settings.pause()
        main.restart().resume()
        settings.stop().destroy()
        assertNull(shadowOf(app).nextStartedActivity)

        main.pause().stop()
        main.restart()
        val lockIntent = shadowOf(app).nextStartedActivity
        assertEquals(BiometricLockActivity::class.java.name, lockIntent.component!!.className)
        val lock = Robolectric.buildActivity(BiometricLockActivity::class.java, lockIntent).setup().get()
        idle()
        answer("9999")
        assertFalse(lock.isFinishing)
        all(lock.window.decorView).filterIsInstance<MaterialButton>().single().performClick()
        answer("1357")
        assertTrue(lock.isFinishing)
        assertNull(shadowOf(app).nextStartedActivity)
        main.resume()
        assertEquals(listOf(string(R.string.tasks_empty)), titles(main.get()))
    }
}
