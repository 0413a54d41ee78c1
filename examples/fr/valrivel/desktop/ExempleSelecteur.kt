/*
 * Starts NuageValriVel on the folder named by -Dvalrivel.drive and writes its session to
 * session-cloud.json in the app's files dir, which is the file SessionCloud.lire reads. It then
 * queries the roots of the documents authority through the ContentResolver. For each root,
 * parcourir walks the children depth-first, printing every entry and reading each file's full
 * content. The server stays up for the whole walk and is stopped when the use block ends.
 */
package fr.valrivel.desktop

import android.content.ContentResolver
import android.os.Bundle
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import android.provider.DocumentsContract.Root
import fr.valrivel.stubs.NuageValriVel
import java.io.File
import java.time.Instant
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The start: does Android's file picker's part with the provider, in Robolectric, against the
 * cloud stand-in in stubs/ serving the folder named by -Dvalrivel.drive (default stubs/drive).
 * Run with `mvn -q test -Dtest=ExempleSelecteur`.
 */
@RunWith(RobolectricTestRunner::class)
class ExempleSelecteur {
    /**
     * Every URI below is built on this authority; the test class uses the same string as AUTORITÉ.
     */
    private val autorité = "fr.valrivel.desktop.documents"

    @Test fun parcourir() {
        val application = RuntimeEnvironment.getApplication()
        NuageValriVel(File(System.getProperty("valrivel.drive") ?: "stubs/drive")).use { nuage ->
            // What the ValriVel app does after sign-in.
            File(application.filesDir, "session-cloud.json").writeText(nuage.ouvrirSession().toString())
            val résolveur = application.contentResolver
            // A null cursor fails here with a NullPointerException rather than printing nothing.
            résolveur.query(DocumentsContract.buildRootsUri(autorité), null, Bundle(), null)!!.use { racines ->
                while (racines.moveToNext()) {
                    println("${racines.getString(racines.getColumnIndexOrThrow(Root.COLUMN_TITLE))} : " +
                        racines.getString(racines.getColumnIndexOrThrow(Root.COLUMN_SUMMARY)))
                    // The walk starts with an empty path, so entries print as "/Documents",
                    // "/Documents/Factures" and so on.
                    parcourir(résolveur, racines.getString(racines.getColumnIndexOrThrow(Root.COLUMN_DOCUMENT_ID)), "")
                }
            }
        }
    }

    /**
     * Recursion is depth-first, and each level's cursor stays open while its subfolders are
     * walked.
     */
    private fun parcourir(résolveur: ContentResolver, dossier: String, chemin: String) {
        val uri = DocumentsContract.buildChildDocumentsUri(autorité, dossier)
        résolveur.query(uri, null, Bundle(), null)!!.use { c ->
            while (c.moveToNext()) {
                val id = c.getString(c.getColumnIndexOrThrow(Document.COLUMN_DOCUMENT_ID))
                // Example: with chemin "" and display name "Documents", nom is "/Documents", and a
                // child "Factures" then becomes "/Documents/Factures".
                val nom = "$chemin/${c.getString(c.getColumnIndexOrThrow(Document.COLUMN_DISPLAY_NAME))}"
                val mime = c.getString(c.getColumnIndexOrThrow(Document.COLUMN_MIME_TYPE))
                val modifié = Instant.ofEpochMilli(c.getLong(c.getColumnIndexOrThrow(Document.COLUMN_LAST_MODIFIED)))
                // Folders get a trailing slash and are recursed into but never opened; continue
                // skips the size and the read.
                if (mime == Document.MIME_TYPE_DIR) {
                    println("$nom/  $mime  $modifié")
                    parcourir(résolveur, id, nom)
                    continue
                }
                println("$nom  $mime  ${c.getLong(c.getColumnIndexOrThrow(Document.COLUMN_SIZE))} octets  $modifié")
                // The document is opened read-only and its whole content is held in memory.
                val contenu = résolveur.openFileDescriptor(DocumentsContract.buildDocumentUri(autorité, id), "r")!!
                    .use { java.io.FileInputStream(it.fileDescriptor).readBytes() }
                // The first line is shown only for text/ types; an empty file still yields one
                // empty line, so first() does not throw.
                println("    lu : ${contenu.size} octets" +
                    if (mime.startsWith("text/")) ", première ligne : ${String(contenu).lineSequence().first()}" else "")
            }
        }
    }
}
