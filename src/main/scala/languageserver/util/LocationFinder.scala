/*
 * Finds where a procedure, sort or operation is defined in a KIV specification and returns that
 * source location. The public method dispatches on the object's runtime type to a private
 * overload, and any other object yields None. Each overload searches a different part of the
 * specification.
 */
package languageserver.util

import kiv.expr.{FormulaPattern, Op, TyCo}
import kiv.parser.{Location, PreSeqTheorem}
import kiv.prog.Proc
import kiv.spec._
import kiv.util.ScalaExtensions.ListExtensions
import languageserver.documents.KIVSpecification

trait LocationFinder {

  def findDefinitionLocation(kivSpec: KIVSpecification, obj: Object): Option[Location] = obj match {
    case p: Proc => findDefinitionLocation(kivSpec, p)
    case tc: TyCo => findDefinitionLocation(kivSpec, tc)
    case op: Op => findDefinitionLocation(kivSpec, op)
    case _ => None
  }

  private def findDefinitionLocation(kivSpec: KIVSpecification, proc: Proc): Option[Location] =
    kivSpec.getTheSpec() match {
      case Some(spec) => spec match {
        // Only these specification kinds are searched, and declarations without a location are
        // skipped.
        case _: BasicSpec3 | _: EnrichedSpec4 | _: GenSpec4 | _: ASMSpec4 | _: OOSpec | _: ComplexSpec4 =>
          val matchingDecl = spec.decllist.find({
            case decl => decl.declproc == proc && decl.location != null
          })
          matchingDecl map (_.location)
        case _ => None
      }
      case None => None
    }

  private def findDefinitionLocation(kivSpec: KIVSpecification, tyco: TyCo): Option[Location] = {
    val matchingSortDef = kivSpec.getSortDefList.find(v => v.symloc.sym == tyco.sortsym)
    matchingSortDef.flatMap(_.location)
  }

  private def findDefinitionLocation(kivSpec: KIVSpecification, op: Op): Option[Location] =
    kivSpec.getThePreSpec() match {
      case Some(preSpec) =>
        val seqtheorems: List[PreSeqTheorem] = preSpec.allPreTheorems.filterType[PreSeqTheorem]
        val goodMatchingTheorem =
          // First choice: a sequent theorem with exactly one succedent formula, whose equivalence,
          // equality or implied equivalence has the operation in its left-hand side.
          seqtheorems.find(_.theoremseq.suc match {
            case definition :: Nil => {
              val defLhsOpt = definition match {
                case FormulaPattern.Equiv(lhs, _) => Some(lhs)
                case FormulaPattern.Equal(lhs, _) => Some(lhs)
                case FormulaPattern.Imp(_, FormulaPattern.Equiv(lhs, _)) => Some(lhs)
                case _ => None
              }
              defLhsOpt.nonEmpty && defLhsOpt.get.ops_of_expr.contains(op)
            }
            case _ => false
          })
        // Otherwise it falls back to any sequent theorem that mentions the operation anywhere in
        // its succedent, and reports the location of that theorem's name.
        val matchingTheorem = goodMatchingTheorem.orElse(seqtheorems.find(_.theoremseq.suc flatMap (_.ops_of_expr) contains op))
        matchingTheorem map (_.theoremname.loc)
      case None => None
    }

}
