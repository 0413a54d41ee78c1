package fr.valrivel.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLConnection
import java.net.URLDecoder
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stand-in for the ValriVel cloud (a Supabase-style server), for the tests and the example only.
 * It serves one user's drive from a folder on disk, with only what the provider calls: the token
 * endpoint, the tables cs_folder and cs_file, the RPC cs_list_folder and the storage-proxy
 * function with its signed download URLs. Sign-in is not rebuilt: [ouvrirSession] hands out the
 * session that the app keeps in session-cloud.json. Started on a free loopback port.
 */
class NuageValriVel(private val drive: File) : AutoCloseable {
    private val cleAnon = UUID.randomUUID().toString()
    private val utilisateur = UUID.randomUUID().toString()
    private val jetons = ConcurrentHashMap<String, Long>()
    private val rafraichissements = ConcurrentHashMap.newKeySet<String>()
    private val liensSignés = ConcurrentHashMap<String, File>()
    private val serveur = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val url = "http://${serveur.address.hostString}:${serveur.address.port}"

    init {
        serveur.createContext("/") { échange -> échange.use { traiter(it) } }
        serveur.start()
    }

    override fun close() = serveur.stop(0)

    /** Opens a session for the drive's user, as the app's sign-in would, valid for an hour. */
    fun ouvrirSession(): JSONObject {
        val nouveaux = nouveauxJetons()
        return JSONObject().put("url", url).put("cleAnon", cleAnon).put("utilisateur", utilisateur)
            .put("jeton", nouveaux["access_token"]).put("rafraichissement", nouveaux["refresh_token"])
            .put("expireA", jetons.getValue(nouveaux.getString("access_token")))
    }

    private fun nouveauxJetons(): JSONObject {
        val jeton = UUID.randomUUID().toString()
        val rafraichissement = UUID.randomUUID().toString()
        jetons[jeton] = Instant.now().epochSecond + 3600
        rafraichissements += rafraichissement
        return JSONObject().put("access_token", jeton).put("refresh_token", rafraichissement).put("expires_in", 3600)
    }

    private fun traiter(échange: HttpExchange) {
        val chemin = échange.requestURI.path
        val paramètres = échange.requestURI.rawQuery.orEmpty().split("&").filter { "=" in it }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val corps = échange.requestBody.readBytes().toString(Charsets.UTF_8)
        val enTêtes = échange.requestHeaders
        val jeton = enTêtes.getFirst("Authorization")?.removePrefix("Bearer ")
        val autorisé = enTêtes.getFirst("apikey") == cleAnon
        val (code, réponse) = when {
            // Signed download URL: no session headers, only the token it was signed with.
            chemin == "/storage/v1/object/sign" ->
                liensSignés[paramètres["token"]]?.let { 200 to it.readBytes() } ?: (403 to null)
            chemin == "/auth/v1/token" && paramètres["grant_type"] == "refresh_token" && autorisé ->
                if (rafraichissements.remove(JSONObject(corps).optString("refresh_token"))) 200 to nouveauxJetons()
                else 400 to JSONObject().put("error", "invalid_grant")
            !autorisé || (jetons[jeton] ?: 0L) <= Instant.now().epochSecond -> 401 to null
            chemin == "/rest/v1/rpc/cs_list_folder" -> {
                // A null folder id is the top of the drive; an unknown folder has no children.
                val id = JSONObject(corps).opt("p_folder_id")
                val dossier = if (id == null || id == JSONObject.NULL) drive else trouver(id.toString()) { it.isDirectory }
                200 to JSONArray(dossier?.listFiles().orEmpty().sorted().map { sélection(it, "id,name,kind,mime,byte_len,updated_at") })
            }
            chemin == "/rest/v1/cs_folder" || chemin == "/rest/v1/cs_file" -> {
                // Only the eq. form of the id filter is read. Any other operator prefix stays in
                // the id and matches nothing, unlike PostgREST, which applies the operator.
                val trouvé = trouver(paramètres["id"].orEmpty().removePrefix("eq.")) { it.isDirectory == (chemin == "/rest/v1/cs_folder") }
                200 to JSONArray(listOfNotNull(trouvé?.let { sélection(it, paramètres["select"].orEmpty()) }))
            }
            chemin == "/functions/v1/storage-proxy" -> {
                val demande = JSONObject(corps)
                val fichier = drive.walkTopDown().firstOrNull { it.isFile && relatif(it) == demande.optString("path") }
                if (demande.optString("action") != "download" || demande.optString("tenantId") != utilisateur || fichier == null) 403 to null
                else 200 to JSONObject().put("url", "$url/storage/v1/object/sign?token=" +
                    UUID.randomUUID().toString().also { liensSignés[it] = fichier })
            }
            else -> 404 to null
        }
        val octets = réponse as? ByteArray ?: (réponse ?: JSONObject().put("message", "HTTP $code")).toString().toByteArray()
        échange.sendResponseHeaders(code, octets.size.toLong())
        échange.responseBody.write(octets)
    }

    private fun relatif(f: File) = f.relativeTo(drive).invariantSeparatorsPath

    private fun trouver(id: String, filtre: (File) -> Boolean) =
        drive.walkTopDown().drop(1).firstOrNull { filtre(it) && identifiant(it) == id }

    private fun identifiant(f: File) = UUID.nameUUIDFromBytes(relatif(f).toByteArray()).toString()

    /** The row of a folder or file, with only the columns of [colonnes]. */
    private fun sélection(f: File, colonnes: String): JSONObject {
        val ligne = mapOf(
            "id" to identifiant(f),
            "name" to f.name,
            "kind" to if (f.isDirectory) "folder" else "file",
            "mime" to if (f.isDirectory) null else URLConnection.guessContentTypeFromName(f.name) ?: "application/octet-stream",
            "byte_len" to if (f.isDirectory) 0L else f.length(),
            "mega_path" to "mega://" + relatif(f),
            "updated_at" to DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSSxxx")
                .format(Instant.ofEpochMilli(f.lastModified()).atOffset(ZoneOffset.UTC)),
        )
        return JSONObject().apply { colonnes.split(",").forEach { put(it, ligne[it] ?: JSONObject.NULL) } }
    }
}
