// Stand-in for the prover library (package kiv.parser), which cannot be had here.
// It holds only the members that this language server calls: the parse results (pre syntax)
// with their source locations. The kinds the stand-in's parser never builds (programs,
// declarations, assertions, ASM specifications) exist for the server's patterns; their fields
// typed Any are parts that the stand-in never fills.
package kiv.parser

import kiv.expr.{Op, Sequent, Type}
import kiv.prog.Proc
import kiv.signature.Signature
import kiv.util.StringFct

/** A place in a text: line and column count from 0, offset counts characters from the start. */
case class Location(line: Int, column: Int, length: Int, offset: Int) {
  def toRange: Range = Range(offset, offset + length)
}

case class StringAndLocation(str: String, loc: Location)
case class SymbolAndLocation(sym: Symbol, loc: Location)

trait SourceLocation {
  def location: Option[Location]
}

abstract class PreExpr {
  protected def subexprs: List[PreExpr] = Nil
  def getAllPreAnyXov: List[PreAnyXov] = subexprs.flatMap(_.getAllPreAnyXov)
  def getAllPreOp: List[PreOp] = subexprs.flatMap(_.getAllPreOp)
  /**
   * No expression kind in this stub overrides getAllPreProc or getAllPreAnnotations, so both
   * always give Nil here, while in the library programs yield the procedures they call.
   */
  def getAllPreProc(procnameMap: Map[String, Proc]): List[PreProc] = subexprs.flatMap(_.getAllPreProc(procnameMap))
  def getAllPreAnnotations: List[PreAnnotated] = subexprs.flatMap(_.getAllPreAnnotations)
}

abstract class PreAnyXov extends PreExpr with SourceLocation {
  def xovsym: Symbol
  def prefixsym: Symbol = Symbol(StringFct.trim_final_digits(xovsym.name))
  override def getAllPreAnyXov: List[PreAnyXov] = List(this)
}

case class PreXov(xovsym: Symbol, typ: Type, location: Option[Location]) extends PreAnyXov

case class PreOp(op: Op, location: Option[Location]) extends PreExpr {
  override def getAllPreOp: List[PreOp] = List(this)
}

case class PreAp(fct: PreOp, args: List[PreExpr]) extends PreExpr {
  override protected def subexprs: List[PreExpr] = fct :: args
}

/** A connective (¬ ∧ ∨ → ↔ = ≠, true, false) applied to its arguments. */
case class PreJunctor(sym: String, args: List[PreExpr]) extends PreExpr {
  override protected def subexprs: List[PreExpr] = args
}

case class PreQuant(sym: String, vars: List[PreXov], body: PreExpr) extends PreExpr {
  override protected def subexprs: List[PreExpr] = vars :+ body
}

/** A program. */
abstract class PrePExpr extends PreExpr

case class PreProc(proc: Proc, loc: Location, declared: Boolean) extends SourceLocation {
  def location: Option[Location] = Some(loc)
}

case class PreSigTyCo(symloc: SymbolAndLocation) extends SourceLocation {
  def location: Option[Location] = Some(symloc.loc)
}
case class PreTyCo(pretycosymloc: SymbolAndLocation)
case class PreType(pretycos: List[PreTyCo])
case class PreSigOp(symloc: SymbolAndLocation, typ: Type)
case class PreSpecRef(strloc: StringAndLocation)
case class PreLabel(token: StringAndLocation)
case class PreLemmaVariant(variantName: StringAndLocation, variantFlags: List[StringAndLocation])

abstract class PreTheorem {
  def theoremname: StringAndLocation
  def getAllPreExprs: List[PreExpr]
  def keywordTokens: List[StringAndLocation]
  def prelemmavariants: List[PreLemmaVariant] = Nil
  def preusedfors: List[StringAndLocation] = Nil
}

case class PreSeqTheorem(theoremname: StringAndLocation, theoremseq: Sequent, getAllPreExprs: List[PreExpr],
                         keywordTokens: List[StringAndLocation]) extends PreTheorem

case class PreContractTheorem(theoremname: StringAndLocation, baseContract: StringAndLocation,
                              spec: Option[StringAndLocation], x4: Any, x5: Any, x6: Any, x7: Any, x8: Any,
                              x9: Any) extends PreTheorem {
  def getAllPreExprs: List[PreExpr] = Nil
  def keywordTokens: List[StringAndLocation] = Nil
}

case class PreTheorems(pretheoremlist: List[PreTheorem])

/** A module: the specification that it imports. */
case class PreMod(importspecname: String)

