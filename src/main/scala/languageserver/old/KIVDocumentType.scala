/*
 * Wraps a KIVDocumentContent assigned through updateSpecAnalyzer, and every getter reads from it.
 * Subclasses implement parsing and spec access.
 */
package languageserver.old

import kiv.parser._
import kiv.spec.Spec
import languageserver.documents.KIVDocument
import languageserver.parser._

abstract class KIVDocumentType {
  /**
   * This starts as null, so any getter called before updateSpecAnalyzer has run dereferences null.
   */
  var content: KIVDocumentContent = _

  def parse(documentContent: String, doc: KIVDocument): Unit
  def getSpec: Option[Spec]
  def getPreSpec:  Option[PreSpec]

  def updateSpecAnalyzer(docContent: KIVDocumentContent): Unit = {
    content = docContent
  }

  /**
   * This returns the content's lazily merged map, which is computed once per content instance.
   */
  def getTokenMap: Map[Int, Map[Range, KIVToken]] = content.tokenMap

  def getVarDefList: List[PreXov] = content.variableDefinitionMap.values.toList.flatten.map(_._2)

  def getSortDefList: List[PreSigTyCo] = content.sortDefinitionMap.values.toList.flatten.map(_._2.tycodef)

  def getVarList: List[PreAnyXov] = content.variableMap.values.toList.flatten.map(_._2.preXov)

  def getOpDefList: List[PreOp] = content.preopMap.values.toList.flatten.map(_._2.op)
}
