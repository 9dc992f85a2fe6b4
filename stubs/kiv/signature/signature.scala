// Stand-in for the prover library (package kiv.signature), which cannot be had here.
// It holds only the members that this language server calls.
package kiv.signature

import kiv.expr.{Op, TyCo, Xov}
import kiv.prog.Proc

/** What a signature declares: variables, operations and procedures. */
trait Sigentry

case class Signature(sortlist: List[TyCo], oplist: List[Op], poplist: List[Op], xovlist: List[Xov],
                     proclist: List[Proc]) {
  def ++(other: Signature): Signature = Signature((sortlist ++ other.sortlist).distinct,
    (oplist ++ other.oplist).distinct, (poplist ++ other.poplist).distinct,
    (xovlist ++ other.xovlist).distinct, (proclist ++ other.proclist).distinct)

  def toCurrentsigWithKeep: Currentsig = this
}

object Signature {
  val empty_signature: Signature = Signature(Nil, Nil, Nil, Nil, Nil)
}
