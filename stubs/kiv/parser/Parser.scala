// Stand-in for the prover library (package kiv.parser), which cannot be had here.
// A small parser of its own for a subset of the specification language:
//   specification | enrich A, B with
//     sorts s, t;
//     constants c : s;
//     functions f : s × t → s;        (ASCII: s * t -> s)
//     predicates p : s × t;
//     variables x, y : s;
//     axioms name : formula;
//   end specification | end enrich
// a sequents file of `lemma name : formula;`, and a module file that starts with `import Spec`.
// Formulas: ∀/all and ∃/ex `x, y . formula`, ↔/<->, →/->, ∨/or, ∧/and, ¬/not, = and ≠/!=,
// true, false, parentheses and terms f(t, ...). A name that the signature holds as an operation is
// that operation, any other name a variable. Errors throw an IllegalArgumentException.
package kiv.parser

import kiv.expr._
import kiv.signature.Signature
import kiv.util.StringFct

import scala.collection.mutable.ListBuffer

object Parser {
  private case class Tok(text: String, loc: Location) {
    def isName: Boolean = isNameChar(text.head) && !keywords(text)
  }

  private def isNameChar(c: Char): Boolean = c.isLetterOrDigit || c == '_'

  private val keywords = Set("specification", "enrich", "with", "end", "sorts", "constants", "functions",
    "predicates", "variables", "axioms", "lemma", "import", "all", "ex", "not", "and", "or", "true", "false")
  private val symbols = List("<->", "->", "!=", "∀", "∃", "¬", "∧", "∨", "→", "↔", "≠", "×", "(", ")", ",", ";",
    ":", ".", "*", "=")
  private val unicode = Map("all" -> "∀", "ex" -> "∃", "not" -> "¬", "and" -> "∧", "or" -> "∨", "->" -> "→",
    "<->" -> "↔", "!=" -> "≠")

  private def fail(loc: Location, message: String): Nothing =
    throw new IllegalArgumentException(s"line ${loc.line + 1}, column ${loc.column + 1}: $message")

  private def tokenize(text: String): Vector[Tok] = {
    val toks = Vector.newBuilder[Tok]
    var (i, line, column) = (0, 0, 0)
    while (i < text.length) {
      val c = text(i)
      if (c == '\n') { line += 1; column = 0; i += 1 }
      else if (c.isWhitespace) { column += 1; i += 1 }
      else {
        val loc = Location(line, column, 0, i)
        val length =
          if (isNameChar(c)) text.indexWhere(!isNameChar(_), i) match { case -1 => text.length - i case j => j - i }
          else symbols.find(text.startsWith(_, i)).getOrElse(fail(loc, s"unexpected character '$c'")).length
        toks += Tok(text.substring(i, i + length), loc.copy(length = length))
        i += length
        column += length
      }
    }
    toks.result()
  }

  private class Reader(text: String) {
    private val toks = tokenize(text)
    private var pos = 0
    val keys = ListBuffer[StringAndLocation]()

    def atEnd: Boolean = pos >= toks.length
    def is(texts: String*): Boolean = !atEnd && texts.contains(toks(pos).text)
    def isName: Boolean = !atEnd && toks(pos).isName
    private def here: Location = if (atEnd) toks.lastOption.fold(ZeroLocation)(_.loc) else toks(pos).loc
    def next(): Tok = { if (atEnd) fail(here, "unexpected end of text"); pos += 1; toks(pos - 1) }
    def expect(texts: String*): Tok = if (is(texts: _*)) next() else fail(here, s"expected ${texts.mkString(" or ")}")
    def name(): Tok = if (isName) next() else fail(here, "expected a name")
    /** A keyword or connective, which is also recorded as a keyword token. */
    def keyword(texts: String*): Tok = { val t = expect(texts: _*); keys += StringAndLocation(t.text, t.loc); t }
    def optKeyword(texts: String*): Option[Tok] = if (is(texts: _*)) Some(keyword(texts: _*)) else None
    def list[A](item: => A): List[A] = { val first = item; if (is(",")) { next(); first :: list(item) } else List(first) }
  }

