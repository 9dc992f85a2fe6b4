// Stand-in for the prover library (package kiv.util), which cannot be had here.
// It holds only the members that this language server calls.
package kiv.util

import scala.collection.mutable
import scala.reflect.ClassTag

object GlobalOptions {
  /** The environment variable read for the home when none was set. */
  val HOME_VARIABLE = "PROVER_HOME"

  var kiv_projects_directory: String = _
  private var kiv_home: Option[String] = None

  def set_kiv_projects_directory(dir: String): Unit = kiv_projects_directory = dir

  def set_kiv_home(dir: String): Unit = kiv_home = Some(dir)

  /** The home that was set, else the environment variable's value; null when neither is there. */
  def get_kiv_home(): String = kiv_home.getOrElse(System.getenv(HOME_VARIABLE))
}

object ScalaExtensions {
  implicit class ListExtensions[A](val list: List[A]) extends AnyVal {
    def filterType[B: ClassTag]: List[B] = list.collect { case b: B => b }
  }
}

object StringFct {
  def trim_final_digits(s: String): String = s.reverse.dropWhile(_.isDigit).reverse
}

class DefaultEdge(val source: String, val target: String)

/** A directed graph whose edges may repeat. */
class MultiGraph[N, E <: DefaultEdge] {
  private val nodes = mutable.LinkedHashSet[N]()
  private val edges = mutable.ListBuffer[E]()

  def add(node: N): Unit = nodes += node
  def add(edge: E): Unit = edges += edge
  def foreachNode(f: N => Unit): Unit = nodes.foreach(f)
  def foreachEdge(f: E => Unit): Unit = edges.foreach(f)
}

object MultiGraph {
  /** One node per development unit, one edge from each unit to every unit it uses. */
  def fromDevgraph(dvg: kiv.project.Devgraph): MultiGraph[String, DefaultEdge] = {
    val graph = new MultiGraph[String, DefaultEdge]
    dvg.devunits.foreach { unit =>
      graph.add(unit.unitname.name)
      unit.unit_get_used_units.foreach(used => graph.add(new DefaultEdge(unit.unitname.name, used)))
    }
    graph
  }
}
