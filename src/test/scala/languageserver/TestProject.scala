/*
 * Writes a small project into a directory: Base enriched by Ext, sequents for both units, a module
 * importing Ext and a default devgraph. It also offers helpers that send didOpen, didChange and
 * hover requests and find positions. The tests' line numbers refer to the lines of base and ext.
 */
package languageserver

import java.io.File
import java.nio.charset.StandardCharsets
import java.nio.file.Files

import kiv.fileio.Directory
import kiv.project.Devgraph
import org.eclipse.lsp4j._

/** A project written to a directory, and the server's requests on it. */
object TestProject {
  val base: String =
    """specification
      |  sorts elem, pair;
      |  constants e : elem;
      |  functions mk : elem × elem → pair;
      |            fst : pair → elem;
      |  predicates le : elem × elem;
      |  variables a, b : elem;
      |  axioms
      |    fst_mk : fst(mk(a, b)) = a;
      |    le_refl : le(a, a) ∨ le(z, z);
      |end specification
      |""".stripMargin

  val ext: String =
    """enrich Base with
      |  functions swap : pair → pair;
      |  axioms
      |    fst_swap : fst(swap(mk(a, b))) = b;
      |end enrich
      |""".stripMargin

  /**
   * Overwrites every file on each call, so calling it again on the same directory restores them.
   */
  def create(dir: File): File = {
    write(dir, "specs/Base/specification.utf8", base)
    write(dir, "specs/Ext/specification.utf8", ext)
    write(dir, "specs/Ext/sequents.utf8", "lemma ext_refl : le(e, e);\n")
    write(dir, "mods/ExtImpl/module.utf8", "import Ext\n")
    write(dir, "mods/ExtImpl/sequents.utf8", "lemma impl_ok : true;\n")
    // The devgraph file is what marks the directory as a project for the workspace.
    Devgraph.default_devgraph("test").setProjectpath(dir.getPath).save_devgraph_dir_til_ok(new Directory(dir.getPath))
    dir
  }

  def write(dir: File, path: String, text: String): File = {
    val file = new File(dir, path)
    file.getParentFile.mkdirs()
    Files.write(file.toPath, text.getBytes(StandardCharsets.UTF_8))
    file
  }

  /**
   * toURI percent-encodes a space as %20 but leaves + as it is.
   */
  def uri(file: File): String = file.toURI.toString

  /** The position of the nth occurrence of needle as a word of its own in the line. */
  def pos(text: String, line: Int, needle: String, nth: Int = 0): Position = {
    // The lookarounds reject a word character on either side, so "a" matches neither inside
    // "fst_mk" nor inside "a1".
    val word = ("(?<![\\w])" + java.util.regex.Pattern.quote(needle) + "(?![\\w])").r
    // Throws NoSuchElementException when the line holds fewer than nth + 1 matches.
    new Position(line, word.findAllMatchIn(text.split("\n")(line)).drop(nth).next().start)
  }

  def open(file: File, text: String): Unit =
    KIVLanguageServer.didOpen(new DidOpenTextDocumentParams(new TextDocumentItem(uri(file), "kiv", 1, text)))

  def change(file: File, text: String): Unit = KIVLanguageServer.didChange(new DidChangeTextDocumentParams(
    new VersionedTextDocumentIdentifier(uri(file), 2), java.util.List.of(new TextDocumentContentChangeEvent(text))))

  def at(file: File, p: Position) = new TextDocumentPositionParams(new TextDocumentIdentifier(uri(file)), p)

  /**
   * The hover must answer with MarkupContent on the right of the Either; its value is the
   * markdown.
   */
  def hover(file: File, p: Position): String = KIVLanguageServer.hover(at(file, p)).get.getContents.getRight.getValue
}
