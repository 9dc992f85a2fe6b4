// Stand-in for the prover library (package kiv.signature), which cannot be had here.
package kiv

package object signature {
  /** The signature in force; the stand-in keeps no more than the signature itself. */
  type Currentsig = Signature
}
