/*
 * Keeps the module parsed from the document text. A failed parse leaves the last module in place,
 * because the assignment never runs. invalidate clears the module together with the shared
 * content.
 */
package languageserver.documents

import java.io.File

import kiv.parser.{Parser, PreMod, PreSpec}
import languageserver.old.KIVProjectCopy

/** mods/<unit>/module.utf8: the module, which names the specification it imports. */
class KIVModule(file: File, project: KIVProjectCopy) extends KIVDocument(file, project) {
  private var thePreMod: Option[PreMod] = None

  def parse(documentContent: String, doc: KIVDocument): Unit = thePreMod = Some(Parser.parse_module(documentContent))

  override protected def invalidate(): Unit = {
    super.invalidate()
    thePreMod = None
  }

  def getPreSpec: Option[PreSpec] = None

  def getThePreMod: Option[PreMod] = thePreMod
}
