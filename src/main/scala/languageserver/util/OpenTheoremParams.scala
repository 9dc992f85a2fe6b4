/*
 * Theorem request parameters; specPath derives the specification file from the sequents path.
 */
package languageserver.util

class OpenTheoremParams {
  val seqPath: String = ""
  val theoremName: String = ""

  def specPath: String = seqPath.replace("sequents.utf8", "specification.utf8")
}
