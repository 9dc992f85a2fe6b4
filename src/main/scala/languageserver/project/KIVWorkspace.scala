/*
 * Holds open documents by normalized file and projects by directory URI in concurrent maps. A
 * document is created on first use by climbing to the nearest directory with a devgraph file and
 * choosing its class from the unit directory's parent and the file name. Files outside that layout
 * get no document. updateDocument stores its document until closeDocument removes it, while
 * getDocument on an unopened file builds a fresh document from disk each time without storing it.
 */
package languageserver.project

import java.io.File
import java.net.URI

import kiv.util.GlobalOptions
import languageserver.KIVLanguageServer
import languageserver.documents.{KIVDocument, KIVModule, KIVSequents, KIVSpecification}
import languageserver.old.KIVProjectCopy
import languageserver.util.FileIO

import scala.collection.concurrent.TrieMap

/**
  * The open documents and the projects they belong to. A document's project is the nearest
  * ancestor directory that holds a devgraph; projects are keyed "file:<project dir>/".
  */
object KIVWorkspace {
  private val documents = TrieMap[File, KIVDocument]()
  private val projects = TrieMap[URI, KIVProjectCopy]()

  def setKivHome(dir: String): Unit = GlobalOptions.set_kiv_home(dir)

  def updateDocument(file: File, text: String): Unit = {
    // Normalizing makes relative paths and ".." segments map to the same key as the absolute path.
    val key = normalize(file)
    documents.get(key).orElse(newDocument(key)) match {
      case Some(doc) =>
        doc.update(text)
        // Stores the document, so later requests find it open.
        documents(key) = doc
      case None =>
        KIVLanguageServer.logWarningMessage("'" + file + "' is no unit file of a project.")
    }
  }

  def updateDocument(file: File, lines: Array[String]): Unit = updateDocument(file, lines.mkString("\n"))

  def closeDocument(file: File): Unit = documents.remove(normalize(file))

  /**
    * An open document, else the unit file read from disk.
    */
  def getDocument(file: File): Option[KIVDocument] = {
    val key = normalize(file)
    // The document read from disk is never put into documents, so the next call reads the file
    // again. If loadFileContent gives None, so does this.
    documents.get(key).orElse(newDocument(key).flatMap(doc => FileIO.loadFileContent(key).map { lines =>
      doc.update(lines.mkString("\n"))
      doc
    }))
  }

  def isActiveProject(uri: URI): Boolean = projects.contains(uri)

  def getProject(uri: URI): KIVProjectCopy = projects(uri)

  def reparseDocuments(project: KIVProjectCopy): Unit =
    // eq compares identity, so only documents created with this very project object are reparsed
    // from their own text.
    documents.values.filter(_.project eq project).foreach(doc => doc.update(doc.text))

  private def normalize(file: File): File = file.getAbsoluteFile.toPath.normalize.toFile

  private def newDocument(file: File): Option[KIVDocument] = {
    // Climbs from the file's directory; takeWhile stops past the file system root, whose parent is
    // null.
    val projectDir = Iterator.iterate(file.getParentFile)(_.getParentFile).takeWhile(_ != null)
      .find(dir => new File(dir, "devgraph").isFile)
    projectDir.flatMap { dir =>
      // The key is the directory's file URI. For an existing directory this ends with a slash.
      val project = projects.getOrElseUpdate(dir.toURI, new KIVProjectCopy(dir))
      (file.getParentFile.getParentFile.getName, file.getName) match {
        // For example, /p/specs/Base/specification.utf8 gives ("specs", "specification.utf8") and
        // so a specification document.
        case ("specs", "specification.utf8") => Some(new KIVSpecification(file, project))
        case ("specs" | "mods", "sequents.utf8") => Some(new KIVSequents(file, project))
        case ("mods", "module.utf8") => Some(new KIVModule(file, project))
        case _ => None
      }
    }
  }
}