  private class Formulas(r: Reader, sig: Signature) {
    private val ops = (sig.oplist ++ sig.poplist).map(op => op.opsym.name -> op).toMap
    private val levels = List(Seq("↔", "<->"), Seq("→", "->"), Seq("∨", "or"), Seq("∧", "and"))

    private def junctor(t: Tok, args: List[PreExpr]) = PreJunctor(unicode.getOrElse(t.text, t.text), args)

    def formula(bound: Set[String], level: Int = 0): PreExpr =
      if (level == levels.length) unary(bound)
      else {
        val lhs = formula(bound, level + 1)
        r.optKeyword(levels(level): _*).fold(lhs)(t => junctor(t, List(lhs, formula(bound, level))))
      }

    private def unary(bound: Set[String]): PreExpr =
      r.optKeyword("∀", "∃", "all", "ex").map { q =>
        val names = r.list(r.name())
        r.expect(".")
        PreQuant(unicode.getOrElse(q.text, q.text), names.map(xov), formula(bound ++ names.map(_.text)))
      }.orElse(r.optKeyword("¬", "not").map(t => junctor(t, List(unary(bound)))))
        .orElse(r.optKeyword("true", "false").map(t => junctor(t, Nil)))
        .getOrElse(
          if (r.is("(")) { r.next(); val f = formula(bound); r.expect(")"); f }
          else {
            val lhs = term(bound)
            r.optKeyword("=", "≠", "!=").fold(lhs)(t => junctor(t, List(lhs, term(bound))))
          })

    private def term(bound: Set[String]): PreExpr = {
      val n = r.name()
      if (r.is("(")) {
        r.next()
        val args = r.list(term(bound))
        r.expect(")")
        PreAp(PreOp(ops.getOrElse(n.text, fail(n.loc, s"unknown operation ${n.text}")), Some(n.loc)), args)
      } else if (!bound(n.text) && ops.contains(n.text)) PreOp(ops(n.text), Some(n.loc))
      else xov(n)
    }

    private def xov(n: Tok): PreXov = {
      val prefix = StringFct.trim_final_digits(n.text)
      val typ = sig.xovlist.find(x => x.xovsym.name == n.text || x.xovsym.name == prefix).map(_.typ)
      PreXov(Symbol(n.text), typ.getOrElse(TyOv(Symbol(n.text))), Some(n.loc))
    }
  }

  private def toExpr(e: PreExpr): Expr = e match {
    case PreXov(sym, typ, _) => Xov(sym, typ)
    case PreOp(op, _) => op
    case PreAp(fct, args) => Ap(fct.op, args.map(toExpr))
    case PreJunctor(sym, args) => Junctor(Symbol(sym), args.map(toExpr))
    case PreQuant(sym, vars, body) => Quant(Symbol(sym), vars.map(v => Xov(v.xovsym, v.typ)), toExpr(body))
  }

  /** `name : formula ;` with the keywords read so far, as a theorem whose succedent is the formula. */
  private def theorem(r: Reader, sig: Signature): PreSeqTheorem = {
    val name = r.name()
    r.expect(":")
    val fma = new Formulas(r, sig).formula(Set())
    r.expect(";")
    val keys = r.keys.toList
    r.keys.clear()
    PreSeqTheorem(StringAndLocation(name.text, name.loc), Sequent(Nil, List(toExpr(fma))), List(fma), keys)
  }

