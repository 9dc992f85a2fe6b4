/*
 * Parses a unit's theorem file against the signature that the project reports for this document.
 * It stores the theorems, the project's procedure map and the signature's variables as the
 * document's content, and preTheorems reads the theorems back.
 */
package languageserver.documents

import java.io.File

import kiv.parser.{Parser, PreSpec, PreTheorems}
import languageserver.old.{KIVProjectCopy, KIVSequentsContent}
import languageserver.project.KIVWorkspace

/** The theorems of a unit: specs/<unit>/sequents.utf8 or mods/<unit>/sequents.utf8 */
class KIVSequents(file: File, project: KIVProjectCopy) extends KIVDocument(file, project) {

  def parse(documentContent: String, doc: KIVDocument): Unit = {
    val signature = project.signatureAfter(doc)
    // The signature decides which variables the theorems may use. A parse failure propagates to
    // update, which logs it.
    val theorems = Parser.parse_theorems(documentContent, signature)
    updateSpecAnalyzer(new KIVSequentsContent(theorems.pretheoremlist, project.getProcMap(doc), signature.xovlist))
  }

  def getPreSpec: Option[PreSpec] = None

  def preTheorems: PreTheorems =
    // Gives an empty theorem list when content is null, for example after invalidate, or holds
    // another kind of content.
    PreTheorems(Option(content).collect { case c: KIVSequentsContent => c.theoremlist }.getOrElse(Nil))

  /** The unit's specification or module document. */
  def getKIVUnit: Option[KIVDocument] = KIVWorkspace.getDocument(new File(file.getParentFile, "specification.utf8"))
    .orElse(KIVWorkspace.getDocument(new File(file.getParentFile, "module.utf8")))
}
