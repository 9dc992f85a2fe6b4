/*
 * Turns a parsed KIV specification (PreSpec) into position-indexed lookup tables for variables,
 * sorts, procedures, operations, theorem names, keywords, invariants, annotations and labels. On
 * construction it splits the spec into its expressions and declarations (two empty lists when the
 * spec is null), and several tables are gathered from those lists. Every table is a lazy val, so
 * it is built from the spec the first time it is read. Most tables map a line number to a map from
 * column Range to token; the rest key a single-line Range directly.
 */
package languageserver.old

import kiv.parser._
import kiv.prog.Proc
import languageserver.parser._
import languageserver.util.AssertionExtractor

import kiv.expr.Xov

/**
 * procnameMap turns parsed procedure names into Proc objects, and specvars decides which variables
 * count as declared.
 */
class KIVSpecificationContent(val prespec:PreSpec,
                              val procnameMap:Map[String,Proc],
                              val specvars: List[Xov]) extends KIVDocumentContent {


  /**
   * Tuple destructuring runs eagerly at construction, before any lazy table is read.
   */
  val (listExpr:List[PreExpr], listDecl:List[PreDeclaration]) =
      if(prespec != null) getPre(prespec) else (List(),List())

  private def getPre(prespec:PreSpec):(List[PreExpr],List[PreDeclaration]) =
    (getAllPreExpr(prespec), getAllPredeclarations(prespec))

  /**
   * Gathers the top-level expressions followed by every expression found in the theorems,
   * flattened in theorem order.
   */
  private def getAllPreExpr(prespec:PreSpec) : List[PreExpr] = {
    prespec.toplevelExprs ++
    (for{ preTheorem <- prespec.allPreTheorems} yield preTheorem.getAllPreExprs).flatten
  }

  private def getAllPredeclarations(prespec:PreSpec) : List[PreDeclaration] = prespec.declarations

  /**
   * Collects variable occurrences from the expressions and from each expression held inside a
   * declaration; duplicates are kept and resolved later when the map is built.
   */
  private def getAllPreXov(preexprList:List[PreExpr], predeclarationList:List[PreDeclaration]): List[PreAnyXov] = {
    (for(preExpr <- preexprList) yield preExpr.getAllPreAnyXov).flatten ++
      (for(predeclaration <- predeclarationList) yield predeclaration.getAllPreExprs.flatMap(preExpr => preExpr.getAllPreAnyXov)).flatten
  }

  private def getAllPreProcDecl(predeclarationList:List[PreDeclaration]): List[PreProc] =
    (for(predeclaration <- predeclarationList) yield getAllPreProc(predeclaration)).flatten

  /**
   * Declarations with an ASM or automaton shape add the procedures their program uses plus the
   * declaration name and procedure symbol. Regular and external declarations put their own
   * declared procedure first, then the procedures their body uses.
   */
  private def getAllPreProc(predeclaration: PreDeclaration):List[PreProc] =
    predeclaration match{
      case PreASMDeclaration(declname: StringAndLocation, procsym: SymbolAndLocation, _, _, _, preprog: PrePExpr, _,_,_) =>
        preprog.getAllPreProc(procnameMap) ++ checkNameAndProcSym(declname,procsym)
      case PreAutomatonDeclaration(declname: StringAndLocation, _, procsym: SymbolAndLocation, _, _, _, _, preprog: PrePExpr, _) =>
        preprog.getAllPreProc(procnameMap) ++ checkNameAndProcSym(declname,procsym)
      case PreRegularDeclaration(_, PreProcdecl(preproc, _, preprog),_) =>
        preproc :: preprog.getAllPreProc(procnameMap)
      case PreExtDeclaration(_, PreProcdecl(preproc, _, preprog),_,_) =>
        preproc :: preprog.getAllPreProc(procnameMap)
    }


  /**
   * Gives zero or one entry for the declaration name, depending on whether procnameMap knows it.
   * The following ++ appends the procedure symbol's entry, so the result holds zero to two
   * PreProcs.
   */
  private def checkNameAndProcSym(nameandloc:StringAndLocation, procsym:SymbolAndLocation) = {
    procnameMap.get(nameandloc.str) match {
      case Some(proc:Proc) => List(PreProc(proc,nameandloc.loc,declared = true))
      case None => List()
    }
  } ++  checkSymbolLocation(procsym)

  /**
   * Walks each theorem's expressions and flattens the nested per-theorem, per-expression lists
   * into one list.
   */
  private def getAllPreProcThm:List[PreProc]=
    (for{preTheorem <- prespec.allPreTheorems} yield
      (for(preExpr <- preTheorem.getAllPreExprs) yield
        preExpr.getAllPreProc(procnameMap))).flatten.flatten


  /**
   * Looks up the symbol by name. A known symbol gives one PreProc at the symbol's location, marked
   * declared; an unknown one gives nothing.
   */
  private def checkSymbolLocation(symbolloc:SymbolAndLocation):List[PreProc] = {
    procnameMap.get(symbolloc.sym.name) match {
      case Some(proc:Proc) => List(PreProc(proc,symbolloc.loc,declared = true))
      case None => List()
    }
  }

  /**
   * Operations from the expressions come first, then those from the expressions inside each
   * declaration.
   */
  private def getAllPreOp(preexprList:List[PreExpr], predeclarationList:List[PreDeclaration]) =
    (for(preExpr <- preexprList) yield preExpr.getAllPreOp).flatten ++ getAllPreOpDecl(predeclarationList)

  private def getAllPreOpDecl(predeclarationList:List[PreDeclaration]): List[PreOp] =
    (for(predeclaration <- predeclarationList) yield getAllPreOpDecl(predeclaration)).flatten

  private def getAllPreOpDecl(predeclaration:PreDeclaration): List[PreOp] = predeclaration.getAllPreExprs.flatMap(e => e.getAllPreOp)

  /**
    * Maps the line number to a dictionary of (Range -> PreXov)
    * In this way we can find the variable by line number, and then by range inside that line
    *
    * Note: currently we only collect the top-level declared variables, but not the ones declared inside a expression (e.g. in a let or an all)
    */
  override lazy val variableDefinitionMap: Map[Int, Map[Range, PreXov]] = {
    // Only the spec's top-level declared variables are indexed here. A column Range runs from
    // column to column plus length, so column 4 with length 3 gives Range(4, 7).
    prespec.toplevelDeclaredVariables.map{ prexov =>
      // A variable with no location is filed under ZeroLocation's position instead of being
      // dropped.
      val location = prexov.location.getOrElse(ZeroLocation)
      location.line -> (Range(location.column, location.column + location.length), prexov)
    }.groupBy(_._1).map{
      // Groups the pairs by line, then turns each line's pairs into a Range-to-token map; when two
      // tokens share a range, toMap keeps the last.
      case (k,v) => k -> v.map(p => p._2).toMap
    }
  }

  /**
    * Mapping from line to a map of ranges to VariableTokens
    * */
  override lazy val variableMap: Map[Int, Map[Range, VariableToken]] = {
    getAllPreXov(listExpr, listDecl).map{ prexov =>
      // A variable counts as declared if specvars has its prefix symbol as written or in
      // lowercase. With X used and x declared, X lowercases to x and is treated as declared.
      val declaredXovPrefixSyms = specvars.map(_.prefixsym)
      val location = prexov.location.getOrElse(ZeroLocation)
      val xovSym = prexov.prefixsym
      val lowercaseXovSym = Symbol(xovSym.name.toLowerCase)
      val token: VariableToken =
        if(!declaredXovPrefixSyms.contains(xovSym) && !declaredXovPrefixSyms.contains(lowercaseXovSym)){
          UndeclaredVariableToken(prexov)
        }else{
          DeclaredVariableToken(prexov)
        }
      location.line -> ((Range(location.column, location.column + location.length), token))
    }.groupBy(_._1).map{
      case (k,v) => k -> v.map(p => p._2).toMap
    }

  }

  /**
    * Maps the location of a keyword to its name. The key is a Range, because we only need single line.
    */
  override lazy val keywordMap: Map[Range, StringAndLocation] = {
    // A key is the range of a single line, built with toRange. Spec-level keywords are added last,
    // so they win any clash of ranges.
    val theoremKeywords = prespec.allPreTheorems.flatMap(_.keywordTokens)
    val declKeywords = prespec.declarations.flatMap(_.keywordTokens)
    val specKeywords = prespec.keywordTokens
    (theoremKeywords ++ declKeywords ++ specKeywords).map(strloc=>strloc.loc.toRange->strloc).toMap
  }

  /**
    * Maps the line number to the specification name tokens found in the spec, its declarations, theorems and assertions
    */
  override lazy val specificationMap: Map[Int, Map[Range, SpecificationNameToken]] = {
    // Specification names come from four sources: the spec's own specification list, declaration
    // annotations, theorems and spec assertions. All are merged into one line-grouped index.
    val annotationSpecs = getAllSpecNamesFromDecls(prespec.declarations)
    val theoremSpecs = getAllSpecNamesFromTheorems(prespec.allPreTheorems)
    val prespecSpecs = prespec.specifications.map(_.strloc)
    val assertionSpecs = AssertionExtractor.getAllSpecNamesFromAssertions(prespec.specassertions)

    (prespecSpecs ++ annotationSpecs ++ theoremSpecs ++ assertionSpecs).map(strloc =>
      strloc.loc.line -> (Range(strloc.loc.column, strloc.loc.column + strloc.loc.length), SpecificationNameToken(strloc))
    ).groupBy(_._1).map{ case (k,v) => k -> v.map(_._2).toMap }
  }

  override lazy val sortDefinitionMap: Map[Int, Map[Range, SortDefinitionToken]] = {
    // Each sort definition is indexed at its own location, or at ZeroLocation's position when it
    // has none.
    prespec.toplevelTypeDefs.map{ tycodef =>
      val location = tycodef.location.getOrElse(ZeroLocation)
      location.line -> (Range(location.column, location.column + location.length), SortDefinitionToken(tycodef))
    }.groupBy(_._1).map{
      case (k,v) => k -> v.map(p => p._2).toMap
    }
  }

  /**
    * Mapping from line to a map of ranges to SortTokens
    * */
  override lazy val sortMap: Map[Int, Map[Range, SortToken]] = {
    // One token is made per type constructor of each top-level type, placed at the constructor
    // symbol's location.
    prespec.toplevelTypes.flatMap{ pretype =>
      pretype.pretycos.map{ pretyco =>
        val location = pretyco.pretycosymloc.loc
        location.line -> (Range(location.column, location.column + location.length), SortToken(pretyco))
      }
    }.groupBy(_._1).map{
      case (k,v) => k -> v.map(p => p._2).toMap
    }
  }

  override lazy val opdefMap: Map[Range, PreSigOp] = {
    val premap = prespec.toplevelOpdefs.map(opdef => opdef.symloc.loc.toRange -> opdef).toMap
    // Empty ranges are dropped, so an opdef whose symbol has zero length never matches a position;
    // for example, Range(5, 5) holds no columns.
    premap.filterNot(_._1.isEmpty)
  }

  /**
    * Map from the theorem name or procedure name, to its definition
    * theoremname(Range) -> StringAndLocation
    */
  override lazy val theoremMap: Map[Range, StringAndLocation] = {
    // Each theorem adds its own name, its lemma variant names and, for a contract theorem, the
    // base contract name.
    val namesFromTheorems: List[(Range, StringAndLocation)] = prespec.allPreTheorems.flatMap{
      case theorem: PreTheorem =>
        val theoremName = (theorem.theoremname.loc.toRange, theorem.theoremname)
        val variantNames =
          theorem.prelemmavariants.map( variant => (variant.variantName.loc.toRange, variant.variantName))
        val contractNames = theorem match {
          case PreContractTheorem(_, baseContract, _, _, _, _, _, _, _) =>
            List((baseContract.loc.toRange, baseContract))
          case _ => List()
        }
        theoremName :: variantNames ++ contractNames
    }
    // Every declaration name is entered at its own range.
    val declarationNames: List[(Range, StringAndLocation)] = prespec.declarations.map(decl => decl.declname match {
      case sl:StringAndLocation =>
        (sl.loc.toRange, sl)
    })
    // Theorem names used in declaration annotations and in spec assertions are added last. A name
    // at the same range as an earlier entry replaces it.
    val annotationTheoremNames = AssertionExtractor.getAllTheoremNamesFromDecls(prespec.declarations)
    val annotationNameRanges = annotationTheoremNames.map(theoremName => (theoremName.loc.toRange, theoremName))
    val specassertionTheoremNames = AssertionExtractor.getAllTheoremNamesFromAssertions(prespec.specassertions)
    val assertionNameRanges = specassertionTheoremNames.map(theoremName => (theoremName.loc.toRange, theoremName))
    (namesFromTheorems ++ declarationNames ++ annotationNameRanges ++ assertionNameRanges).toMap
  }

  override lazy val simplifierFlagsMap: Map[Range, StringAndLocation] = {
    // Simplifier flags come from the theorems' used-for entries and from each lemma variant's
    // flags; a variant flag replaces a theorem flag that has the same range.
    val theoremFlags: List[(Range, StringAndLocation)] = prespec.allPreTheorems.flatMap(theorem =>
      theorem.preusedfors.map(flags => (flags.loc.toRange, flags)))
    val variantFlags: List[(Range, StringAndLocation)] = prespec.allPreTheorems.flatMap (theorem =>
      theorem.prelemmavariants.flatMap(variant =>
        variant.variantFlags.map(flag => (flag.loc.toRange, flag))))

    (theoremFlags ++ variantFlags).toMap
  }

  override lazy val procMap: Map[Int, Map[Range, ProcedureToken]] = {
    (getAllPreProcDecl(listDecl) ++ getAllPreProcThm).flatMap { preproc =>
      preproc.location match {
        case Some(location) =>
          Some(location.line ->(Range(location.column, location.column + location.length), ProcedureToken(preproc)))
        // A procedure without a location is printed to stdout and left out of the map.
        case None =>
          println("Location from anyproc: " + preproc + " is missing")
          None
      }
    }.groupBy(_._1).map { case (k, v) => k -> v.map(p => p._2).toMap }

  }

  override lazy val preopMap: Map[Int, Map[Range, OperationToken]] = {
    getAllPreOp(listExpr,listDecl).flatMap { preop =>
      preop.location match {
        case Some(location) =>
          Some(location.line -> (Range(location.column, location.column + location.length), OperationToken(preop)))
        // Operations with no location are dropped silently.
        case None => None
      }
    }.groupBy(_._1).map { case (k, v) => k -> v.map(p => p._2).toMap }
  }

  /**
   * Only data ASM specs and reduced data ASM specs name invariants; any other kind of spec yields
   * an empty map.
   */
  override lazy val invariantDefsMap: Map[Range, StringAndLocation] = {
    def getInvDefRanges(dataasmtype:PreDataASMType): List[(Range, StringAndLocation)] =
      for(inv <- dataasmtype.namedInvariants) yield (inv.name.loc.toRange, inv.name)

    (prespec match {
      case PreDataASMSpec(_, _, _, _, _, _, _, _, _, _, _, _, _, dataasmtype: PreDataASMType, _, _, _) =>
        getInvDefRanges(dataasmtype)
      case PreReducedDataASMSpec(_, _, _, dataasmtype: PreDataASMType, _, _, _, _) =>
        getInvDefRanges(dataasmtype)
      case _ => List()
    }).toMap
  }

  /**
   * References to invariants come from auxiliary operations in the ASM declarations of a data ASM
   * spec, or from auxiliary contract restatements in a reduced spec; other declaration or contract
   * kinds add nothing.
   */
  override lazy val   invariantRefsMap: Map[Range, StringAndLocation] = (prespec match {
    case PreDataASMSpec(_, _, _, _, _, _, _, _, _, _, _, _, _, _, _, declsWA, _) =>
      val decls = declsWA.flatMap(dwa => dwa.preASMDecls)
      for{
        decl <- decls
        asmtype = decl.typ
        invariant <- asmtype match {
          case PreAuxiliaryOperation(_, inv, _, _) =>
            inv
          case _ =>
            List()
        }
      } yield (invariant.loc.toRange, invariant)
    case PreReducedDataASMSpec(_, _, _, _, _, contracts, _, _) =>
      for{
        contract <- contracts
        invariant <- contract match {
          case PreAuxiliaryContractRestatement(_, _, inv, _, _, _, _, _) => inv
          case _ => List()
        }
      } yield (invariant.loc.toRange, invariant)
    case _ => List()
  }).toMap

  override lazy val annotationMap: Map[Range, Location] = {
    // Annotation token locations are gathered from spec assertions, declarations, axioms and
    // theorems, each keyed by its own range.
    val specAnnotationLocs = prespec.specassertions.flatMap(assertion => assertion.tokenlocations)
    val declAnnotationLocs = prespec.declarations.flatMap(AssertionExtractor.getAllAnnotationTokenLocsFromDecl)
    val theoremAnnotationLocs = (prespec.axioms ++ prespec.allPreTheorems).flatMap(AssertionExtractor.getAllAnnotationTokenLocsFromTheorem)
    (specAnnotationLocs ++ declAnnotationLocs ++ theoremAnnotationLocs).map(loc => loc.toRange -> loc).toMap
  }

  /**
   * Label definitions and label references share one map. A reference at the same range as a
   * definition replaces it, because it comes later in the list.
   */
  override lazy val labelMap: Map[Range, StringAndLocation] = {
    (prespec.labelDefs ::: prespec.labelRefs).map(labelToken => labelToken.token.loc.toRange -> labelToken.token).toMap
  }
}
