// Stand-in for the prover library (package kiv.gui), which cannot be had here.
package kiv.gui

import java.nio.charset.StandardCharsets
import java.nio.file.{Files, Paths}

object file {
  /** Writes the text to the path, replacing what was there. */
  def overwrite_til_ok(text: String, path: String): Unit =
    Files.write(Paths.get(path), text.getBytes(StandardCharsets.UTF_8))
}
