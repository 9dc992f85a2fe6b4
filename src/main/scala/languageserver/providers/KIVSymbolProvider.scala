/*
 * Reads the cursor's line from the document's current text and takes the text before the cursor.
 * It returns completion items whose edit replaces the typed sequence with its symbol. A backslash
 * word offers every backslash entry it is a prefix of. Otherwise, every ASCII entry that the text
 * ends with is offered.
 */
package languageserver.providers

import languageserver.KIVLanguageServer
import languageserver.documents.KIVDocument
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.{CompletionItem, CompletionItemKind, Position, Range, TextEdit}

import scala.jdk.CollectionConverters._

/**
  * Completes the ASCII or backslash sequence that ends at the cursor to the language's Unicode
  * symbol.
  */
object KIVSymbolProvider {
  /**
   * When true, each request logs the text before the cursor and its matches.
   */
  var debug = false

  private val backslashSymbols = List("\\forall" -> "∀", "\\exists" -> "∃", "\\lambda" -> "λ", "\\and" -> "∧",
    "\\or" -> "∨", "\\not" -> "¬", "\\times" -> "×", "\\in" -> "∈", "\\neq" -> "≠", "\\le" -> "≤", "\\ge" -> "≥",
    "\\emptyset" -> "∅", "\\union" -> "∪", "\\intersection" -> "∩", "\\subseteq" -> "⊆")
  /**
   * Entries can overlap: "a <->" ends with both "<->" and "->", so it yields two items.
   */
  private val asciiSymbols = List("<->" -> "↔", "->" -> "→", "<=" -> "≤", ">=" -> "≥", "!=" -> "≠", "|-" -> "⊢",
    "=>" -> "⇒", "[]" -> "□", "<>" -> "◇", "^" -> "↑")

  def getKIVSymbolCompletionItems(position: Position, doc: KIVDocument): java.util.List[CompletionItem] = {
    // The -1 limit keeps trailing empty lines, so a cursor on a final empty line finds "". A line
    // index past the end also gives "".
    val line = doc.text.split("\n", -1).lift(position.getLine).getOrElse("")
    val before = line.take(position.getCharacter)
    // A backslash word is matched by prefix (\fo gives ∀); an ASCII sequence must be complete.
    val backslash = before.lastIndexOf('\\')
    // The word runs from the last backslash to the cursor, so "lemma l : \fo" gives "\fo".
    val typedWord = if (backslash >= 0) before.substring(backslash) else ""
    val matches =
      // At least one character must follow the backslash, and all of them must be letters. "\fo"
      // matches only "\forall", "\i" matches "\in" and "\intersection", and "\zzz" matches
      // nothing.
      if (typedWord.length > 1 && typedWord.tail.forall(_.isLetter)) backslashSymbols.filter(_._1.startsWith(typedWord))
          .map { case (key, symbol) => (typedWord, key, symbol) }
      else asciiSymbols.filter { case (key, _) => before.endsWith(key) }.map { case (key, symbol) => (key, key, symbol) }
    if (debug) KIVLanguageServer.logInfoMessage("Symbol completion of '" + before + "': " + matches.mkString(", "))
    matches.map { case (typed, key, symbol) =>
      val item = new CompletionItem(symbol)
      item.setKind(CompletionItemKind.Operator)
      item.setDetail(key)
      item.setFilterText(typed)
      // The edit starts where the typed sequence starts. For "lemma l : a ->" with the cursor at
      // 14, "->" gives the range 12 to 14.
      val range = new Range(new Position(position.getLine, before.length - typed.length),
        new Position(position.getLine, before.length))
      item.setTextEdit(Either.forLeft(new TextEdit(range, symbol)))
      item
    }.asJava
  }
}
