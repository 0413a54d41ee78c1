/*
 * Exposes a remote drive to the Android document picker as a read-only tree, with ids
 * "dossier:<id>" for folders ("dossier:racine" is the top) and "fichier:<id>" for files. Listing
 * and metadata queries go through requestApi, which reads the stored session from SessionCloud,
 * renews the bearer token when it is near expiry, and returns the response body or null.
 * openDocument fetches the file record, asks the storage-proxy function for a signed URL, and
 * downloads the file into the cache once. It then returns a read-only descriptor on that cached
 * copy. Most failures become an empty cursor, a default name or a FileNotFoundException.
 */
package fr.valrivel.desktop

import android.database.Cursor
import android.database.MatrixCursor
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsProvider
import android.util.Log
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * ValriVel Drive dans le sélecteur de fichiers d'Android, en lecture seule.
 *
 * [openDocument] ne renvoie pas un flux : chaque fichier est téléchargé une
 * seule fois dans le cache privé de l'application (via storage-proxy), puis
 * le sélecteur reçoit un descripteur en lecture seule vers ce fichier local.
 */
class ValriVelDocumentsProvider : DocumentsProvider() {

    /**
     * Lazy, so the session is built only when a query first needs it, after the provider has its
     * context.
     */
    private val session by lazy { SessionCloud(context!!) }

    /**
     * Does no setup here; session and network work wait for the first query.
     */
    override fun onCreate(): Boolean = true

    override fun queryRoots(projection: Array<String>?): Cursor {
        val cursor = MatrixCursor(projection ?: rootProjection)
        // The root is listed even without a session; only the summary text changes, asking the
        // user to open the app.
        val connecté = session.estConnecté
        cursor.newRow().apply {
            add(DocumentsContract.Root.COLUMN_ROOT_ID, "racine")
            add(DocumentsContract.Root.COLUMN_DOCUMENT_ID, "dossier:racine")
            add(DocumentsContract.Root.COLUMN_TITLE, "ValriVel Drive")
            add(
                DocumentsContract.Root.COLUMN_SUMMARY,
                if (connecté) "Vos fichiers, hébergés en Europe" else "Ouvrez ValriVel pour vous connecter",
            )
            // ressource d'icône de l'application
            add(DocumentsContract.Root.COLUMN_ICON, 2131558400)
            add(DocumentsContract.Root.COLUMN_MIME_TYPES, "*/*")
            // Only FLAG_SUPPORTS_IS_CHILD is set, with no create, search or recents flags, in line
            // with the read-only behaviour.
            add(
                DocumentsContract.Root.COLUMN_FLAGS,
                DocumentsContract.Root.FLAG_SUPPORTS_IS_CHILD,
            )
        }
        return cursor
    }

    override fun queryChildDocuments(
        parentDocumentId: String,
        projection: Array<String>?,
        sortOrder: String?,
    ): Cursor {
        val cursor = MatrixCursor(projection ?: documentProjection)
        // Without a session no request is made, and the picker sees an empty folder.
        if (!session.estConnecté) return cursor

        // "dossier:racine" maps to null and is sent as JSON null for p_folder_id, while
        // "dossier:42" sends "42".
        val dossierId = parentDocumentId.removePrefix("dossier:").takeIf { it != "racine" }
        val corps = JSONObject().put("p_folder_id", dossierId ?: JSONObject.NULL).toString()
        // L'erreur ne remonte pas au système de fichiers Android :
        // une réponse absente ou illisible donne un listing vide.
        val réponse = requestApi("/rest/v1/rpc/cs_list_folder", "POST", corps)
        val éléments = if (réponse != null) {
            try { JSONArray(réponse) } catch (e: Exception) {
                Log.w("ValriVelDocs", "listing illisible", e)
                JSONArray()
            }
        } else JSONArray()
        for (i in 0 until éléments.length()) {
            // Entries that are not objects, or whose name is empty or missing, are left out of the
            // listing.
            val obj = éléments.optJSONObject(i) ?: continue
            val name = obj.optString("name", "")
            if (name.isEmpty()) continue
            // Any kind other than "folder", including a missing kind, is listed as a file. The
            // prefix chosen here is what queryDocument and openDocument later strip.
            if (obj.optString("kind") == "folder") {
                addDirectoryRow(cursor, "dossier:${obj.optString("id")}", name, parseTimestamp(obj.optString("updated_at")))
            } else {
                addFileRow(
                    cursor,
                    "fichier:${obj.optString("id")}",
                    name,
                    obj.optString("mime", "application/octet-stream"),
                    obj.optLong("byte_len", 0L),
                    parseTimestamp(obj.optString("updated_at")),
                )
            }
        }
        return cursor
    }

