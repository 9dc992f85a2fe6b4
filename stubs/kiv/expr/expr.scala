// Stand-in for the prover library (package kiv.expr), which cannot be had here.
// It holds only the members that this language server calls.
package kiv.expr

import kiv.signature.Sigentry
import kiv.util.StringFct

case class TyCo(sortsym: Symbol) {
  def toType: Type = Tyap(this)
}

sealed abstract class Type {
  def toSort: TyCo = this match {
    case Tyap(tyco) => tyco
    case other => throw new IllegalArgumentException(s"$other is not a sort")
  }
}
/** A sort. */
case class Tyap(tyco: TyCo) extends Type {
  override def toString: String = tyco.sortsym.name
}
case class Funtype(argtypes: List[Type], restype: Type) extends Type {
  override def toString: String = argtypes.mkString(" × ") + " → " + restype
}
/** The still unknown type of a variable that no signature declares. */
case class TyOv(sym: Symbol) extends Type {
  override def toString: String = "?"
}

object Type {
  val bool: Type = Tyap(TyCo(Symbol("bool")))
}

abstract class Expr {
  def ops_of_expr: List[Op]
}

case class Op(opsym: Symbol, typ: Type) extends Expr with Sigentry {
  def ops_of_expr: List[Op] = List(this)
  def toInstOp: Expr = this
}

case class Xov(xovsym: Symbol, typ: Type) extends Expr with Sigentry {
  /** x1 and x2 are variants of the declared x. */
  def prefixsym: Symbol = Symbol(StringFct.trim_final_digits(xovsym.name))
  def ops_of_expr: List[Op] = Nil
}

case class Ap(fct: Op, args: List[Expr]) extends Expr {
  def ops_of_expr: List[Op] = fct :: args.flatMap(_.ops_of_expr)
}

/** A built-in connective (¬ ∧ ∨ → ↔ =, true, false) applied to its arguments. */
case class Junctor(sym: Symbol, args: List[Expr]) extends Expr {
  def ops_of_expr: List[Op] = args.flatMap(_.ops_of_expr)
}

/** ∀ or ∃ over the bound variables. */
case class Quant(sym: Symbol, vl: List[Xov], fma: Expr) extends Expr {
  def ops_of_expr: List[Op] = fma.ops_of_expr
}

case class Sequent(ant: List[Expr], suc: List[Expr])

object FormulaPattern {
  class Binary(sym: String) {
    def unapply(e: Expr): Option[(Expr, Expr)] = e match {
      case Junctor(s, List(lhs, rhs)) if s.name == sym => Some((lhs, rhs))
      case _ => None
    }
  }
  val Equiv = new Binary("↔")
  val Equal = new Binary("=")
  val Imp = new Binary("→")
}
