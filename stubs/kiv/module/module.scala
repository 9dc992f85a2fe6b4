// Stand-in for the prover library (package kiv.module), which cannot be had here.
package kiv.module

import kiv.expr.Expr

/** An expression given as the image of a mapped symbol. */
case class Isexpr(expr: Expr)