    override fun queryDocument(documentId: String, projection: Array<String>?): Cursor {
        val cursor = MatrixCursor(projection ?: documentProjection)
        // Folders are resolved by name only. The top gets a fixed title; any other folder gets a
        // one-row lookup, and a failed call, an empty result or bad JSON all give "Dossier".
        // Last-modified is always 0 for folders.
        if (documentId.startsWith("dossier:")) {
            val dossierId = documentId.removePrefix("dossier:")
            val nom = if (dossierId == "racine") "ValriVel Drive"
            else requestApi("/rest/v1/cs_folder?id=eq.${URLEncoder.encode(dossierId, "UTF-8")}&select=name&limit=1", "GET", null)
                ?.let { try { JSONArray(it).optJSONObject(0)?.optString("name", "Dossier") } catch (e: Exception) { "Dossier" } }
                ?: "Dossier"
            addDirectoryRow(cursor, documentId, nom, 0L)
            return cursor
        }
        // Any id without the folder prefix is treated as a file. If the record cannot be fetched,
        // the cursor is returned with no rows.
        val fiche = fetchFileRecord(documentId.removePrefix("fichier:"))
        if (fiche != null) {
            addFileRow(
                cursor,
                documentId,
                fiche.optString("name", "fichier"),
                fiche.optString("mime", "application/octet-stream"),
                fiche.optLong("byte_len", 0L),
                parseTimestamp(fiche.optString("updated_at")),
            )
        }
        return cursor
    }