abstract class PreSpec {
  def toplevelExprs: List[PreExpr] = Nil
  def axioms: List[PreTheorem] = Nil
  def allPreTheorems: List[PreTheorem] = axioms
  def declarations: List[PreDeclaration] = Nil
  def toplevelDeclaredVariables: List[PreXov] = Nil
  def keywordTokens: List[StringAndLocation] = Nil
  def specifications: List[PreSpecRef] = Nil
  def specassertions: List[PreAssertion] = Nil
  def toplevelTypeDefs: List[PreSigTyCo] = Nil
  def toplevelTypes: List[PreType] = Nil
  def toplevelOpdefs: List[PreSigOp] = Nil
  def labelDefs: List[PreLabel] = Nil
  def labelRefs: List[PreLabel] = Nil
}

/** A basic or enriched specification; signature is what its own sections declare. */
case class PreBasicSpec(override val keywordTokens: List[StringAndLocation],
                        override val specifications: List[PreSpecRef],
                        override val toplevelTypeDefs: List[PreSigTyCo],
                        override val toplevelTypes: List[PreType],
                        override val toplevelOpdefs: List[PreSigOp],
                        override val toplevelDeclaredVariables: List[PreXov],
                        override val toplevelExprs: List[PreExpr],
                        override val axioms: List[PreTheorem],
                        signature: Signature) extends PreSpec

case class PreNamedInvariant(name: StringAndLocation)
case class PreDataASMType(namedInvariants: List[PreNamedInvariant])
case class PreASMDeclarations(preASMDecls: List[PreASMDeclaration])
case class PreDataASMSpec(x1: Any, x2: Any, x3: Any, x4: Any, x5: Any, x6: Any, x7: Any, x8: Any, x9: Any,
                          x10: Any, x11: Any, x12: Any, x13: Any, dataasmtype: PreDataASMType, x15: Any,
                          declsWA: List[PreASMDeclarations], x17: Any) extends PreSpec
case class PreReducedDataASMSpec(x1: Any, x2: Any, x3: Any, dataasmtype: PreDataASMType, x5: Any,
                                 contracts: List[Any], x7: Any, x8: Any) extends PreSpec
case class PreAuxiliaryContractRestatement(x1: Any, x2: Any, inv: List[StringAndLocation], x4: Any, x5: Any,
                                           x6: Any, x7: Any, x8: Any)

abstract class PreDeclaration {
  def declname: Any
  def getAllPreExprs: List[PreExpr] = Nil
  def keywordTokens: List[StringAndLocation] = Nil
}
case class PreProcdecl(preproc: PreProc, x2: Any, preprog: PrePExpr)
case class PreASMDeclaration(declname: StringAndLocation, procsym: SymbolAndLocation, typ: Any, x4: Any, x5: Any,
                             preprog: PrePExpr, x7: Any, x8: Any, x9: Any) extends PreDeclaration
case class PreAutomatonDeclaration(declname: StringAndLocation, x2: Any, procsym: SymbolAndLocation, x4: Any,
                                   x5: Any, x6: Any, x7: Any, preprog: PrePExpr, x9: Any) extends PreDeclaration
case class PreRegularDeclaration(declname: Any, procdecl: PreProcdecl, x3: Any) extends PreDeclaration
case class PreExtDeclaration(declname: Any, procdecl: PreProcdecl, x3: Any, x4: Any) extends PreDeclaration
case class PreAuxiliaryOperation(x1: Any, inv: List[StringAndLocation], x3: Any, x4: Any)

case class PreAnnotated(assertions: PreAssertions, optlabel: Option[StringAndLocation])
case class PreAssertions(assertionlist: List[PreAssertion], alltokenlocations: List[Location])

abstract class PreAssertionScope
case class PreSpecScope(x1: Any, specNames: List[StringAndLocation]) extends PreAssertionScope
case class PreProofScope(x1: Any, names: List[StringAndLocation]) extends PreAssertionScope

abstract class PreAssertion {
  def scope: PreAssertionScope
  def tokenlocations: List[Location] = Nil
}
case class PreApplyContractassert(scope: PreAssertionScope, specOpt: Option[StringAndLocation],
                                  instOpt: Option[StringAndLocation], contractname: StringAndLocation, x5: Any,
                                  followup: Option[PreAssertion], x7: Any) extends PreAssertion
case class PreCallassert(scope: PreAssertionScope, x2: Any) extends PreAssertion
case class PreSkipCallassert(scope: PreAssertionScope, x2: Any) extends PreAssertion
case class PreWfassert(scope: PreAssertionScope, x2: Any, x3: Any) extends PreAssertion
case class PreStructassert(scope: PreAssertionScope, x2: Any, x3: Any) extends PreAssertion
case class PreInvassert(scope: PreAssertionScope, x2: Any, x3: Any, x4: Any, x5: Any) extends PreAssertion
case class PreCutassert(scope: PreAssertionScope, x2: Any, x3: Any) extends PreAssertion
