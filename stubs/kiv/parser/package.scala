// Stand-in for the prover library (package kiv.parser), which cannot be had here.
package kiv

package object parser {
  /** The start of a text, for what has no location of its own. */
  val ZeroLocation: parser.Location = parser.Location(0, 0, 0, 0)
}
