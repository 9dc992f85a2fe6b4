// Stand-in for the prover library (package kiv.prog), which cannot be had here.
// The parser of the stand-in reads no procedures, so nothing builds one yet.
package kiv.prog

import kiv.signature.Sigentry

case class Proc(procsym: Symbol) extends Sigentry
