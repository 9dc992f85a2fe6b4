/*
 * Parses a specification, looking up each spec it names through the project's signatures. It
 * stores the result with the procedure map and the variables of the signature after this document
 * as content, and getPreSpec reads the parsed spec back out of that content.
 */
package languageserver.documents

import java.io.File

import kiv.parser.{Parser, PreSpec}
import kiv.spec.Spec
import languageserver.old.{KIVProjectCopy, KIVSpecificationContent}

/** specs/<unit>/specification.utf8 */
class KIVSpecification(file: File, project: KIVProjectCopy) extends KIVDocument(file, project) {

  def parse(documentContent: String, doc: KIVDocument): Unit = {
    val prespec = Parser.parse_spec(documentContent, name => project.getSpec(name).map(_.specsignature))
    updateSpecAnalyzer(new KIVSpecificationContent(prespec, project.getProcMap(doc), project.signatureAfter(doc).xovlist))
  }

  /**
   * Gives None while content is null or is not specification content.
   */
  def getPreSpec: Option[PreSpec] = Option(content).collect { case c: KIVSpecificationContent => c.prespec }

  def getTheSpec(): Option[Spec] = getSpec

  def getThePreSpec(): Option[PreSpec] = getPreSpec
}
