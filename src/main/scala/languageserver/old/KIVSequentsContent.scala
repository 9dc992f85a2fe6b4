/*
 * Builds the position lookup tables a language server needs for a file of parsed theorems.
 * Variables, procedures, operations and specification names are keyed first by line and then by
 * column range. Keywords, theorem names, simplifier flags, annotations and labels are keyed by
 * range alone. Expressions and their variables, operations and procedures are collected once at
 * construction, while each table is lazy and built on first access. The sort, sort-definition,
 * op-definition and variable-definition tables are always empty here.
 */
package languageserver.old

import kiv.parser._
import kiv.expr._
import kiv.prog._

import languageserver._
import languageserver.parser.{DeclaredVariableToken, OperationToken, ProcedureToken, SpecificationNameToken, UndeclaredVariableToken, VariableToken, _}
import languageserver.util.AssertionExtractor.{getAllAnnotationTokenLocsFromTheorem, getAllLabelsFromTheorem, getAllTheoremNamesFromTheorems}

class KIVSequentsContent(
                          val theoremlist: List[PreTheorem],
                          override val procnameMap: Map[String, Proc],
                          override val specvars:List[Xov]) extends KIVDocumentContent {

  /**
   * Every expression in every theorem, flattened into one list that feeds the three symbol lists
   * below.
   */
  private val listExpr = getAllPreExprFromTheoremList(theoremlist)
  private val prexovs = listExpr.flatMap(expr => expr.getAllPreAnyXov)
  private val preops = listExpr.flatMap(expr => expr.getAllPreOp)
  /**
   * Procedure lookup needs procnameMap to resolve names to procedures.
   */
  private val preprocs = listExpr.flatMap(expr => expr.getAllPreProc(procnameMap))

  def sortDefinitionMap: Map[Int, Map[Range, SortDefinitionToken]] = Map()

  def sortMap: Map[Int, Map[Range, parser.SortToken]] = Map()

  def opdefMap: Map[Range, PreSigOp] = Map()

  override lazy val variableDefinitionMap: Map[Int, Map[Range, PreXov]] = Map()

  override lazy val variableMap: Map[Int, Map[Range, VariableToken]] = {
    prexovs.map(prexov => {
      val declaredXovPrefixSyms = specvars.map(xov => xov.prefixsym)
      // A variable without a location falls back to ZeroLocation, so it is still marked, at that
      // fallback position.
      val location = prexov.location.getOrElse(ZeroLocation)

      val xovSym = prexov.prefixsym
      val lowercaseXovSym = Symbol(xovSym.name.toLowerCase)
      val token =
        // A variable counts as declared if its prefix symbol, or the lowercased form of that
        // symbol, matches a declared spec variable. For example, X is declared when specvars holds
        // x.
        if(!declaredXovPrefixSyms.contains(xovSym) && !declaredXovPrefixSyms.contains(lowercaseXovSym)) UndeclaredVariableToken(prexov)
        else DeclaredVariableToken(prexov)

      // The range runs from the start column to the start column plus the token length, so a token
      // at column 4 with length 3 ends at 7.
      val range = Range(location.column, location.column + location.length)
      (location.line, (range, token))
    }).groupBy(_._1).map({ case (k,v) => (k, v.map({ case (_, rangevar) => rangevar }))}).map({case (k, v) => (k, v.toMap)})
  }

  override lazy val keywordMap: Map[Range, StringAndLocation] = {
    val theoremKeywords = theoremlist.flatMap(theorem => theorem.keywordTokens)
    theoremKeywords.map(strloc => {
      val range = strloc.loc.toRange
      (range, strloc)}).toMap
  }

  override lazy val specificationMap: Map[Int, Map[Range, SpecificationNameToken]] = {
    val annotationSpecs = getAllSpecNamesFromTheorems(theoremlist)
    annotationSpecs.map(strloc => (strloc.loc.line, (Range(strloc.loc.column, strloc.loc.column + strloc.loc.length), SpecificationNameToken(strloc))))
      .groupBy(_._1)
      .map({case (k, v) => (k, v.map({ case (_, rangelem) => rangelem }))})
      .map({case (k, v) => (k, v.toMap)})
  }

  override lazy val theoremMap: Map[Range, StringAndLocation] = {
    val theoremNames = theoremlist.map(theorem => (theorem.theoremname.loc.toRange, theorem.theoremname))
    val variantNames = theoremlist.flatMap(theorem => theorem.prelemmavariants.map(variant => (variant.variantName.loc.toRange, variant.variantName)))
    val annotationTheoremNames = getAllTheoremNamesFromTheorems(theoremlist)
    val annotationNames = annotationTheoremNames.map(annotationName => (annotationName.loc.toRange, annotationName))
    (theoremNames ++ variantNames ++ annotationNames).toMap
  }

  override lazy val simplifierFlagsMap: Map[Range, StringAndLocation] = {
    val theoremFlags = theoremlist.flatMap(theorem => theorem.preusedfors.map(strloc => (strloc.loc.toRange, strloc)))
    val variantFlags = theoremlist.flatMap(theorem => theorem.prelemmavariants.flatMap(variant => variant.variantFlags.map(flag => (flag.loc.toRange, flag))))
    (theoremFlags ++ variantFlags).toMap
  }

  override lazy val procMap: Map[Int, Map[Range, ProcedureToken]] = {
    preprocs.flatMap({ case preproc =>
      preproc.location match {
        case Some(location) => Some((location.line, (Range(location.column, location.column + location.length), ProcedureToken(preproc))))
        case None => {
          // A procedure without a location is reported on standard output and left out of the
          // table.
          println(s"Location from anyproc: $preproc is missing")
          None
      }}}).groupBy(_._1)
      .map({case (k, v) => (k, v.map({ case (_, rangeproctoken) => rangeproctoken}))})
      .map({case (k, v) => (k, v.toMap)})
  }

  override lazy val annotationMap: Map[Range, Location] = {
    val annotationLocs = theoremlist.flatMap(getAllAnnotationTokenLocsFromTheorem(_))
    annotationLocs.map(loc => (loc.toRange, loc)).toMap
  }

  override lazy val preopMap: Map[Int, Map[Range, OperationToken]] = {
    preops.flatMap({ case preop =>
      preop.location match {
        case Some(location) => Some((location.line, (Range(location.column, location.column + location.length), OperationToken(preop))))
        // An operation without a location is dropped without any message.
        case None => None
      }}).groupBy(_._1)
      .map({ case (k,v) => (k, v.map({ case (_, rangeoptoken ) => rangeoptoken }))})
      .map({ case (k, v) => (k, v.toMap) })
  }

  override lazy val labelMap: Map[Range, StringAndLocation] = {
    val theoremAnnotationLabels = theoremlist.flatMap(getAllLabelsFromTheorem(_))
    // Labels from all theorems share one map, so a repeated range keeps only the last label.
    theoremAnnotationLabels.map(strloc => (strloc.loc.toRange, strloc)).toMap
  }
}
