// Stand-in for the prover library (package kiv.spec), which cannot be had here.
// It holds only the members that this language server calls. Its devgraph builds basic and
// enriched specifications; the other kinds exist for the server's patterns, and the fields
// typed Any are parts that the stand-in never fills.
package kiv.spec

import kiv.expr.{Op, TyCo, Type}
import kiv.parser.Location
import kiv.prog.Proc
import kiv.signature.Signature

abstract class Spec {
  def specname: String
  def top_signature: Signature = Signature.empty_signature
  def sub_specs: List[Spec] = Nil
  /** The own signature together with those of all sub specifications. */
  def specsignature: Signature = sub_specs.map(_.specsignature).foldLeft(top_signature)(_ ++ _)
  def decllist: List[Declaration] = Nil
  def morphism: Morphism = Morphism(Nil)
  def mapping: Mapping = Mapping(Nil, Nil, Nil)
  def dataasm: DataASM = DataASM(Nil)
}

case class Declaration(declname: String, declproc: Proc, location: Location)
case class DataASM(decllist: List[Declaration])

case class BasicSpec3(specname: String, override val top_signature: Signature) extends Spec
case class EnrichedSpec4(specname: String, override val sub_specs: List[Spec],
                         override val top_signature: Signature) extends Spec
/**
 * Generic, ASM, complex and object specifications carry only a name in this stub, so their
 * signature, sub specifications, declarations, morphism and mapping are always the empty defaults
 * of Spec; in the library these kinds carry their content.
 */
case class GenSpec4(specname: String) extends Spec
case class ASMSpec4(specname: String) extends Spec
case class ComplexSpec4(specname: String) extends Spec
case class OOSpec(name: Symbol) extends Spec {
  def specname: String = name.name
}

case class ActualizedSpec5(specname: String, parameterizedspec: Spec, actualspeclist: List[Spec], x4: Any,
                           override val morphism: Morphism, x6: Any, x7: Any, x8: Any, x9: Any, x10: Any,
                           x11: Any, x12: Any, x13: Any, x14: Any, x15: Any) extends Spec
case class RenamedSpec5(specname: String, renspec: Spec, x3: Any, override val morphism: Morphism, x5: Any,
                        x6: Any, x7: Any, x8: Any, x9: Any, x10: Any, x11: Any, x12: Any, x13: Any,
                        x14: Any) extends Spec
case class InstantiatedSpec5(specname: String, x2: Any, parameterizedspec: Spec, actualspeclist: List[Spec],
                             x5: Any, override val mapping: Mapping, x7: Any, x8: Any, x9: Any, x10: Any,
                             x11: Any, x12: Any, x13: Any, x14: Any, x15: Any, x16: Any, x17: Any, x18: Any,
                             x19: Any, x20: Any, x21: Any, x22: Any, x23: Any) extends Spec
case class ReducedDataASMSpec(specname: String, reductionspec: Spec, x3: Any, reduceddataasm: DataASM, x5: Any,
                              x6: Any, x7: Any, x8: Any, x9: Any, x10: Any) extends Spec

abstract class Symren
case class Opren(op: Op, newop: Op, x3: Any) extends Symren
case class Procren(proc: Proc, newproc: Proc, x3: Any) extends Symren
case class Sortren(sort: Type, newtype: Type, x3: Any) extends Symren

case class Morphism(symrenlist: List[Symren])

abstract class Symmap
case class Opmap(op: Op, mapexprorproclist: List[Any]) extends Symmap
case class Procmap(proc: Proc, mapproc: Proc) extends Symmap
case class Sortmap(sort: TyCo, maptypelist: List[Type]) extends Symmap

case class Mapping(symmaplist: List[Symmap], extsymmaplist: List[Symmap], symrenlist: List[Symren])

object InstallSkels {
  val config_project_skel: String =
    """;; project configuration
      |;; one option per line: name = value
      |""".stripMargin
}
