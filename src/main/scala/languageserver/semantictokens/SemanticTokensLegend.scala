package languageserver.semantictokens

import org.eclipse.lsp4j.{SemanticTokenTypes => T}

import scala.jdk.CollectionConverters._

/**
  * The token types and modifiers that semantic tokens index into.
  */
object SemanticTokensLegend {
  /** variable, operation, sort, specification name, procedure, keyword, theorem name, label,
    * annotation, simplifier flag, invariant */
  val TOKEN_TYPES: List[String] = List(T.Variable, T.Function, T.Type, T.Namespace, T.Method, T.Keyword, T.Property,
    T.EnumMember, T.Decorator, T.Modifier, T.Interface)
  /** Marks variables that the signature does not declare. */
  val UNDECLARED = "undeclared"

  val KIV_SEMANTIC_TOKENS_LEGEND = new org.eclipse.lsp4j.SemanticTokensLegend(TOKEN_TYPES.asJava, List(UNDECLARED).asJava)
}
