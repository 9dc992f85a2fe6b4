package languageserver.documents

import java.io.File
import java.net.URI

import kiv.expr.TyCo
import kiv.spec.Spec
import languageserver.KIVLanguageServer
import languageserver.old.{KIVDocumentType, KIVProjectCopy}
import languageserver.parser._
import languageserver.providers.HoverProvider
import languageserver.util.DeclFinder
import org.eclipse.lsp4j.{DocumentHighlight, DocumentHighlightKind, Location, MarkupContent, Position, Range => LspRange}

import scala.jdk.CollectionConverters._

/**
  * A unit file of a project: its text and, once it parsed, its content.
  */
abstract class KIVDocument(val file: File, val project: KIVProjectCopy) extends KIVDocumentType with DeclFinder {
  val uri: URI = URI.create(file.toURI.getRawPath)
  /** The name of the unit's directory. */
  val unitName: String = file.getParentFile.getName
  var text: String = ""

  /**
    * A text that does not parse keeps the last good content, unless INVALIDATE_ON_ERROR drops it.
    */
  def update(newText: String): Unit = {
    text = newText
    try parse(newText, this) catch {
      case e: Exception =>
        KIVLanguageServer.logErrorMessage("Error parsing '" + file.getPath + "': " + e.getMessage)
        if (KIVLanguageServer.INVALIDATE_ON_ERROR) invalidate()
    }
  }

  protected def invalidate(): Unit = content = null

  def getSpec: Option[Spec] = project.getSpec(this)

  /** The token whose range holds the position, with that range. */
  def tokenAt(pos: Position): Option[(Range, KIVToken)] =
    Option(content).flatMap(_.tokenMap.get(pos.getLine)).flatMap(_.find(_._1.contains(pos.getCharacter)))

  def getHoverContent(pos: Position): MarkupContent = HoverProvider.getHoverContent(this, pos)

  /**
    * Variables lead to their declaration in this specification; operations, sorts and procedures
    * to every spec that defines them along the chain of renamings. Uris carry no scheme.
    */
  def getDefinitionLocations(pos: Position): java.util.List[Location] = (tokenAt(pos).map(_._2) match {
    case Some(v: VariableToken) => findVariableDeclaration(this, v.preXov.xovsym).toList
    case Some(OperationToken(preop)) => definingLocations(project.getAllDefiningSpecs(unitName, preop.op))
    case Some(SortToken(pretyco)) => definingLocations(project.getAllDefiningSpecs(unitName, TyCo(pretyco.pretycosymloc.sym)))
    case Some(SortDefinitionToken(tycodef)) => definingLocations(project.getAllDefiningSpecs(unitName, TyCo(tycodef.symloc.sym)))
    case Some(token: ProcedureToken) => definingLocations(project.getAllDefiningSpecs(unitName, token.preproc.proc))
    case _ => Nil
  }).asJava

  private def definingLocations(chain: Option[List[(AnyRef, Spec)]]): List[Location] =
    chain.toList.flatten.flatMap { case (sym, spec) =>
      findDeclaration(new File(project.projectDir, "specs/" + spec.specname + "/specification.utf8"), sym)
    }

  /** Every range of this document whose token names the same symbol as the one at the position. */
  def findOccurrences(pos: Position): java.util.List[DocumentHighlight] = (for {
    (_, target) <- tokenAt(pos).toList
    (line, tokens) <- content.tokenMap.toList
    (range, token) <- tokens if symbolOf(token) == symbolOf(target)
  } yield new DocumentHighlight(new LspRange(new Position(line, range.start), new Position(line, range.end)),
    DocumentHighlightKind.Text)).asJava

  private def symbolOf(token: KIVToken): Any = token match {
    case v: VariableToken => v.preXov.xovsym
    case OperationToken(preop) => preop.op
    case SortToken(pretyco) => TyCo(pretyco.pretycosymloc.sym)
    case SortDefinitionToken(tycodef) => TyCo(tycodef.symloc.sym)
    case SpecificationNameToken(strloc) => strloc.str
    case p: ProcedureToken => p.preproc.proc
  }
}
