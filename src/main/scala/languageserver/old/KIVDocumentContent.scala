/*
 * Holds one document's analysis results as maps keyed by line and then source Range, and derives
 * views from them. Implementations supply the abstract maps. The list getters flatten them, and
 * tokenMap merges six token maps into one per-line lookup. The location helpers map a resolved
 * signature entry back to every source location where it appears, matched by variable symbol,
 * procedure or operation. The remaining helpers gather specification names referenced by
 * declarations and theorems.
 */
package languageserver.old

import kiv.parser._
import kiv.parser.Location
import kiv.prog.Proc
import kiv.signature._
import kiv.expr.Op
import kiv.expr.Xov
import languageserver.parser._
import languageserver.util.AssertionExtractor

import scala.collection.mutable

// scalastyle:off number.of.methods
trait KIVDocumentContent {
  def variableDefinitionMap:  Map[Int, Map[Range, PreXov]]
  def variableMap:            Map[Int, Map[Range, VariableToken]]
  def specificationMap:       Map[Int, Map[Range, SpecificationNameToken]]
  def sortDefinitionMap:      Map[Int, Map[Range, SortDefinitionToken]]
  def sortMap:                Map[Int, Map[Range, SortToken]]
  def opdefMap:               Map[Range, PreSigOp]
  def preopMap:               Map[Int, Map[Range, OperationToken]]
  def procMap:                Map[Int, Map[Range, ProcedureToken]]
  def keywordMap:             Map[Range, StringAndLocation]
  def theoremMap:             Map[Range, StringAndLocation] = Map()
  def simplifierFlagsMap:     Map[Range, StringAndLocation] = Map()
  def invariantDefsMap:       Map[Range, StringAndLocation] = Map()
  def invariantRefsMap:       Map[Range, StringAndLocation] = Map()
  def annotationMap:          Map[Range, Location] = Map()
  def labelMap:               Map[Range, StringAndLocation] = Map()

  def procnameMap: Map[String, Proc]

  def specvars: List[Xov]

  /**
   * Flattening drops the line and Range keys, so the result follows map iteration order, not
   * source order.
   */
  def getVarDefList: List[PreXov] = variableDefinitionMap.values.toList.flatten.map(_._2)
  def getSortDefList: List[PreSigTyCo] = sortDefinitionMap.values.toList.flatten.map(_._2.tycodef)

  def getVarList: List[PreAnyXov] = variableMap.values.toList.flatten.map(_._2.preXov)
  def getOpDefList: List[PreOp] = preopMap.values.toList.flatten.map(_._2.op)

  // All token maps merged per line
  lazy val tokenMap: Map[Int, Map[Range, KIVToken]] = {
    val mapsToMerge = List(variableMap, specificationMap, sortDefinitionMap, sortMap, preopMap, procMap)
    val tokenMap = mutable.Map[Int, Map[Range, KIVToken]]()
    mapsToMerge.foreach{ m =>
      m.foreach { case (line, submap) =>
        if (!tokenMap.contains(line))
          tokenMap(line) = submap
        else
          tokenMap(line) = tokenMap(line) ++ submap
      }
    }
    tokenMap.toMap
  }

  /**
   * All variable occurrences are grouped by symbol. flatMap over each token's location keeps only
   * the occurrences that have one.
   */
  lazy val xovLocationsMap: Map[Symbol, List[Location]] = {
    val variableTokens = variableMap.values.flatten.map(_._2)
    val preanyxovs = variableTokens.toList.map(_.preXov)
    preanyxovs.groupBy(_.xovsym) map {case (k, v) => (k, v.flatMap(_.location))}
  }

  /**
   * Sigentry kinds other than Xov, Proc and Op have no recorded locations and yield Nil.
   */
  def getLocationsFromSigentry(signature: Sigentry): List[Location] = signature match {
    case xov: Xov => getLocationsFromXov(xov)
    case anyproc: Proc => getLocationsFromAnyProc(anyproc)
    case op: Op => getLocationsFromOp(op)
    case _ => Nil
  }

  private def getLocationsFromXov(xov: Xov): List[Location] = {
    xovLocationsMap.getOrElse(xov.xovsym, Nil)
  }

  private def getLocationsFromAnyProc(anyproc: Proc): List[Location] = {
    // Every line is scanned, and each token whose procedure equals anyproc contributes its
    // location.
    procMap.values.toList.flatten.filter(token => token._2.preproc.proc == anyproc).map(_._2.location)
  }

  private def getLocationsFromOp(op: Op): List[Location] = {
    // This uses the same scan as for procedures, comparing the operation wrapped in each token.
    preopMap.values.toList.flatten.filter(token => token._2.op.op == op).map(_._2.location)
  }

  def getAllPreExprFromTheoremList(theoremlist: List[PreTheorem]): List[PreExpr] = theoremlist.flatMap(_.getAllPreExprs)

  def getAllSpecNamesFromDecls(decls: List[PreDeclaration]): List[StringAndLocation] = decls.flatMap(AssertionExtractor.getAllAssertionSpecNamesFromDecl)
  def getAllSpecNamesFromTheorems(theorems: List[PreTheorem]): List[StringAndLocation] = theorems flatMap(theo => getAllContractSpecNamesFromTheorem(theo) ++ AssertionExtractor.getAllAssertionSpecNamesFromTheorem(theo))

  /**
   * Only contract theorems with a spec name present contribute a name. All other theorems add
   * nothing.
   */
  private def getAllContractSpecNamesFromTheorem(theorem: PreTheorem): List[StringAndLocation] = theorem match {
    case PreContractTheorem(_, _, Some(spec), _, _, _, _, _, _) => List(spec)
    case _ => Nil
  }
}

// scalastyle:on