  /** Parses a specification; lookup gives the signature of a specification that it enriches. */
  def parse_spec(text: String, lookup: String => Option[Signature]): PreBasicSpec = {
    val r = new Reader(text)
    val specKeys = ListBuffer[StringAndLocation]()
    def keyword(texts: String*): Tok = { val t = r.keyword(texts: _*); specKeys ++= r.keys; r.keys.clear(); t }
    // Only a specification or enrich head is accepted here, so any other kind of specification
    // text throws an IllegalArgumentException in this stub; the library's parser also reads the
    // further kinds that kiv.spec models, such as actualized, renamed and instantiated
    // specifications.
    val head = keyword("specification", "enrich")
    val refs = if (head.text == "enrich") r.list(r.name()) else Nil
    if (refs.nonEmpty) keyword("with")
    val enriched = refs.map(ref => lookup(ref.text).getOrElse(fail(ref.loc, s"unknown specification ${ref.text}")))
    var own = Signature.empty_signature
    def sig = enriched.foldLeft(own)(_ ++ _)
    val (typeDefs, types, opDefs, varDefs, axioms) =
      (ListBuffer[PreSigTyCo](), ListBuffer[PreType](), ListBuffer[PreSigOp](), ListBuffer[PreXov](), ListBuffer[PreTheorem]())

    def sort(): (Type, PreTyCo) = {
      val n = r.name()
      val tyco = TyCo(Symbol(n.text))
      if (n.text != "bool" && !sig.sortlist.contains(tyco)) fail(n.loc, s"unknown sort ${n.text}")
      (tyco.toType, PreTyCo(SymbolAndLocation(tyco.sortsym, n.loc)))
    }

    while (!r.is("end")) {
      val section = keyword("sorts", "constants", "functions", "predicates", "variables", "axioms").text
      while (r.isName) section match {
        case "axioms" => axioms += theorem(r, sig)
        case "sorts" =>
          val names = r.list(r.name())
          r.expect(";")
          typeDefs ++= names.map(n => PreSigTyCo(SymbolAndLocation(Symbol(n.text), n.loc)))
          own = own.copy(sortlist = own.sortlist ++ names.map(n => TyCo(Symbol(n.text))))
        case _ =>
          val names = r.list(r.name())
          r.expect(":")
          def sorts(): List[(Type, PreTyCo)] = { val s = sort(); if (r.is("×", "*")) { r.next(); s :: sorts() } else List(s) }
          val args = if (section == "functions" || section == "predicates") sorts() else List(sort())
          val sorted = if (section == "functions") { r.expect("→", "->"); args :+ sort() } else args
          r.expect(";")
          types += PreType(sorted.map(_._2))
          val typ = section match {
            case "functions" => Funtype(sorted.init.map(_._1), sorted.last._1)
            case "predicates" => Funtype(sorted.map(_._1), Type.bool)
            case _ => sorted.head._1
          }
          val locs = names.map(n => SymbolAndLocation(Symbol(n.text), n.loc))
          if (section == "variables") {
            varDefs ++= locs.map(n => PreXov(n.sym, typ, Some(n.loc)))
            own = own.copy(xovlist = own.xovlist ++ locs.map(n => Xov(n.sym, typ)))
          } else {
            opDefs ++= locs.map(n => PreSigOp(n, typ))
            val ops = locs.map(n => Op(n.sym, typ))
            own = if (section == "predicates") own.copy(poplist = own.poplist ++ ops) else own.copy(oplist = own.oplist ++ ops)
          }
      }
    }
    keyword("end")
    keyword(head.text)
    if (!r.atEnd) fail(r.next().loc, "text after the end of the specification")
    val declaredOps = opDefs.toList.map(d => PreOp(Op(d.symloc.sym, d.typ), Some(d.symloc.loc)))
    PreBasicSpec(specKeys.toList, refs.map(ref => PreSpecRef(StringAndLocation(ref.text, ref.loc))), typeDefs.toList,
      types.toList, opDefs.toList, varDefs.toList, declaredOps ++ varDefs, axioms.toList, own)
  }

  /** Parses a sequents file: its lemmas over the given signature. */
  def parse_theorems(text: String, sig: Signature): PreTheorems = {
    val r = new Reader(text)
    val theorems = ListBuffer[PreTheorem]()
    while (!r.atEnd) {
      r.keyword("lemma")
      theorems += theorem(r, sig)
    }
    PreTheorems(theorems.toList)
  }

  /** Parses a module file up to the name of the specification that it imports. */
  def parse_module(text: String): PreMod = {
    val r = new Reader(text)
    r.expect("import")
    // Only the import keyword and the name after it are read, and the rest of the module text is
    // never looked at, so nothing after the name is checked or reported in this stub; the library
    // parses the whole module.
    PreMod(r.name().text)
  }
}
