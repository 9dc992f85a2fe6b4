// Stand-in for the prover library (package kiv.fileio), which cannot be had here.
// It holds only the members that this language server calls.
package kiv.fileio

import java.io._

class Directory(val path: String)

object GlobalFileDirNames {
  val config_file_name = "config"
  val devgraph_file_name = "devgraph"
}

object file {
  /** Reads back an object that save_obj wrote, resolving its classes through the loader if one is given. */
  def load_obj(loader: Option[ClassLoader], path: String): Any = {
    val in = new ObjectInputStream(new FileInputStream(path)) {
      override def resolveClass(desc: ObjectStreamClass): Class[_] = loader match {
        case Some(l) => Class.forName(desc.getName, false, l)
        case None => super.resolveClass(desc)
      }
    }
    try in.readObject() finally in.close()
  }

  def save_obj(obj: Serializable, path: String): Unit = {
    val out = new ObjectOutputStream(new FileOutputStream(path))
    try out.writeObject(obj) finally out.close()
  }
}
