package fr.valrivel.desktop

import android.content.Context
import java.io.File
import org.json.JSONObject

/**
 * Session du cloud ValriVel, que l'application enregistre dans session-cloud.json après la
 * connexion : url, cleAnon, jeton, rafraichissement, expireA, utilisateur.
 */
class SessionCloud(val context: Context) {

    /** La session enregistrée, ou null si elle est absente ou illisible. */
    fun lire(): JSONObject? = try {
        File(context.filesDir, "session-cloud.json").takeIf { it.exists() }?.let { JSONObject(it.readText()) }
    } catch (e: Exception) {
        null
    }

    /**
     * True only when the file parses and holds a non-empty jeton. expireA is not checked here.
     */
    val estConnecté: Boolean get() = lire()?.optString("jeton")?.isNotEmpty() == true
}
