package com.zalroria.newtodos

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.zalroria.newtodos.TestScreens.all
import com.zalroria.newtodos.TestScreens.app
import com.zalroria.newtodos.TestScreens.dialog
import com.zalroria.newtodos.TestScreens.string
import com.zalroria.newtodos.TestService.json
import com.zalroria.newtodos.TestService.waitFor
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    private lateinit var server: MockWebServer
    private val service by lazy { OAuthService(app) }
    private val sync get() = app.getSharedPreferences(MainActivity.SYNC_PREFS, Context.MODE_PRIVATE)

    @Before
    fun startServer() { server = TestService.start() }

    @After
    fun stopServer() = server.shutdown()

    private fun field(root: View, hint: Int) = all(root).filterIsInstance<EditText>().single { it.hint == string(hint) }
    private fun button(root: View, text: Int) = all(root).filterIsInstance<TextView>().single { it.text == string(text) && it !is EditText }
    private fun request() = JSONObject(server.takeRequest().body.readUtf8())

    /** The status line is the last text of the page. */
    private fun status(root: View) = all(root).filterIsInstance<TextView>().last { it !is EditText && it.parent is ViewGroup && it.javaClass == TextView::class.java }

    private fun page() = Robolectric.buildActivity(AccountActivity::class.java).setup().get()

    @Test
    fun pinSignInRefusesABadEmailAndAWrongPin() {
        server.enqueue(json("""{"success":true}"""))
        server.enqueue(json("""{"success":false,"error":"Wrong PIN."}"""))
        server.enqueue(json("""{"success":true,"token":"t-1","email":"ann@example.com"}"""))
        val page = page()
        val root = page.window.decorView
        val email = all(root).filterIsInstance<EditText>().first()
        email.setText("ann.example.com")
        button(root, R.string.continue_label).performClick()
        assertEquals(string(R.string.invalid_email), status(root).text)

        email.setText("ann@example.com")
        button(root, R.string.continue_label).performClick()
        waitFor { status(root).text == string(R.string.pin_sent) }
        assertEquals("sendPin", request().getString("action"))
        val pin = field(root, R.string.pin)
        pin.setText("000000")
        button(root, R.string.continue_label).performClick()
        waitFor { status(root).text == "Wrong PIN." }
        pin.setText("123456")
        button(root, R.string.continue_label).performClick()
        waitFor { page.isFinishing }
        request()
        assertEquals(listOf("verifyPin", "ann@example.com", "123456"), request().let { listOf(it["action"], it["email"], it["pin"]) })
        assertTrue(service.isSignedIn())
        assertEquals("ann@example.com", service.getEmail())
    }

    @Test
    fun profileCreatesThenChangesThePasswordAndSignsOut() {
        service.acceptSession(JSONObject().put("token", "t-2").put("email", "bo@example.com"))
        server.enqueue(json("""{"success":true,"email":"bo@example.com","hasPassword":false}"""))
        server.enqueue(json("""{"success":true}"""))
        server.enqueue(json("""{"success":true,"email":"bo@example.com","hasPassword":true}"""))
        server.enqueue(json("""{"success":true}"""))
        val page = page()
        val root = page.window.decorView

        button(root, R.string.manage_password).performClick()
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        field(dialog().window!!.decorView, R.string.new_password).setText("first secret")
        TestScreens.answer(null)
        waitFor { status(root).text == string(R.string.password_saved) }
        assertEquals("checkSession", request().getString("action"))
        assertEquals(listOf("createPassword", "t-2", "first secret"), request().let { listOf(it["action"], it["token"], it["password"]) })
        assertEquals("first secret", sync.getString(MainActivity.KEY_PASSWORD, null))

        button(root, R.string.manage_password).performClick()
        waitFor { dialog().isShowing && all(dialog().window!!.decorView).filterIsInstance<EditText>().size == 2 }
        field(dialog().window!!.decorView, R.string.current_password).setText("first secret")
        field(dialog().window!!.decorView, R.string.new_password).setText("second secret")
        TestScreens.answer(null)
        waitFor { sync.getString(MainActivity.KEY_PASSWORD, null) == "second secret" }
        request()
        assertEquals(listOf("changePassword", "second secret", "first secret"),
            request().let { listOf(it["action"], it["password"], it["currentPassword"]) })

        button(root, R.string.sign_out).performClick()
        assertTrue(page.isFinishing)
        assertFalse(service.isSignedIn())
    }

    @Test
    fun passwordSignInStoresTheDavCredentialsAndReportsRefusalsAndFailures() {
        server.enqueue(json("""{"success":false,"error":"Wrong email or password."}"""))
        server.enqueue(json("<html>down</html>", 502))
        server.enqueue(json("""{"success":true,"token":"t-3","email":"cy@example.com"}"""))
        val page = page()
        val root = page.window.decorView
        all(root).filterIsInstance<EditText>().first().setText("cy@example.com")
        field(root, R.string.password_optional).setText("pass word")
        button(root, R.string.continue_label).performClick()
        waitFor { status(root).text == "Wrong email or password." }
        button(root, R.string.continue_label).performClick()
        waitFor { status(root).text == string(R.string.connection_error) }
        button(root, R.string.continue_label).performClick()
        waitFor { page.isFinishing }
        assertEquals(listOf("passwordLogin", "cy@example.com", "pass word"), request().let { listOf(it["action"], it["email"], it["password"]) })
        assertEquals("cy@example.com" to "pass word",
            sync.getString(MainActivity.KEY_EMAIL, null) to sync.getString(MainActivity.KEY_PASSWORD, null))
        assertTrue(service.isSignedIn())
    }
}
