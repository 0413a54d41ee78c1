/*
 * Robolectric tests that query the documents provider of AUTORITÉ through the app's
 * ContentResolver, as the picker would. Tests that need the cloud call connecter first: it copies
 * stubs/drive to a temporary folder, starts NuageValriVel on that copy and writes its session to
 * session-cloud.json. arrêter stops the server after each test. The helpers turn cursors into
 * lists of column-name-to-string maps or read a document as text. Several tests then edit the
 * session file or the drive mid-test to check behaviour with no session, with a cached copy, with
 * a refused download and with token renewal.
 */
package fr.valrivel.desktop

import android.net.Uri
import android.os.Bundle
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import android.provider.DocumentsContract.Root
import fr.valrivel.stubs.NuageValriVel
import java.io.File
import java.io.FileNotFoundException
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ValriVelDocumentsProviderTest {
    /**
     * Each test gets its own drive copy, deleted afterwards, so the writes in ouvrirUnFichier
     * never reach stubs/drive.
     */
    @get:Rule val dossiers = TemporaryFolder()
    private val application get() = RuntimeEnvironment.getApplication()
    private val fichierSession get() = File(application.filesDir, "session-cloud.json")
    /**
     * Stays null when a test never calls connecter, as in racine, and arrêter then does nothing.
     */
    private var nuage: NuageValriVel? = null
    /**
     * Reading this before connecter throws UninitializedPropertyAccessException.
     */
    private lateinit var drive: File

    @After fun arrêter() { nuage?.close() }

    /** Starts the stand-in on a copy of the sample drive and writes its session, as the app does. */
    private fun connecter(modifier: (JSONObject) -> Unit = {}) {
        // The relative path "stubs/drive" resolves against the working directory, so the tests
        // must run from the project root.
        drive = dossiers.newFolder("drive").also { File("stubs/drive").copyRecursively(it) }
        nuage = NuageValriVel(drive)
        // modifier edits the session before it is written; for example, renouvelerLeJeton moves
        // expireA.
        fichierSession.writeText(nuage!!.ouvrirSession().also(modifier).toString())
    }

    /** The rows the picker gets for [uri], through the Bundle form of query. */
    private fun lignes(uri: Uri): List<Map<String, String?>> =
        application.contentResolver.query(uri, null, Bundle(), null)!!.use { c ->
            List(c.count) { c.moveToPosition(it); c.columnNames.associateWith { n -> c.getString(c.getColumnIndex(n)) } }
        }

    private fun enfants(id: String) = lignes(DocumentsContract.buildChildDocumentsUri(AUTORITÉ, id))
    private fun document(id: String) = lignes(DocumentsContract.buildDocumentUri(AUTORITÉ, id))
    /**
     * The default mode is "r"; a null descriptor becomes a NullPointerException, and the bytes are
     * decoded with the default charset.
     */
    private fun lire(id: String, mode: String = "r") = application.contentResolver
        .openFileDescriptor(DocumentsContract.buildDocumentUri(AUTORITÉ, id), mode)!!
        .use { String(java.io.FileInputStream(it.fileDescriptor).readBytes()) }
    /**
     * single throws if no entry, or more than one entry, has that display name in the folder.
     */
    private fun idDe(nom: String, dossier: String = "dossier:racine") =
        enfants(dossier).single { it[Document.COLUMN_DISPLAY_NAME] == nom }[Document.COLUMN_DOCUMENT_ID]!!

    @Test fun racine() {
        val racine = lignes(DocumentsContract.buildRootsUri(AUTORITÉ)).single()
        assertEquals("ValriVel Drive", racine[Root.COLUMN_TITLE])
        assertEquals("Ouvrez ValriVel pour vous connecter", racine[Root.COLUMN_SUMMARY])
        assertEquals("dossier:racine", racine[Root.COLUMN_DOCUMENT_ID])
        // The icon column holds a resource id as text; it must name the launcher mipmap and equal
        // the app's own icon.
        val icône = racine[Root.COLUMN_ICON]!!.toInt()
        assertEquals("fr.valrivel.desktop:mipmap/ic_launcher", application.resources.getResourceName(icône))
        assertEquals(application.applicationInfo.icon, icône)

        // A session holding only a non-empty jeton is enough to switch the summary, which matches
        // SessionCloud.estConnecté.
        fichierSession.writeText(JSONObject().put("jeton", "j").toString())
        assertEquals("Vos fichiers, hébergés en Europe", lignes(DocumentsContract.buildRootsUri(AUTORITÉ)).single()[Root.COLUMN_SUMMARY])
    }

    @Test fun listerUnDossier() {
        connecter()
        val racine = enfants("dossier:racine").associateBy { it[Document.COLUMN_DISPLAY_NAME] }
        assertEquals(setOf("Documents", "Lisez-moi.txt", "Photos"), racine.keys)
        val documents = racine.getValue("Documents")
        assertTrue(documents[Document.COLUMN_DOCUMENT_ID]!!.startsWith("dossier:"))
        assertEquals(Document.MIME_TYPE_DIR, documents[Document.COLUMN_MIME_TYPE])
        val lisezMoi = racine.getValue("Lisez-moi.txt")
        val fichier = File(drive, "Lisez-moi.txt")
        assertTrue(lisezMoi[Document.COLUMN_DOCUMENT_ID]!!.startsWith("fichier:"))
        assertEquals("text/plain", lisezMoi[Document.COLUMN_MIME_TYPE])
        assertEquals(fichier.length().toString(), lisezMoi[Document.COLUMN_SIZE])
        // Only whole seconds are expected; for example, 1700000000123 ms becomes 1700000000000.
        assertEquals((fichier.lastModified() / 1000 * 1000).toString(), lisezMoi[Document.COLUMN_LAST_MODIFIED])

        val sousDossier = enfants(documents[Document.COLUMN_DOCUMENT_ID]!!)
        assertEquals(setOf("Compte-rendu.txt", "Factures"), sousDossier.map { it[Document.COLUMN_DISPLAY_NAME] }.toSet())

        // With no session file, the listing comes back empty rather than failing.
        fichierSession.delete()
        assertEquals(emptyList<Any>(), enfants("dossier:racine"))
    }

    @Test fun détailsDUnDocument() {
        connecter()
        assertEquals("ValriVel Drive", document("dossier:racine").single()[Document.COLUMN_DISPLAY_NAME])
        assertEquals("Documents", document(idDe("Documents")).single()[Document.COLUMN_DISPLAY_NAME])
        val fichier = document(idDe("Lisez-moi.txt")).single()
        assertEquals("Lisez-moi.txt", fichier[Document.COLUMN_DISPLAY_NAME])
        assertEquals("text/plain", fichier[Document.COLUMN_MIME_TYPE])
        assertEquals(File(drive, "Lisez-moi.txt").length().toString(), fichier[Document.COLUMN_SIZE])

        // An unknown folder id still gives one row named "Dossier", while an unknown file id gives
        // no row.
        assertEquals("Dossier", document("dossier:inconnu").single()[Document.COLUMN_DISPLAY_NAME])
        assertEquals(emptyList<Any>(), document("fichier:inconnu"))
    }

    @Test fun ouvrirUnFichier() {
        connecter()
        val id = idDe("Lisez-moi.txt")
        val contenu = File(drive, "Lisez-moi.txt").readText()
        assertEquals(contenu, lire(id))
        // The second open reads the cached copy, not the drive.
        File(drive, "Lisez-moi.txt").writeText("modifié")
        assertEquals(contenu, lire(id))

        assertThrows(UnsupportedOperationException::class.java) { lire(id, "w") }
        assertThrows(FileNotFoundException::class.java) { lire("fichier:inconnu") }
        // A download the server refuses (the session names no user) is reported as not found.
        fichierSession.writeText(JSONObject(fichierSession.readText()).apply { remove("utilisateur") }.toString())
        // Compte-rendu.txt has not been opened in this test, so reading it requires a download,
        // which the server refuses with 403 when tenantId does not match its user.
        assertThrows(FileNotFoundException::class.java) { lire(idDe("Compte-rendu.txt", idDe("Documents"))) }
    }

    @Test fun renouvelerLeJeton() {
        // Only the file's expireA is moved; the server still holds the token as valid for an hour,
        // so a changed jeton can only come from a renewal triggered by that expiry.
        val bientôt = System.currentTimeMillis() / 1000 + 60
        connecter { it.put("expireA", bientôt) }
        val avant = JSONObject(fichierSession.readText())
        assertEquals(3, enfants("dossier:racine").size)
        val après = JSONObject(fichierSession.readText())
        assertNotEquals(avant.getString("jeton"), après.getString("jeton"))
        assertNotEquals(avant.getString("rafraichissement"), après.getString("rafraichissement"))
        assertTrue(après.getLong("expireA") > bientôt)

        // A renewal the server refuses (its refresh token is spent) gives an empty listing.
        fichierSession.writeText(avant.toString())
        assertEquals(emptyList<Any>(), enfants("dossier:racine"))
    }

    companion object {
        const val AUTORITÉ = "fr.valrivel.desktop.documents"
    }
}
