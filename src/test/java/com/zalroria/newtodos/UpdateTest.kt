package com.zalroria.newtodos

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.view.View
import androidx.appcompat.widget.Toolbar
import com.zalroria.newtodos.TestScreens.app
import com.zalroria.newtodos.TestScreens.string
import com.zalroria.newtodos.TestService.json
import com.zalroria.newtodos.TestService.waitFor
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private lateinit var server: MockWebServer

    @Before
    fun startServer() { server = TestService.start() }

    @After
    fun stopServer() = server.shutdown()

    private fun updateItem(main: MainActivity) = main.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.nav_update)

    @Test
    fun aNewerVersionShowsTheItemAndBadgeAndOpensTheUpdatePage() {
        server.enqueue(json("""{"versionCode":${BuildConfig.VERSION_CODE + 1}}""").setHeadersDelay(300, TimeUnit.MILLISECONDS))
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor { main.findViewById<View>(R.id.customOverflowButtonId)?.getTag(R.id.customOverflowButtonId) == true }
        assertEquals("/api/todos/version", server.takeRequest().path)
        waitFor { updateItem(main).isVisible }
        assertEquals(string(R.string.new_update), updateItem(main).title.toString())

        shadowOf(main).clickMenuItem(R.id.nav_update)
        assertEquals(string(R.string.no_browser_available), ShadowToast.getTextOfLatestToast())
        val page = Intent(Intent.ACTION_VIEW, Uri.parse("https://apps.example/?q=newtodos"))
        shadowOf(app.packageManager).addResolveInfoForIntent(page, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "org.example.browser"; name = "Browser" }
        })
        shadowOf(main).clickMenuItem(R.id.nav_update)
        assertEquals(page.data, shadowOf(app).nextStartedActivity.data)
    }

    @Test
    fun aFailedCheckShowsNothing() {
        server.enqueue(json("down", 503))
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor { server.requestCount == 1 }
        Thread.sleep(300)
        TestScreens.layout(main)
        assertFalse(updateItem(main).isVisible)
    }
}
