/*
 * Reads a file, given as a URI or File, into an array of lines decoded as UTF-8, giving None when
 * it is absent or unreadable.
 */
package languageserver.util

import java.io.File
import java.net.URI

import languageserver.KIVLanguageServer

import scala.io.Source

object FileIO {
  val ENCODING = "UTF-8"

  def loadFileContent(uri: URI): Option[Array[String]] = {
    val file = new File(uri)
    loadFileContent(file)
  }

  def loadFileContent(file: File): Option[Array[String]] = {
    if (!file.exists()) {
      None
    } else {
      try {
        val source = Source.fromFile(file.toURI, ENCODING)
        try {
          val contentLines = source.getLines().toArray
          Some(contentLines)
        } finally source.close()
      } catch {
        // Any failure while opening or reading is logged as a warning and turned into None.
        case _: Throwable =>
          KIVLanguageServer.logWarningMessage("Error: Loading file contents of '" + file.toString + " failed!")
          None
      }
    }
  }
}
