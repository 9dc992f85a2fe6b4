/*
 * Reads the command-line flags into a ServerArguments holder, falls back to the KIV home from
 * GlobalOptions, sets global flags on KIVLanguageServer and KIVSymbolProvider, then runs an LSP4J
 * server over standard input and output until the connection ends.
 */
package languageserver

import java.io._
import java.util.concurrent.ExecutionException

import kiv.util.GlobalOptions
import languageserver.providers.KIVSymbolProvider
import org.eclipse.lsp4j.jsonrpc.Launcher
import org.eclipse.lsp4j.services.LanguageClient

object Main {
  class ServerArguments {
    var kivHome: Option[String] = None
    var stateless = false
    var invalidateOnError = false
    var debugSymbolProvider = false
  }

  @throws[InterruptedException]
  @throws[ExecutionException]
  def main(args: Array[String]): Unit = {
    val serverArgs = new ServerArguments
    parseArgs(args, serverArgs)
    // A home given on the command line wins; GlobalOptions is asked only when none was given.
    if (serverArgs.kivHome.isEmpty) {
      serverArgs.kivHome = Option(GlobalOptions.get_kiv_home())
    }

    startServer(System.in, System.out, serverArgs)
  }

  private def parseArgs(args: Array[String], serverArgs: Main.ServerArguments): Unit = args.foreach(s => s match {
      case "-oInvalidateOnError" => serverArgs.invalidateOnError = true
      case "-oStateless" => serverArgs.stateless = true
      case "-oDebugSymbolProvider" => serverArgs.debugSymbolProvider = true
      // Any argument that is not a known flag becomes the KIV home, but only the first one; later
      // ones are dropped silently.
      case other => if (serverArgs.kivHome.isEmpty) serverArgs.kivHome = Some(other)
    })

  @throws[InterruptedException]
  @throws[ExecutionException]
  def startServer(in: InputStream, out: OutputStream, serverArgs: Main.ServerArguments): Unit = {
    val server = KIVLanguageServer
    if (serverArgs.kivHome.isDefined) server.setKivHome(serverArgs.kivHome.get)
    // These global flags are set before the launcher starts, so every request already sees them.
    KIVLanguageServer.STATELESS = serverArgs.stateless
    KIVLanguageServer.INVALIDATE_ON_ERROR = serverArgs.invalidateOnError
    KIVSymbolProvider.debug = serverArgs.debugSymbolProvider

    val launcher = Launcher.createLauncher(server, classOf[LanguageClient], in, out)
    val startListening = launcher.startListening()
    server.connect(launcher.getRemoteProxy())
    // Blocks the main thread until the listening future completes.
    startListening.get()
  }
}
