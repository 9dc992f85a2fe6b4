/*
 * Tests completion, hover, definition, highlight and semantic tokens on the test project, where
 * Base is enriched by Ext. Expected positions are found with TestProject.pos by line and word in
 * the test texts, so they follow those texts' layout. Each test writes the project anew into its
 * own temporary directory.
 */
package languageserver

import java.io.File

import languageserver.TestProject._
import languageserver.semantictokens.SemanticTokensLegend.TOKEN_TYPES
import org.eclipse.lsp4j._
import org.junit.jupiter.api.Assertions.{assertEquals, assertTrue}
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

import scala.jdk.CollectionConverters._

class FeaturesTest {
  @TempDir var dir: File = _

  /**
   * Writes the whole project first, then names one unit's specification file.
   */
  private def spec(unit: String) = new File(create(dir), s"specs/$unit/specification.utf8")

  /**
   * Opens the file with the single line as its whole text and asks for completion at the line's
   * end. It returns each item's new text and replacement range.
   */
  private def complete(file: File, line: String): List[(String, Range)] = {
    open(file, line)
    val params = new CompletionParams(new TextDocumentIdentifier(uri(file)), new Position(0, line.length))
    // Completion answers with the list form on the right of the Either.
    KIVLanguageServer.completion(params).get.getRight.getItems.asScala.toList
      .map(item => (item.getTextEdit.getLeft.getNewText, item.getTextEdit.getLeft.getRange))
  }

  @Test def completionReplacesTheSequenceBeforeTheCursor(): Unit = {
    val sequents = new File(create(dir), "specs/Ext/sequents.utf8")
    // In "lemma l : a ->" the arrow spans columns 12 to 14, so only those two characters are
    // replaced.
    assertEquals(List(("→", new Range(new Position(0, 12), new Position(0, 14)))), complete(sequents, "lemma l : a ->"))
    // The backslash is at 10, so "\fo" from 10 to 13 becomes ∀.
    assertEquals(List(("∀", new Range(new Position(0, 10), new Position(0, 13)))), complete(sequents, "lemma l : \\fo"))
    // "\zzz" is a backslash word that prefixes no entry, so nothing is offered.
    assertEquals(Nil, complete(sequents, "lemma l : \\zzz"))
  }

  @Test def hoverNamesTheTokenUnderTheCursor(): Unit = {
    val base = spec("Base")
    assertEquals("operation `mk : elem × elem → pair`", hover(base, pos(TestProject.base, 8, "mk")))
    assertEquals("variable `b : elem`", hover(base, pos(TestProject.base, 8, "b")))
    assertEquals("undeclared variable `z`", hover(base, pos(TestProject.base, 9, "z")))
    assertEquals("sort `elem`", hover(base, pos(TestProject.base, 6, "elem")))
    assertEquals("", hover(base, new Position(7, 0)))
    // In a sequents file an upper case or numbered variable counts as the declared one.
    val sequents = new File(dir, "specs/Ext/sequents.utf8")
    val lemma = "lemma l : le(A, a1) ∧ le(b, B1);"
    open(sequents, lemma)
    assertEquals("variable `A : elem`", hover(sequents, pos(lemma, 0, "A")))
    assertEquals("variable `a1 : elem`", hover(sequents, pos(lemma, 0, "a1")))
  }

  private def definition(file: File, p: Position): List[(String, Position)] =
    KIVLanguageServer.definition(at(file, p)).get.getLeft.asScala.toList.map(l => (l.getUri, l.getRange.getStart))

  @Test def definitionOfVariableOperationAndSort(): Unit = {
    val ext = spec("Ext")
    val base = new File(dir, "specs/Base/specification.utf8")
    // The expected uri is "file:" followed by the raw path.
    val baseUri = "file:" + base.toURI.getRawPath
    assertEquals(List((baseUri, pos(TestProject.base, 6, "b"))), definition(base, pos(TestProject.base, 8, "b")))
    // fst used in Ext leads to Base, the spec that defines it.
    assertEquals(List((baseUri, pos(TestProject.base, 8, "fst_mk"))), definition(ext, pos(TestProject.ext, 3, "fst")))
    assertEquals(List((baseUri, pos(TestProject.base, 1, "pair"))), definition(ext, pos(TestProject.ext, 1, "pair")))
    assertEquals(Nil, definition(ext, new Position(2, 0)))
  }

  @Test def highlightFindsEveryOccurrenceOfTheSymbol(): Unit = {
    val base = spec("Base")
    val highlights = KIVLanguageServer.documentHighlight(at(base, pos(TestProject.base, 9, "a"))).get.asScala
      .map(_.getRange.getStart).toSet
    val expected = Set(pos(TestProject.base, 6, "a"), pos(TestProject.base, 8, "a"), pos(TestProject.base, 8, "a", 1),
      pos(TestProject.base, 9, "a"), pos(TestProject.base, 9, "a", 1))
    assertEquals(expected, highlights)
  }

  @Test def semanticTokensDecodeToKindsAndPositions(): Unit = {
    val data = KIVLanguageServer.semanticTokensFull(new SemanticTokensParams(new TextDocumentIdentifier(
      uri(spec("Base"))))).get.getData.asScala.map(_.toInt).toList
    // Undoes the delta encoding: the line delta adds to the line, and the start delta adds to the
    // start only when the line is unchanged.
    val decoded = data.grouped(5).foldLeft((List[(Int, Int, Int, String, Int)](), 0, 0)) {
      case ((tokens, line, start), List(dl, ds, length, tokenType, modifiers)) =>
        val (l, s) = (line + dl, if (dl == 0) start + ds else ds)
        (tokens :+ ((l, s, length, TOKEN_TYPES(tokenType), modifiers)), l, s)
    }._1
    def at(p: Position, length: Int, kind: String, modifiers: Int = 0) = (p.getLine, p.getCharacter, length, kind, modifiers)
    val b = TestProject.base
    // Checks a sample of tokens, not a complete list. Among them are z as a variable with the
    // undeclared bit 1 and ∨ as a keyword.
    List(at(pos(b, 0, "specification"), 13, "keyword"), at(pos(b, 1, "elem"), 4, "type"),
      at(pos(b, 2, "constants"), 9, "keyword"), at(pos(b, 3, "functions"), 9, "keyword"),
      at(pos(b, 8, "fst_mk"), 6, "property"), at(pos(b, 8, "mk"), 2, "function"), at(pos(b, 8, "a"), 1, "variable"),
      at(pos(b, 9, "z"), 1, "variable", 1), at(pos(b, 9, "∨"), 1, "keyword"))
      .foreach(token => assertTrue(decoded.contains(token), token.toString))
    // The decoded tokens must already be in position order.
    assertEquals(decoded.sortBy(t => (t._1, t._2)), decoded)
  }
}
