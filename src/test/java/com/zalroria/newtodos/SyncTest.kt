/*
 * Tests the DAV sync against a local mock server started by TestService. The setup marks the
 * update check as just run, and each test enqueues responses in the order the sync is expected to
 * request them. The main test seeds local tasks with chosen update times and answers a PROPFIND
 * listing and the GETs and writes that follow. It then checks both the requests the server
 * recorded and the store contents afterwards. The second test covers missing credentials, a 401
 * reply and a refused endpoint URL.
 */
package com.zalroria.newtodos

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.zalroria.newtodos.TestScreens.app
import com.zalroria.newtodos.TestScreens.startMain
import com.zalroria.newtodos.TestScreens.string
import com.zalroria.newtodos.TestService.json
import com.zalroria.newtodos.TestService.waitFor
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SyncTest {
    private lateinit var server: MockWebServer
    private val store by lazy { TasksStore(app) }
    /**
     * Collection path on the server; listing hrefs and write paths are built from it.
     */
    private val dav = "/dav/todos/"

    @Before
    fun startServer() {
        server = TestService.start()
        // The update check has just run, so every request here is the sync's.
        app.getSharedPreferences("todos_update_check", Context.MODE_PRIVATE).edit()
            .putLong("last_check_time", System.currentTimeMillis()).apply()
    }

    @After
    fun stopServer() = server.shutdown()

    /**
     * Stores the sign-in values under the keys MainActivity reads for sync.
     */
    private fun signIn(password: String) = app.getSharedPreferences(MainActivity.SYNC_PREFS, Context.MODE_PRIVATE).edit()
        .putString(MainActivity.KEY_EMAIL, "dee@example.com").putString(MainActivity.KEY_PASSWORD, password).apply()

    /**
     * Saves through saveRemote with an explicit updatedAt, which the newer-side comparison in the
     * sync test depends on.
     */
    private fun local(uid: String, title: String, updatedAt: Long, deleted: Boolean = false) =
        store.saveRemote(TaskRecord(uid = uid, title = title, category = "Todo", updatedAt = updatedAt, deleted = deleted))

    /**
     * A minimal VCALENDAR with one VTODO. DTSTAMP is the server side's time for the comparison,
     * and CATEGORIES is Shopping, which the pulled task must keep.
     */
    private fun ics(uid: String, title: String, stamp: String) =
        "BEGIN:VCALENDAR\r\nBEGIN:VTODO\r\nUID:$uid\r\nDTSTAMP:$stamp\r\nSUMMARY:$title\r\nCATEGORIES:Shopping\r\nEND:VTODO\r\nEND:VCALENDAR\r\n"

    private fun status(main: MainActivity) = main.findViewById<TextView>(R.id.status_text)

    @Test
    fun syncPushesPullsTakesTheNewerSideAndDeletesTrashedTasks() {
        signIn("pw")
        // Local times are epoch milliseconds: 1_000 is older than any remote stamp used here, and
        // 1_900_000_000_000 is later than the 2020 stamp.
        local("local-only", "local only", 1_000)
        local("newer-here", "edited here", 1_900_000_000_000)
        local("newer-there", "stale here", 1_000)
        local("binned", "binned", 1_000, deleted = true)
        val listed = listOf("newer-here", "newer-there", "binned", "remote-only")
        // The listing's first response is the collection itself. The rest name four tasks, so
        // local-only exists only on this side and remote-only only on the server.
        server.enqueue(json("<d:multistatus xmlns:d=\"DAV:\"><d:response><d:href>$dav</d:href></d:response>" +
            listed.joinToString("") { "<d:response><d:href>$dav$it.ics</d:href></d:response>" } + "</d:multistatus>", 207))
        // MockWebServer serves responses in queue order, so this order must match the requests.
        // newer-here is fetched and then PUT back because the local copy is newer. newer-there,
        // binned and remote-only are fetched next. Last come the PUT for local-only and the DELETE
        // for binned.
        server.enqueue(json(ics("newer-here", "edited there, older", "20200101T000000Z")))
        server.enqueue(json("", 201))
        server.enqueue(json(ics("newer-there", "edited there", "20300101T000000Z")))
        server.enqueue(json(ics("binned", "binned", "20200101T000000Z")))
        server.enqueue(json(ics("remote-only", "from the service", "20200101T000000Z")))
        server.enqueue(json("", 201))
        server.enqueue(json("", 204))

        val main = startMain()
        main.findViewById<View>(R.id.sync_button).performClick()
        waitFor { status(main).text == string(R.string.sync_complete, 5) }

        // Takes every recorded request in arrival order.
        val requests = (1..server.requestCount).map { server.takeRequest() }
        assertEquals("PROPFIND", requests[0].method)
        // Every request, the PROPFIND and each write included, must carry the same fixed Basic
        // Authorization header.
        assertTrue(requests.all { it.getHeader("Authorization") == "Basic ZGVlQGV4YW1wbGUuY29tOnB3" })
        // GET and PROPFIND are reads; the remaining requests are writes, keyed by method and path
        // with their bodies as values.
        val writes = requests.filter { it.method != "GET" && it.method != "PROPFIND" }.associate { "${it.method} ${it.path}" to it.body.readUtf8() }
        // newer-there is not written back because the server's copy won. binned is deleted on the
        // server, yet it stays in the local trash, as the store check below shows.
        assertEquals(setOf("PUT ${dav}newer-here.ics", "PUT ${dav}local-only.ics", "DELETE ${dav}binned.ics"), writes.keys)
        assertTrue(writes.getValue("PUT ${dav}newer-here.ics").contains("SUMMARY:edited here"))
        assertEquals(mapOf("local-only" to "local only", "newer-here" to "edited here", "newer-there" to "edited there",
            "binned" to "binned", "remote-only" to "from the service"), store.getAllIncludingTrash().associate { it.uid to it.title })
        assertEquals("Shopping", store.findByUid("remote-only")!!.category)
    }

    @Test
    fun statusShowsMissingCredentialsAndFailures() {
        val main = startMain()
        val swipe = main.findViewById<SwipeRefreshLayout>(R.id.tasks_swipe_refresh)
        // The refresh listener is private, so reflection reaches it to simulate a pull to refresh.
        // With no credentials stored, the refresh ends at once with a message and sends no
        // request.
        swipe.isRefreshing = true
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipe)
            as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        assertEquals(string(R.string.sync_credentials_missing), status(main).text)
        assertFalse(swipe.isRefreshing)
        assertEquals(0, server.requestCount)

        signIn("wrong")
        server.enqueue(json("unauthorized", 401))
        main.findViewById<View>(R.id.sync_button).performClick()
        waitFor { status(main).text.startsWith(string(R.string.sync_failed, "")) }
        // The failure status carries the HTTP code of the rejected request.
        assertTrue(status(main).text.contains("HTTP 401"))

        // A URL on another host is rejected before any request, so the server still counts only
        // the one 401 request.
        val refused = assertThrows(IllegalArgumentException::class.java) {
            DavSyncService.sync(app, store, "https://dav.example/dav/todos/", "dee@example.com", "pw")
        }
        assertEquals("Todos sync only supports the TaskApp Todos DAV endpoint.", refused.message)
        assertEquals(1, server.requestCount)
    }
}
