/*
 * Finds the token at the position through the document's token map and turns it into one line of
 * markdown. A position with no token gives empty markdown.
 */
package languageserver.providers

import languageserver.documents.KIVDocument
import languageserver.parser._
import org.eclipse.lsp4j.{MarkupContent, MarkupKind, Position}

/**
  * Markdown that names the kind and symbol of the token under the cursor, with the sort or type
  * that the spec gives it.
  */
object HoverProvider {
  def noHoverContent: MarkupContent = new MarkupContent(MarkupKind.MARKDOWN, "")

  def getHoverContent(doc: KIVDocument, pos: Position): MarkupContent = doc.tokenAt(pos) match {
    case Some((_, token)) => new MarkupContent(MarkupKind.MARKDOWN, describe(doc, token))
    case None => noHoverContent
  }

  private def describe(doc: KIVDocument, token: KIVToken): String = token match {
    case DeclaredVariableToken(prexov) =>
      // A declared spec variable matches on the same prefix symbol, or on a name equal to the
      // hovered prefix name in lower case. This lets upper case variables find their declaration,
      // as the tests expect. With no match, the type is left out.
      val declared = doc.content.specvars.find(xov =>
        xov.prefixsym == prexov.prefixsym || xov.prefixsym.name == prexov.prefixsym.name.toLowerCase)
      "variable `" + prexov.xovsym.name + declared.fold("")(" : " + _.typ) + "`"
    case UndeclaredVariableToken(prexov) => "undeclared variable `" + prexov.xovsym.name + "`"
    // The type comes from its string form, for example "mk : elem × elem → pair".
    case OperationToken(preop) => "operation `" + preop.op.opsym.name + " : " + preop.op.typ + "`"
    case SortToken(pretyco) => "sort `" + pretyco.pretycosymloc.sym.name + "`"
    case SortDefinitionToken(tycodef) => "sort definition `" + tycodef.symloc.sym.name + "`"
    case SpecificationNameToken(strloc) => "specification `" + strloc.str + "`"
    case token: ProcedureToken => "procedure `" + token.preproc.proc.procsym.name + "`"
  }
}
