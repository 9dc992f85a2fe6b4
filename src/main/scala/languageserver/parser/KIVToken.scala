package languageserver.parser

import kiv.parser._

/**
  * What a range of a document stands for: a variable, a specification name, a sort (defined or
  * used), an operation or a procedure.
  */
sealed abstract class KIVToken

abstract class VariableToken extends KIVToken {
  def preXov: PreAnyXov
}

case class DeclaredVariableToken(preXov: PreAnyXov) extends VariableToken

case class UndeclaredVariableToken(preXov: PreAnyXov) extends VariableToken

case class SpecificationNameToken(strloc: StringAndLocation) extends KIVToken

case class SortDefinitionToken(tycodef: PreSigTyCo) extends KIVToken

case class SortToken(pretyco: PreTyCo) extends KIVToken

case class OperationToken(op: PreOp) extends KIVToken {
  def location: Location = op.location.getOrElse(ZeroLocation)
}

case class ProcedureToken(preproc: PreProc) extends KIVToken {
  def location: Location = preproc.loc
}
