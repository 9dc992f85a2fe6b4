/*
 * Command-line entry point that creates a new, empty project directory holding a default
 * development graph and a skeleton config file, and reports the outcome through its exit code.
 */
package languageserver.util

import java.io.File

import kiv.fileio.Directory
import kiv.gui.file
import kiv.project.Devgraph
import kiv.spec.InstallSkels

object CreateProjectRequest {

  def main(args: Array[String]): Unit = {
    // Exit codes are 1 for a wrong argument count, 2 when the directory can't be created, 3 when
    // it isn't empty, and 0 on success.
    if (args.length != 2) System.exit(1)
    val Array(projectName, projectDirectory) = args
    val projectDir = new File(projectDirectory, projectName)
    if (!projectDir.isDirectory) {
      val success = projectDir.mkdirs()
      if (!success) System.exit(2)
    }
    if (projectDir.list().nonEmpty) System.exit(3)
    val devgraph = Devgraph.default_devgraph(projectName).setProjectpath(projectDir.getPath)
    devgraph.save_devgraph_dir_til_ok(new Directory(projectDir.getPath))
    val configFile = new File(projectDir, kiv.fileio.GlobalFileDirNames.config_file_name)
    file.overwrite_til_ok(InstallSkels.config_project_skel, configFile.getPath)
    System.exit(0)
  }
}
