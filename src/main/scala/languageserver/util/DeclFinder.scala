/*
 * Maps a symbol, procedure, operation or type constructor in a specification file to the LSP
 * location of its declaration. Variables are looked up in the specification's variable list, while
 * the other kinds go through findDefinitionLocation. When a specification is found but no position
 * is known, the result still points at the file, using a zero range.
 */
package languageserver.util

import java.io.File

import languageserver.documents.{KIVDocument, KIVSpecification}
import languageserver.project.KIVWorkspace
import languageserver.KIVLanguageServer
import kiv.util.StringFct
import org.eclipse.lsp4j.{Location, Position, Range}

trait DeclFinder extends LocationFinder {

  def findDeclaration(specFile: File, obj: AnyRef): Option[Location] = {
    val document = KIVWorkspace.getDocument(specFile)
    document match {
      case Some(kivSpec: KIVSpecification) =>
        obj match {
          case sym: Symbol =>
            findVariableDeclaration(kivSpec, sym)
          case _: kiv.prog.Proc | _: kiv.expr.Op | _: kiv.expr.TyCo =>
            val optDefinitionLoc = findDefinitionLocation(kivSpec, obj)
            makeDeclarationLocation(kivSpec, optDefinitionLoc)
          case _ =>
            KIVLanguageServer.logInfoMessage("Searching for declaration of object of type " + obj.getClass + " not implemented.")
            None
        }

      case _ =>
        KIVLanguageServer.logInfoMessage("File " + specFile + " does not exist.")
        None
    }
  }

  def findVariableDeclaration(kivDoc: KIVDocument, sym: Symbol): Option[Location] = kivDoc match {
    case kivSpec: KIVSpecification => findVariableDeclaration(kivSpec, sym)
    case _ => None
  }

  def findVariableDeclaration(kivSpec: KIVSpecification, sym: Symbol): Option[Location] = {
    val trimmedSym = trimSymbol(sym)
    // find takes the first variable that matches either the exact or the digit-trimmed name, so
    // list order decides the result, not how exact the match is; for H1, a variable named H
    // matches.
    kivSpec.getVarDefList.find(v => v.xovsym == sym || v.xovsym == trimmedSym) match {
      case Some(variable) =>
        makeDeclarationLocation(kivSpec, variable.location)
      case None =>
        None
    }
  }

  /**
    * Trims digits from the end of a symbol name.
    * H1 -> H
    */
  private def trimSymbol(sym: Symbol): Symbol = {
    val trimmedName = StringFct.trim_final_digits(sym.name)
    Symbol(trimmedName)
  }

  /**
   * Always returns Some. A known position becomes an empty range that starts and ends there, with
   * its line and column passed on unchanged.
   */
  private def makeDeclarationLocation(kivSpec: KIVSpecification, optLoc: Option[kiv.parser.Location]): Option[Location] = {
    val uriString = kivSpec.uri.toString
    optLoc match {
      case Some(kiv.parser.Location(line, column, _, _)) =>
        val pos = new Position(line, column)
        Some(new Location(uriString, new Range(pos, pos)))
      case _ =>
        Some(new Location(uriString, Utilities.createZeroRange()))
    }
  }

}
