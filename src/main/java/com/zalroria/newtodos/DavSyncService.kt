/*
 * Runs a two-way sync between the local TasksStore and a DAV collection of iCalendar VTODO files.
 * sync lists the collection with PROPFIND, which parseDavResources turns into same-origin .ics
 * URIs, then GETs each one, parses it with parseIcs and keeps whichever side has the newer
 * updatedAt, sending local winners through put and toIcs. A second pass over all local tasks,
 * trash included, DELETEs trashed tasks that the listing held and PUTs live tasks it lacked. Every
 * request reuses one Basic authorization header, and any failure is logged with the last recorded
 * stage and rethrown.
 */
package com.zalroria.newtodos

import android.content.Context
import android.util.Base64
import android.util.Log
import android.util.Xml
import java.io.InputStream
import java.net.URI
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.xmlpull.v1.XmlPullParser

object DavSyncService {
    private const val TAG = "TodosSync"
    private const val DAV_NS = "DAV:"
    /**
     * Media type for the PUT bodies that toIcs builds.
     */
    private val calendarType = "text/calendar; charset=utf-8".toMediaTypeOrNull()

    /**
     * Returns the number of local tasks, trash included, seen in the push pass, not the number of
     * changes made.
     */
    fun sync(context: Context, store: TasksStore, endpoint: String, email: String, password: String): Int {
        // Reassigned before each network step so the catch block can report where the sync
        // stopped.
        var stage = "validate DAV endpoint"
        // Used only in log messages; an unparsable endpoint logs as "unknown" here instead of
        // throwing.
        val host = runCatching { URI(endpoint.trim()).host ?: "unknown" }.getOrDefault("unknown")
        return try {
            var collection = URI(endpoint.trim())
            // Rejects any endpoint other than the single expected https host and collection path
            // before any credentials are sent.
            require(
                collection.scheme == "https" &&
                    collection.host == "api.taskapp.example" &&
                    collection.path == "/dav/todos/"
            ) { "Todos sync only supports the TaskApp Todos DAV endpoint." }
            require(email.isNotBlank() && password.isNotBlank()) { "Email and DAV password are required." }
            if (!collection.path.endsWith("/")) collection = URI("${collection}/")
            val client = NetworkSecurity.client(context)
            // NO_WRAP keeps the Base64 credentials on one line, because an HTTP header value
            // cannot contain line breaks.
            val authorization = "Basic " + Base64.encodeToString("$email:$password".toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
            // Depth 1 asks for the collection and its direct children only; the body requests
            // etag, last-modified and resource type, but only the hrefs are read from the reply.
            val request = Request.Builder()
                .url(collection.toURL())
                .header("Authorization", authorization)
                .header("Depth", "1")
                .method("PROPFIND", "<?xml version=\"1.0\"?><d:propfind xmlns:d=\"DAV:\"><d:prop><d:getetag/><d:getlastmodified/><d:resourcetype/></d:prop></d:propfind>".toRequestBody("application/xml; charset=utf-8".toMediaTypeOrNull()))
                .build()

            stage = "PROPFIND collection"
            Log.d(TAG, "Starting DAV sync with $host")
            val list = client.newCall(request).execute().use { response ->
                Log.d(TAG, "PROPFIND $host returned HTTP ${response.code}")
                // 207 Multi-Status is the normal PROPFIND reply; any other 2xx is accepted as
                // well.
                if (response.code != 207 && !response.isSuccessful) error("PROPFIND failed: HTTP ${response.code} ${response.message}")
                parseDavResources(response.body!!.byteStream(), collection)
            }
            // Normalized strings let the push pass compare them with URIs from resourceUri; for
            // example, ".../a/../x.ics" and ".../x.ics" match.
            val remote = list.mapTo(HashSet()) { it.normalize().toString() }

            // Pull every remote item and reconcile it with the local copy by last-modified time.
            list.forEach { resource ->
                stage = "GET remote task"
                client.newCall(Request.Builder().url(resource.toURL()).header("Authorization", authorization).get().build()).execute().use { response ->
                    Log.d(TAG, "GET resource from $host returned HTTP ${response.code}")
                    if (!response.isSuccessful) error("GET resource failed: HTTP ${response.code} ${response.message}")
                    val remoteTask = parseIcs(response.body!!.string()) ?: error("Remote calendar item has no VTODO.")
                    // Falls back to the file name, so a path ending in /abc.ics gives uid "abc";
                    // this works because parseIcs starts from a blank uid.
                    if (remoteTask.uid.isBlank()) remoteTask.uid = resource.path.substringAfterLast('/').removeSuffix(".ics")
                    val local = store.findByUid(remoteTask.uid)
                    // Three cases: an unknown uid is stored as new, a newer remote copy overwrites
                    // a live local one, and a newer local copy is PUT back over the remote one.
                    // Equal timestamps and locally trashed tasks are left alone in this pass.
                    if (local == null) {
                        store.saveRemote(remoteTask)
                    } else if (!local.deleted && remoteTask.updatedAt > local.updatedAt) {
                        // Carries the local id over to the incoming record, the same id used to
                        // cancel the reminder below.
                        remoteTask.id = local.id
                        // A reminder stays marked as set only if it was set locally and the due
                        // time is unchanged; for example, local reminderAt 1000 against remote
                        // 2000 clears it, and the next line cancels the scheduled one.
                        remoteTask.reminderSet = local.reminderSet && local.reminderAt == remoteTask.reminderAt
                        if (local.reminderSet && !remoteTask.reminderSet) TaskReminderScheduler.cancel(context, local.id)
                        store.saveRemote(remoteTask)
                    } else if (!local.deleted && local.updatedAt > remoteTask.updatedAt) {
                        put(client, collection, authorization, local)
                    }
                }
            }

            // Push local-only tasks and remove trashed ones from the server.
            val tasks = store.getAllIncludingTrash()
            // Runs after the pull pass, so tasks just saved from the server appear here too; they
            // are in remote and are not PUT again.
            tasks.forEach { task ->
                val resource = resourceUri(collection, task.uid)
                if (task.deleted) {
                    // Deletes only what the PROPFIND listing held; a 404 counts as success because
                    // the item is gone either way.
                    if (resource.normalize().toString() in remote) {
                        stage = "DELETE trashed task"
                        client.newCall(Request.Builder().url(resource.toURL()).header("Authorization", authorization).delete().build()).execute().use { response ->
                            Log.d(TAG, "DELETE resource from $host returned HTTP ${response.code}")
                            if (!response.isSuccessful && response.code != 404) error("DELETE resource failed: HTTP ${response.code}")
                        }
                    }
                } else if (resource.normalize().toString() !in remote) {
                    stage = "PUT local task"
                    put(client, collection, authorization, task)
                }
            }
            Log.i(TAG, "DAV sync completed successfully with $host; processed ${tasks.size} tasks")
            tasks.size
        } catch (error: Exception) {
            Log.e(TAG, "DAV sync failed at '$stage' for $host: ${error.message}", error)
            throw error
        }
    }

    // Collects the .ics hrefs of each DAV response element in a multistatus body.
    private fun parseDavResources(input: InputStream, collection: URI): List<URI> {
        val parser = Xml.newPullParser()
        // With namespace processing, parser.name is the local name, so "d:response" and
        // "D:response" both arrive as "response" in namespace DAV:.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true)
        parser.setInput(input, "UTF-8")
        val result = mutableListOf<URI>()
        var href: String? = null
        var insideResponse = false
        while (parser.eventType != XmlPullParser.END_DOCUMENT) {
            when (parser.eventType) {
                // Tags without a namespace are also accepted; each new response clears any href
                // left from the previous one.
                XmlPullParser.START_TAG -> if (parser.name == "response" && (parser.namespace == DAV_NS || parser.namespace.isNullOrEmpty())) {
                    insideResponse = true
                    href = null
                } else if (insideResponse && parser.name == "href" && (parser.namespace == DAV_NS || parser.namespace.isNullOrEmpty())) {
                    // nextText leaves the parser on the href END_TAG, and the next() at the end of
                    // the loop moves past it.
                    href = parser.nextText().trim()
                }
                XmlPullParser.END_TAG -> if (insideResponse && parser.name == "response") {
                    val valueHref = href
                    // Relative hrefs resolve against the collection URI; only same-origin paths
                    // ending in .ics, in any case, are kept, so the collection's own entry is
                    // dropped.
                    if (!valueHref.isNullOrBlank()) collection.resolve(valueHref).also { if (sameOrigin(it, collection) && it.path.endsWith(".ics", true)) result.add(it) }
                    insideResponse = false
                    href = null
                }
            }
            parser.next()
        }
        return result
    }

    /**
     * Scheme and host compare case-insensitively, and a missing port counts as the scheme default,
     * so https with no port equals port 443.
     */
    private fun sameOrigin(resource: URI, collection: URI): Boolean {
        if (!resource.scheme.equals(collection.scheme, true) || !resource.host.equals(collection.host, true)) return false
        val resourceUrl = resource.toURL()
        val collectionUrl = collection.toURL()
        val resourcePort = if (resourceUrl.port >= 0) resourceUrl.port else resourceUrl.defaultPort
        val collectionPort = if (collectionUrl.port >= 0) collectionUrl.port else collectionUrl.defaultPort
        return resourcePort == collectionPort
    }

    /**
     * URLEncoder writes spaces as "+", which a path would read as a literal plus, so they become
     * %20; for example, uid "a b" gives "a%20b.ics".
     */
    private fun resourceUri(collection: URI, uid: String): URI =
        collection.resolve("${URLEncoder.encode(uid, "UTF-8").replace("+", "%20")}.ics")

    private fun put(client: OkHttpClient, collection: URI, authorization: String, task: TaskRecord) {
        val request = Request.Builder().url(resourceUri(collection, task.uid).toURL()).header("Authorization", authorization)
            .put(toIcs(task).toRequestBody(calendarType)).build()
        client.newCall(request).execute().use { response ->
            Log.d(TAG, "PUT resource to ${request.url.host} returned HTTP ${response.code}")
            // Any non-2xx status aborts the whole sync through the catch block in sync.
            if (!response.isSuccessful) error("PUT resource failed: HTTP ${response.code} ${response.message}")
        }
    }

    private fun toIcs(task: TaskRecord): String {
        // DTSTAMP carries updatedAt in UTC basic form, so 0 ms becomes 19700101T000000Z; parseIcs
        // reads it back into updatedAt at whole-second precision.
        val stamp = SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(task.updatedAt))
        val status = if (task.completed) "COMPLETED" else "NEEDS-ACTION"
        val category = task.category.takeIf { isSupportedCategory(it) } ?: "Todo"
        // The reminder time is written as DUE and the line is left out when reminderAt is null.
        val reminderAt = task.reminderAt?.let {
            "DUE:${
                SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(it))
            }\r\n"
        }.orEmpty()
        // Lines end in CRLF, and free-text values go through escape; long lines are not folded.
        return "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//TaskApp//Todos//EN\r\nBEGIN:VTODO\r\nUID:${escape(task.uid)}\r\nDTSTAMP:$stamp\r\nSTATUS:$status\r\n${reminderAt}SUMMARY:${escape(task.title)}\r\nDESCRIPTION:${escape(task.body)}\r\nCATEGORIES:${escape(category)}\r\nEND:VTODO\r\nEND:VCALENDAR\r\n"
    }

    private fun parseIcs(value: String): TaskRecord? {
        // Unfold continuation lines before splitting into content lines.
        val lines = value.replace("\r\n ", "").replace("\n ", "").replace("\r\n\t", "").split(Regex("\\r?\\n"))
        var inside = false
        // Set by any BEGIN:VTODO; without one the method returns null and sync fails on that
        // resource.
        var found = false
        var description = ""
        // Starts with a blank uid, not the random default, so a VTODO without UID gets its file name.
        val task = TaskRecord(uid = "")
        // Lines outside a VTODO are skipped; if several VTODOs exist, later values overwrite
        // earlier ones in the same record.
        for (line in lines) {
            when {
                line.equals("BEGIN:VTODO", true) -> { inside = true; found = true }
                line.equals("END:VTODO", true) -> inside = false
                inside -> {
                    val separator = line.indexOf(':')
                    if (separator < 0) continue
                    // Parameters after ';' are dropped, so "DUE;VALUE=X:..." gives the name "DUE".
                    val name = line.substring(0, separator).substringBefore(';').uppercase(Locale.ROOT)
                    val raw = unescape(line.substring(separator + 1))
                    when (name) {
                        "UID" -> task.uid = raw
                        "SUMMARY" -> task.title = raw
                        "DESCRIPTION" -> description += raw
                        "STATUS" -> task.completed = raw.equals("COMPLETED", true)
                        "CATEGORIES" -> task.category = raw.substringBefore(',').takeIf { isSupportedCategory(it) } ?: "Todo"
                        "DUE" -> runCatching {
                            SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.parse(raw)?.let { task.reminderAt = it.time }
                        }
                        "LAST-MODIFIED", "DTSTAMP" -> runCatching {
                            SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.parse(raw)?.let { task.updatedAt = it.time }
                        }
                    }
                }
            }
        }
        if (!found) return null
        task.body = TasksStore.normalizeNewLines(description)
        // The ICS holds no creation time, so createdAt copies updatedAt.
        task.createdAt = task.updatedAt
        return task
    }

    /**
     * Backslashes are doubled first so the ones added for "\n", "\," and "\;" are not doubled
     * again; for example, "a,b" becomes "a\,b".
     */
    private fun escape(value: String) = TasksStore.normalizeNewLines(value).replace("\\", "\\\\").replace("\n", "\\n").replace(",", "\\,").replace(";", "\\;")

    // Decodes escapes in a single pass so an escaped backslash is never read as the start of another escape.
    private fun unescape(value: String) = Regex("\\\\([\\\\,;nN])").replace(value) {
        // "\N" also decodes to a newline; "\\", "\," and "\;" give the bare character, and any
        // other backslash is left as it is.
        if (it.groupValues[1].equals("n", true)) "\n" else it.groupValues[1]
    }

    /**
     * Matches the four names case-insensitively; null matches none of them.
     */
    private fun isSupportedCategory(value: String?) = value.equals("Loop", true) || value.equals("Todo", true) ||
        value.equals("Shopping", true) || value.equals("Archived", true)
}
