// Stand-in for the prover library (package kiv.project), which cannot be had here.
// It holds only the members that this language server calls. The stored devgraph keeps the
// project's name and directory; its specifications are parsed from the project's
// specs/<unit>/specification.utf8 files when they are first asked for.
package kiv.project

import java.io.File
import java.nio.charset.StandardCharsets
import java.nio.file.Files

import kiv.fileio.{Directory, GlobalFileDirNames, file}
import kiv.parser.Parser
import kiv.spec.{BasicSpec3, EnrichedSpec4, Spec}

import scala.collection.mutable
import scala.util.Try

/** A development unit and the names of the units it uses. */
case class Devunit(unitname: Symbol, unit_get_used_units: List[String])

case class Devspec(specname: String, libname: String)

class Devgraph(val projectname: String, val projectpath: String) extends Serializable {

  def setProjectpath(path: String): Devgraph = new Devgraph(projectname, path)

  def save_devgraph_dir_til_ok(dir: Directory): Unit =
    file.save_obj(this, new File(dir.path, GlobalFileDirNames.devgraph_file_name).getPath)

  /** Every unit under specs/ with its spec and used units, or None when it does not parse. */
  @transient private lazy val units: List[(String, Option[(Spec, List[String])])] = {
    val specsDir = new File(projectpath, "specs")
    val names = Option(specsDir.list()).fold(List[String]())(_.toList.sorted)
      .filter(name => new File(specsDir, name + "/specification.utf8").isFile)
    val done = mutable.Map[String, Option[(Spec, List[String])]]()
    def load(name: String): Option[(Spec, List[String])] = done.get(name) match {
      case Some(result) => result
      case None if !names.contains(name) => None
      case None =>
        done(name) = None // a unit that enriches itself finds no signature
        val result = Try {
          val text = new String(Files.readAllBytes(new File(specsDir, name + "/specification.utf8").toPath),
            StandardCharsets.UTF_8)
          val prespec = Parser.parse_spec(text, load(_).map(_._1.specsignature))
          val used = prespec.specifications.map(_.strloc.str)
          val spec = if (used.isEmpty) BasicSpec3(name, prespec.signature)
                     else EnrichedSpec4(name, used.flatMap(load(_).map(_._1)), prespec.signature)
          (spec, used)
        }.toOption
        done(name) = result
        result
    }
    names.map(name => (name, load(name)))
  }

  def getokdevspecs: List[(String, Spec)] = units.collect { case (name, Some((spec, _))) => (name, spec) }

  def devunits: List[Devunit] = units.map { case (name, result) => Devunit(Symbol(name), result.fold(List[String]())(_._2)) }

  def devspeclist: List[Devspec] = getokdevspecs.map { case (name, _) => Devspec(name, "") }
}

object Devgraph {
  def default_devgraph(projectname: String): Devgraph = new Devgraph(projectname, "")
}
