/*
 * Test-only storage for the backup tests. ResolverQueryDocuments forwards the resolver's older
 * five-argument query to the provider's Bundle form. FolderDocuments maps document ids onto the
 * files of one shared folder: "root" is the folder itself, and every other id is a file name
 * inside it. Children are listed in name order, and create and rename return the display name as
 * the new id.
 */
package com.quabelor.kdpdf

import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract.Document
import android.provider.DocumentsProvider
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import java.io.File

// Robolectric's ContentResolver.query hands a provider the pre-Android-O query, which a
// DocumentsProvider refuses; this passes it on as Android does, with the query in a Bundle.
@Implements(DocumentsProvider::class)
class ResolverQueryDocuments {
  /**
   * The provider instance this shadow stands in for.
   */
  @RealObject lateinit var provider: DocumentsProvider

  @Implementation
  fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? =
    provider.query(uri, projection, null as Bundle?, null)
}

// The device's storage provider stand-in for the backup tests: the tree "root" is one folder, its
// documents are that folder's files by name.
class FolderDocuments : DocumentsProvider() {
  companion object {
    /**
     * Set by each test before the provider is created, and shared by every instance.
     */
    lateinit var folder: File
  }

  private fun file(documentId: String) = if (documentId == "root") folder else File(folder, documentId)

  private fun row(cursor: MatrixCursor, documentId: String) {
    val file = file(documentId)
    cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, documentId)
      .add(Document.COLUMN_DISPLAY_NAME, if (documentId == "root") "Backups" else file.name)
      .add(Document.COLUMN_LAST_MODIFIED, file.lastModified()).add(Document.COLUMN_SIZE, file.length())
  }

  override fun onCreate() = true

  /**
   * No roots are reported; the tests reach documents through the tree URI alone.
   */
  override fun queryRoots(projection: Array<String>?) = MatrixCursor(projection)

  override fun queryDocument(documentId: String, projection: Array<String>) = MatrixCursor(projection).apply { row(this, documentId) }

  override fun queryChildDocuments(parentDocumentId: String, projection: Array<String>, sortOrder: String?) =
    MatrixCursor(projection).apply { folder.list()!!.sorted().forEach { row(this, it) } }

  /**
   * Every document counts as a child of root and of nothing else.
   */
  override fun isChildDocument(parentDocumentId: String, documentId: String) = parentDocumentId == "root"

  override fun openDocument(documentId: String, mode: String, signal: CancellationSignal?): ParcelFileDescriptor =
    ParcelFileDescriptor.open(file(documentId), ParcelFileDescriptor.parseMode(mode))

  override fun createDocument(parentDocumentId: String, mimeType: String, displayName: String) =
    displayName.also { file(it).createNewFile() }

  /**
   * The new id is the new name, whatever renameTo returns.
   */
  override fun renameDocument(documentId: String, displayName: String) = displayName.also { file(documentId).renameTo(file(it)) }

  override fun deleteDocument(documentId: String) {
    file(documentId).delete()
  }
}
