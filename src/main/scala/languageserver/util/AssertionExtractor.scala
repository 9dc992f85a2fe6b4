/*
 * Gathers what the annotations in parsed KIV programs and theorems refer to: their assertions, the
 * specification and theorem names they mention, their token locations and their labels. Every
 * query starts from getAllAnnotationsFromDecl or getAllAnnotationsFromTheorem, then flattens each
 * annotation's assertion list or fields. The name extractors also recurse into the follow-up
 * assertions of apply-contract assertions, so nested references are found too. The object holds no
 * state, so its methods can be called in any order.
 */
package languageserver.util

import kiv.parser._

object AssertionExtractor {

  /**
   * Only ASM, automaton, and regular or extended procedure declarations are matched; the procedure
   * cases also need a PreProcdecl body, and any other value throws a MatchError.
   */
  def getAllAnnotationsFromDecl(decl: PreDeclaration): List[PreAnnotated] = decl match {
    case PreASMDeclaration(_, _, _, _, _, expr, _, _, _) => expr.getAllPreAnnotations
    case PreAutomatonDeclaration(_, _, _, _, _, _, _, expr, _) => expr.getAllPreAnnotations
    case PreRegularDeclaration(_, PreProcdecl(_, _, preprog), _) => preprog.getAllPreAnnotations
    case PreExtDeclaration(_, PreProcdecl(_, _, preprog), _, _) => preprog.getAllPreAnnotations
  }

  /**
   * Annotations from every expression of the theorem are concatenated in expression order.
   */
  def getAllAnnotationsFromTheorem(theorem: PreTheorem): List[PreAnnotated] = {
    val theoremExprs = theorem.getAllPreExprs
    theoremExprs.flatMap(expr => expr.getAllPreAnnotations)
  }

  def getAllAssertionsFromDecl(decl: PreDeclaration): List[PreAssertion] =
    getAllAnnotationsFromDecl(decl).flatMap(annotation => annotation.assertions.assertionlist)

  def getAllAssertionsFromTheorem(theorem: PreTheorem): List[PreAssertion] =
    getAllAnnotationsFromTheorem(theorem).flatMap(annotation => annotation.assertions.assertionlist)

  def getAllAssertionSpecNamesFromDecl(decl: PreDeclaration): List[StringAndLocation] = {
    val assertions = getAllAssertionsFromDecl(decl)
    getAllSpecNamesFromAssertions(assertions)
  }

  def getAllAssertionSpecNamesFromTheorem(theorem: PreTheorem): List[StringAndLocation] = {
    val assertions = getAllAssertionsFromTheorem(theorem)
    getAllSpecNamesFromAssertions(assertions)
  }

  /**
   * Results come in this order: scope names, then spec and instance names, then follow-up names.
   * For example, an apply-contract assertion whose scope names a, with spec s, instance i and one
   * follow-up whose spec is t, gives a, s, i, t. Scope names count for any kind of assertion, but
   * spec and instance names only for apply-contract assertions.
   */
  def getAllSpecNamesFromAssertions(assertions: List[PreAssertion]): List[StringAndLocation] = {
    val lemmaSpecs = assertions flatMap {
      case PreApplyContractassert(_, specOpt, instOpt, _, _, _, _) => specOpt.toList ::: instOpt.toList
      case _ => Nil
    }
    val followupSpecs = assertions flatMap {
      case PreApplyContractassert(_, _, _, _, _, followup, _) => getAllSpecNamesFromAssertions(followup.toList)
      case _ => Nil
    }
    val scopeSpecs = assertions flatMap { assertion =>
      assertion.scope match {
        case PreSpecScope(_, specNames) => specNames
        case _ => Nil
      }
    }
    scopeSpecs ::: lemmaSpecs ::: followupSpecs
  }

  /*
   * Regular programs, supersets and ASMs all have pre- and postconditions
   * with assertions which contain lemmas which can have other lemmas as
   * apply contract assertions. Theorems have assertions as well.
   */
  def getAllTheoremNamesFromDecls(decls: List[PreDeclaration]): List[StringAndLocation] =
    decls.flatMap(getAllTheoremNamesFromDecl)

  def getAllTheoremNamesFromTheorems(theorems: List[PreTheorem]): List[StringAndLocation] =
    theorems.flatMap(getAllTheoremNamesFromTheorem)

  private def getAllTheoremNamesFromDecl(decl: PreDeclaration):
  List[StringAndLocation] = {
    val assertions = getAllAssertionsFromDecl(decl)
    getAllTheoremNamesFromAssertions(assertions)
  }

  private def getAllTheoremNamesFromTheorem(theorem: PreTheorem):
  List[StringAndLocation] = {
    val assertions = getAllAssertionsFromTheorem(theorem)
    getAllTheoremNamesFromAssertions(assertions)
  }

  /**
   * An apply-contract assertion yields its proof-scope names, then its follow-ups' theorem names,
   * and its contract name last. The other six listed kinds yield only their proof-scope names, and
   * any other assertion yields nothing.
   */
  def getAllTheoremNamesFromAssertions(assertions: List[PreAssertion]):
  List[StringAndLocation] =
    assertions flatMap {
      case PreApplyContractassert(scope, _, _, contractname, _, followup, _) =>
        (getAllTheoremNamesFromAssertionScope(scope) ::: getAllTheoremNamesFromAssertions(followup.toList)) :+ contractname
      case PreCallassert(scope, _) => getAllTheoremNamesFromAssertionScope(scope)
      case PreSkipCallassert(scope, _) => getAllTheoremNamesFromAssertionScope(scope)
      case PreWfassert(scope, _, _) => getAllTheoremNamesFromAssertionScope(scope)
      case PreStructassert(scope, _, _) => getAllTheoremNamesFromAssertionScope(scope)
      case PreInvassert(scope, _, _, _, _) => getAllTheoremNamesFromAssertionScope(scope)
      case PreCutassert(scope, _, _) => getAllTheoremNamesFromAssertionScope(scope)
      case _ => Nil
    }

  private def getAllTheoremNamesFromAssertionScope
  (scope: PreAssertionScope): List[StringAndLocation] =
    // Only a proof scope carries theorem names; every other scope gives none.
    scope match {
      case PreProofScope(_, names) => names
      case _ => Nil
    }

  def getAllAnnotationTokenLocsFromDecl(decl: PreDeclaration): List[Location] =
    getAllAnnotationsFromDecl(decl).flatMap(annotation => annotation.assertions.alltokenlocations)

  def getAllAnnotationTokenLocsFromTheorem(theorem: PreTheorem): List[Location] =
    getAllAnnotationsFromTheorem(theorem).flatMap(annotation => annotation.assertions.alltokenlocations)

  def getAllLabelsFromDecl(decl: PreDeclaration): List[StringAndLocation] =
    // Annotations without a label add nothing, because the optional label is flattened away.
    getAllAnnotationsFromDecl(decl).flatMap(annotation => annotation.optlabel)

  def getAllLabelsFromTheorem(theorem: PreTheorem): List[StringAndLocation] =
    getAllAnnotationsFromTheorem(theorem).flatMap(annotation => annotation.optlabel)

}
