/*
 * Builds LSP ranges from KIV locations, plus an empty range at the document start.
 */
package languageserver.util

import kiv.parser.Location
import org.eclipse.lsp4j.{Position, Range}

object Utilities {

  def createZeroRange(): Range = {
    new Range(new Position(0, 0), new Position(0, 0))
  }

  def locationToRange(kivLocation: Location): Range = {
    val start = new Position(kivLocation.line, kivLocation.column)
    // The range stays on one line, so column 4 with length 3 ends at column 7.
    val end = new Position(kivLocation.line, kivLocation.column + kivLocation.length)
    new Range(start, end)
  }

}
