// Android's SDK keeps the print callbacks' constructors to this package, so WebPrint.writePdf runs a
// print adapter's layout and write through this function.
package android.print

import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import java.io.File

/**
 * Runs the adapter's layout and then its write, in that order, and calls done exactly once per
 * completed callback path: with null after a finished write, or with a message after a layout or
 * write failure or cancellation. Old attributes, the cancellation signal and extras are all passed
 * as null to onLayout.
 */
fun printToFile(adapter: PrintDocumentAdapter, attributes: PrintAttributes, file: File, done: (String?) -> Unit) {
  adapter.onLayout(null, attributes, null, object : PrintDocumentAdapter.LayoutResultCallback() {
    override fun onLayoutFinished(info: PrintDocumentInfo, changed: Boolean) {
      // MODE_TRUNCATE makes a shorter PDF fully replace a longer file already at this path, with
      // no stale bytes left at the end.
      val output = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_CREATE or ParcelFileDescriptor.MODE_TRUNCATE or ParcelFileDescriptor.MODE_READ_WRITE)
      // PageRange.ALL_PAGES asks for every page. The fresh CancellationSignal is never cancelled
      // here.
      adapter.onWrite(arrayOf(PageRange.ALL_PAGES), output, CancellationSignal(), object : PrintDocumentAdapter.WriteResultCallback() {
        override fun onWriteFinished(pages: Array<PageRange>) = finish(null)

        override fun onWriteFailed(error: CharSequence?) = finish("The PDF could not be written: $error")

        override fun onWriteCancelled() = finish("The PDF was cancelled")

        // Releases the descriptor and the adapter before done runs, so the caller is told only
        // after the output is closed.
        fun finish(error: String?) {
          output.close()
          adapter.onFinish()
          done(error)
        }
      })
    }

    override fun onLayoutFailed(error: CharSequence?) = done("The page could not be laid out: $error")

    override fun onLayoutCancelled() = done("The page layout was cancelled")
  }, null)
}
