/*
 * Collects the tokens of a document's parsed content as (line, start, length, type, modifiers)
 * tuples. These come from the token map plus the located keywords, theorem names, labels,
 * annotations, simplifier flags and invariants. It then sorts and delta-encodes them. A file with
 * no document, or a document whose content is null, gives empty data.
 */
package languageserver.providers

import java.io.File

import kiv.parser.Location
import languageserver.parser._
import languageserver.project.KIVWorkspace
import languageserver.semantictokens.SemanticTokensLegend.TOKEN_TYPES
import org.eclipse.lsp4j.{SemanticTokenTypes, SemanticTokens}

import scala.jdk.CollectionConverters._

/**
  * A document's tokens as LSP semantic tokens: five integers each (line and start relative to
  * the token before, length, type index, modifier bits), sorted by position.
  */
object SemanticTokensProvider {

  def semanticTokensFull(file: File): SemanticTokens = {
    val content = KIVWorkspace.getDocument(file).flatMap(doc => Option(doc.content))
    val tokens = content.toList.flatMap { c =>
      val symbolTokens = c.tokenMap.toList.flatMap { case (line, tokens) =>
        tokens.toList.map { case (range, token) =>
          (line, range.start, range.length, typeOf(token), if (token.isInstanceOf[UndeclaredVariableToken]) 1 else 0)
        }
      }
      def located(locs: Iterable[Location], tokenType: String) =
        locs.map(loc => (loc.line, loc.column, loc.length, tokenType, 0))
      symbolTokens ++ located(c.keywordMap.values.map(_.loc), SemanticTokenTypes.Keyword) ++
        located(c.theoremMap.values.map(_.loc), SemanticTokenTypes.Property) ++
        located(c.labelMap.values.map(_.loc), SemanticTokenTypes.EnumMember) ++
        located(c.annotationMap.values, SemanticTokenTypes.Decorator) ++
        located(c.simplifierFlagsMap.values.map(_.loc), SemanticTokenTypes.Modifier) ++
        located((c.invariantDefsMap ++ c.invariantRefsMap).values.map(_.loc), SemanticTokenTypes.Interface)
    }
    // Zero-length tokens are dropped, and each start position is kept once. sortBy is stable and
    // distinctBy keeps the first, so a symbol token wins over a located one at the same place.
    val sorted = tokens.filter(_._3 > 0).sortBy(t => (t._1, t._2)).distinctBy(t => (t._1, t._2))
    val data = sorted.zip((0, 0, 0, "", 0) :: sorted).flatMap { case ((line, start, length, tokenType, modifiers), previous) =>
      val deltaLine = line - previous._1
      // The type becomes its index in the legend's list.
      List(deltaLine, if (deltaLine == 0) start - previous._2 else start, length, TOKEN_TYPES.indexOf(tokenType), modifiers)
    }
    new SemanticTokens(data.map(Integer.valueOf).asJava)
  }

  private def typeOf(token: KIVToken): String = token match {
    case _: VariableToken => SemanticTokenTypes.Variable
    case _: OperationToken => SemanticTokenTypes.Function
    case _: SortToken | _: SortDefinitionToken => SemanticTokenTypes.Type
    case _: SpecificationNameToken => SemanticTokenTypes.Namespace
    case _: ProcedureToken => SemanticTokenTypes.Method
  }
}
