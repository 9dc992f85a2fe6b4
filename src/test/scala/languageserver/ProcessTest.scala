/*
 * Runs CreateProjectRequest and the server's main class as child JVMs with this test's class path.
 * It talks to the server through stdin and stdout using Content-Length framed JSON-RPC messages.
 * The tests check project creation's exit codes and the server's initialize, shutdown and exit
 * sequence.
 */
package languageserver

import java.io.{File, InputStream}
import java.nio.charset.StandardCharsets.UTF_8
import java.util.concurrent.TimeUnit

import kiv.fileio.{GlobalFileDirNames, file}
import kiv.project.Devgraph
import org.junit.jupiter.api.Assertions.{assertEquals, assertTrue}
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The programs that end with System.exit, run as their own java processes. */
class ProcessTest {
  @TempDir var dir: File = _

  private def java(mainClass: String, args: String*): Process =
    // Reuses the running java executable and class path; the child's stderr goes to the test's
    // own.
    new ProcessBuilder((List(ProcessHandle.current.info.command.get, "-cp", System.getProperty("java.class.path"),
      mainClass) ++ args): _*).redirectError(ProcessBuilder.Redirect.INHERIT).start()

  @Test def createProjectRequestCreatesALoadableProject(): Unit = {
    val create = () => java("languageserver.util.CreateProjectRequest", "P", dir.getPath).waitFor()
    assertEquals(0, create())
    val project = new File(dir, "P")
    // The written devgraph must load back and list no specs.
    val devgraph = file.load_obj(None, new File(project, "devgraph").getPath).asInstanceOf[Devgraph]
    assertEquals(Nil, devgraph.getokdevspecs)
    assertTrue(new File(project, GlobalFileDirNames.config_file_name).isFile)
    // A second run on the now existing project must exit with 3.
    assertEquals(3, create())
  }

  private def send(server: Process, json: String): Unit = {
    val body = json.getBytes(UTF_8)
    // Header and body go out in one write. The length counts UTF-8 bytes, which differs from
    // characters for symbols such as →.
    server.getOutputStream.write(s"Content-Length: ${body.length}\r\n\r\n".getBytes(UTF_8) ++ body)
    server.getOutputStream.flush()
  }

  /** The next message the server sends whose text holds the marker. */
  private def receive(in: InputStream, marker: String): String = {
    // Reads one byte at a time. scanLeft keeps the growing header, so find stops at the first
    // blank line.
    val header = Iterator.continually(in.read()).takeWhile(_ >= 0).map(_.toChar)
      .scanLeft("")(_ + _).find(_.endsWith("\r\n\r\n")).get
    val length = "Content-Length: (\\d+)".r.findFirstMatchIn(header).get.group(1).toInt
    val body = new String(in.readNBytes(length), UTF_8)
    // Messages without the marker, such as notifications, are skipped by reading the next one.
    if (body.contains(marker)) body else receive(in, marker)
  }

  @Test def serverAnswersInitializeShutsDownAndExits(): Unit = {
    val server = java("languageserver.Main", "-oStateless")
    send(server, """{"jsonrpc":"2.0","id":1,"method":"initialize","params":{"capabilities":{}}}""")
    val initialized = receive(server.getInputStream, "\"id\":1")
    // The initialize result must announce completion, hover and definition, plus the semantic
    // token legend, whose types start with variable, function and type.
    List("\"completionProvider\"", "\"hoverProvider\":true", "\"definitionProvider\":true",
      "\"tokenTypes\":[\"variable\",\"function\",\"type\"", "\"tokenModifiers\":[\"undeclared\"]")
      .foreach(part => assertTrue(initialized.contains(part), initialized))
    send(server, """{"jsonrpc":"2.0","id":2,"method":"shutdown"}""")
    assertTrue(receive(server.getInputStream, "\"id\":2").contains("\"result\""))
    send(server, """{"jsonrpc":"2.0","method":"exit"}""")
    // After exit, the server sends a showMessage notification before the process ends.
    assertTrue(receive(server.getInputStream, "window/showMessage").contains("Language Server exiting"))
    assertTrue(server.waitFor(30, TimeUnit.SECONDS))
    // Exit after shutdown must end the process with status 0.
    assertEquals(0, server.exitValue)
  }
}