    /**
     * Remet au sélecteur de fichiers un descripteur vers un fichier local,
     * téléchargé une seule fois dans le cache privé de l'application.
     */
    @Throws(FileNotFoundException::class)
    override fun openDocument(
        documentId: String,
        mode: String,
        signal: CancellationSignal?,
    ): ParcelFileDescriptor {
        // Write modes such as "w" are rejected before any network call.
        if (!mode.startsWith("r")) throw UnsupportedOperationException("ValriVel Drive est en lecture seule pour l'instant")
        val fileId = documentId.removePrefix("fichier:")
        val fiche = fetchFileRecord(fileId) ?: throw FileNotFoundException("Fichier introuvable : $documentId")
        val megaPath = fiche.optString("mega_path", "")
        // A record with an empty or absent mega_path has nothing to download.
        if (megaPath.isEmpty()) throw FileNotFoundException("Fichier sans contenu : $documentId")

        val cacheDir = context!!.cacheDir
        val cacheFile = File(cacheDir, "drive-$fileId")
        // Comparing canonical paths keeps a file id containing separators or ".." from naming a
        // file outside the cache directory. Such ids are reported as not found.
        if (cacheFile.canonicalFile.parentFile != cacheDir.canonicalFile) {
            throw FileNotFoundException("Fichier introuvable : $documentId")
        }
        // A cached copy with content is reused without contacting the server. A missing or
        // zero-length file is downloaded again.
        if (!cacheFile.exists() || cacheFile.length() == 0L) {
            val autorisation = requestApi(
                "/functions/v1/storage-proxy",
                "POST",
                JSONObject().apply {
                    put("action", "download")
                    put("path", megaPath.removePrefix("mega://"))
                    // tenantId is the stored "utilisateur" field, or an empty string when no
                    // session can be read.
                    put("tenantId", session.lire()?.optString("utilisateur") ?: "")
                    put("tenantType", "personal")
                }.toString(),
            ) ?: throw FileNotFoundException("Autorisation de lecture refusée")
            // The proxy reply must be a JSON object with a non-empty url; without one, the open
            // fails as not found.
            val urlSignée = JSONObject(autorisation).optString("url", "").takeIf { it.isNotEmpty() }
                ?: throw FileNotFoundException("Autorisation de lecture vide")
            val connexion = URL(urlSignée).openConnection() as HttpURLConnection
            connexion.connectTimeout = 20_000
            connexion.readTimeout = 60_000
            // Each download goes to its own partial file, which becomes the cache file only once
            // complete, so that neither a failed nor a concurrent download is served as the content.
            val partiel = File(cacheDir, "drive-$fileId.${UUID.randomUUID()}.part")
            try {
                connexion.inputStream.use { entree ->
                    FileOutputStream(partiel).use { sortie ->
                        val buffer = ByteArray(64 * 1024)
                        while (true) {
                            // Cancellation is checked before each 64 KiB read, so a cancel takes
                            // effect after at most one more chunk. The partial file is removed,
                            // and the IOException becomes a FileNotFoundException below.
                            if (signal != null && signal.isCanceled) {
                                partiel.delete()
                                throw IOException("Téléchargement annulé")
                            }
                            val lu = entree.read(buffer)
                            // read returns -1 at the end of the stream; 0 is also treated as the
                            // end here.
                            if (lu <= 0) break
                            sortie.write(buffer, 0, lu)
                        }
                    }
                }
                // The rename publishes the download. Until it happens, cacheFile is absent or
                // empty, so a later open downloads again.
                partiel.renameTo(cacheFile)
            } catch (e: IOException) {
                // A failed or cancelled download is reported to the picker as not found.
                partiel.delete()
                throw FileNotFoundException(e.message)
            } finally {
                // The connection is released on success, on failure and on cancellation alike.
                connexion.disconnect()
            }
        }
        // The whole file has been downloaded before this returns, and the picker reads local bytes
        // only.
        return ParcelFileDescriptor.open(cacheFile, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    // --- Lignes du curseur ---

    private fun addDirectoryRow(cursor: MatrixCursor, documentId: String, nom: String, lastModified: Long) {
        cursor.newRow().apply {
            add(DocumentsContract.Document.COLUMN_DOCUMENT_ID, documentId)
            add(DocumentsContract.Document.COLUMN_DISPLAY_NAME, nom)
            add(DocumentsContract.Document.COLUMN_MIME_TYPE, DocumentsContract.Document.MIME_TYPE_DIR)
            add(DocumentsContract.Document.COLUMN_LAST_MODIFIED, lastModified)
            // Flags 0 means the picker offers no create, rename or delete on folders.
            add(DocumentsContract.Document.COLUMN_FLAGS, 0)
        }
    }

    private fun addFileRow(cursor: MatrixCursor, documentId: String, nom: String, mime: String, taille: Long, lastModified: Long) {
        cursor.newRow().apply {
            add(DocumentsContract.Document.COLUMN_DOCUMENT_ID, documentId)
            add(DocumentsContract.Document.COLUMN_DISPLAY_NAME, nom)
            // optString returns a present but empty "mime" as "", so the fallback is applied again
            // here.
            add(DocumentsContract.Document.COLUMN_MIME_TYPE, mime.ifEmpty { "application/octet-stream" })
            add(DocumentsContract.Document.COLUMN_SIZE, taille)
            add(DocumentsContract.Document.COLUMN_LAST_MODIFIED, lastModified)
            add(DocumentsContract.Document.COLUMN_FLAGS, 0)
        }
    }

    /**
     * Only the first 19 characters are read, as a UTC time, so fractional seconds and any offset
     * are ignored. Null, empty or unparsable input gives 0.
     */
    private fun parseTimestamp(iso: String?): Long {
        if (iso.isNullOrEmpty()) return 0L
        return try {
            // SimpleDateFormat holds mutable state, so a new one is made per call instead of being
            // shared across binder threads.
            val fmt: DateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
            fmt.timeZone = TimeZone.getTimeZone("UTC")
            fmt.parse(iso.substring(0, minOf(19, iso.length)))?.time ?: 0L
        } catch (e: Exception) { 0L }
    }

    /**
     * Lit la fiche d'un fichier (nom, type, taille, chemin de stockage, date),
     * ou null si elle est absente ou illisible.
     */
    private fun fetchFileRecord(fileId: String): JSONObject? {
        val réponse = requestApi(
            "/rest/v1/cs_file?id=eq.${URLEncoder.encode(fileId, "UTF-8")}&select=name,mime,byte_len,mega_path,updated_at&limit=1",
            "GET",
            null,
        ) ?: return null
        return try {
            val tableau = JSONArray(réponse)
            // An empty array (no matching row) gives null, just like a failed call.
            if (tableau.length() > 0) tableau.optJSONObject(0) else null
        } catch (e: Exception) {
            Log.w("ValriVelDocs", "fiche illisible", e)
            null
        }
    }

    // --- Appel REST avec renouvellement automatique du jeton de session ---

    private fun requestApi(chemin: String, method: String, body: String?): String? {
        // With no stored session or an empty url, no request is sent, and the caller gets null,
        // just as for an HTTP failure.
        val url = session.lire()?.optString("url")?.takeIf { it.isNotEmpty() } ?: return null
        val cloud = session.lire() ?: return null
        val jeton = run {
            val jeton = cloud.optString("jeton").takeIf { it.isNotEmpty() } ?: return@run null
            val expire = cloud.optLong("expireA", 0L)
            val nowSec = System.currentTimeMillis() / 1000
            // A token is reused until 120 seconds before expireA, which is in epoch seconds; an
            // expireA of 0 is taken as never expiring. With expireA 1000, renewal starts at nowSec
            // 880.
            if (expire == 0L || nowSec < expire - 120) return@run jeton
            // Jeton expiré ou sur le point de l'être : on le renouvelle
            // et on enregistre la session mise à jour.
            try {
                val supabaseUrl = cloud.optString("url").takeIf { it.isNotEmpty() } ?: return@run null
                val cle = cloud.optString("cleAnon")
                val rafraichissement = cloud.optString("rafraichissement").takeIf { it.isNotEmpty() } ?: return@run null
                // Renewal uses the refresh-token grant on the same base url and sends the stored
                // anon key as apikey.
                val connexion = URL("$supabaseUrl/auth/v1/token?grant_type=refresh_token").openConnection() as HttpURLConnection
                connexion.requestMethod = "POST"
                connexion.connectTimeout = 15_000
                connexion.readTimeout = 20_000
                connexion.setRequestProperty("apikey", cle)
                connexion.setRequestProperty("Content-Type", "application/json")
                connexion.doOutput = true
                connexion.outputStream.use {
                    it.write(JSONObject().put("refresh_token", rafraichissement).toString().toByteArray(Charsets.UTF_8))
                }
                // A non-2xx renewal makes requestApi return null, so the current call fails
                // without trying the old token.
                if (connexion.responseCode !in 200..299) {
                    Log.w("ValriVelSession", "renouvellement refusé : HTTP ${connexion.responseCode}")
                    connexion.disconnect()
                    return@run null
                }
                val json = JSONObject(connexion.inputStream.bufferedReader().use { it.readText() })
                connexion.disconnect()
                val nouveauJeton = json.optString("access_token").takeIf { it.isNotEmpty() } ?: return@run null
                cloud.put("jeton", nouveauJeton)
                // A reply without refresh_token keeps the previous one, and a missing expires_in
                // counts as 3600 seconds.
                cloud.put("rafraichissement", json.optString("refresh_token", rafraichissement))
                cloud.put("expireA", (System.currentTimeMillis() / 1000) + json.optLong("expires_in", 3600))
                // Saves the renewed session to session-cloud.json in the app's files directory.
                File(session.context.filesDir, "session-cloud.json").writeText(cloud.toString())
                nouveauJeton
            } catch (e: Exception) {
                Log.w("ValriVelSession", "renouvellement impossible", e)
                null
            }
        } ?: return null

        // The token goes in a Bearer header alongside the anon key. A body is written only when
        // one is given, so GET calls pass null.
        return try {
            val connexion = URL("$url$chemin").openConnection() as HttpURLConnection
            connexion.requestMethod = method
            connexion.connectTimeout = 15_000
            connexion.readTimeout = 30_000
            connexion.setRequestProperty("apikey", session.lire()?.optString("cleAnon")?.takeIf { it.isNotEmpty() } ?: "")
            connexion.setRequestProperty("Authorization", "Bearer $jeton")
            connexion.setRequestProperty("Content-Type", "application/json")
            if (body != null) {
                connexion.doOutput = true
                connexion.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
            val code = connexion.responseCode
            // Non-2xx responses return null without reading the error body.
            if (code !in 200..299) {
                Log.w("ValriVelDocs", "$method $chemin -> HTTP $code")
                connexion.disconnect()
                return null
            }
            // The whole body is read into memory as text; each caller parses it as JSON.
            val texte = connexion.inputStream.bufferedReader().use { it.readText() }
            connexion.disconnect()
            texte
        } catch (e: Exception) {
            Log.w("ValriVelDocs", "appel serveur impossible : $chemin", e)
            null
        }
    }

    companion object {
        /**
         * These are the default columns when the picker passes no projection. MatrixCursor rows
         * silently drop values for columns not in the projection in use.
         */
        private val rootProjection = arrayOf(
            DocumentsContract.Root.COLUMN_ROOT_ID,
            DocumentsContract.Root.COLUMN_MIME_TYPES,
            DocumentsContract.Root.COLUMN_FLAGS,
            DocumentsContract.Root.COLUMN_ICON,
            DocumentsContract.Root.COLUMN_TITLE,
            DocumentsContract.Root.COLUMN_SUMMARY,
            DocumentsContract.Root.COLUMN_DOCUMENT_ID,
        )

        private val documentProjection = arrayOf(
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_MIME_TYPE,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_LAST_MODIFIED,
            DocumentsContract.Document.COLUMN_FLAGS,
            DocumentsContract.Document.COLUMN_SIZE,
        )
    }
}
