package languageserver

import java.io.File
import java.net.{URI, URLDecoder}
import java.util
import java.util.concurrent.CompletableFuture

import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.{DidChangeConfigurationParams, DidChangeWatchedFilesParams, SymbolInformation, WorkspaceSymbolParams, services}
import languageserver.project.KIVWorkspace

import scala.jdk.CollectionConverters._

/**
  * Handles workspace notifications.
  */
class KIVWorkspaceService() extends services.WorkspaceService {
  /**
   * The watched files notification is sent from the client to the server when the client detects changes to files
   * watched by the language client.
   */
  override def didChangeWatchedFiles(params: DidChangeWatchedFilesParams): Unit = {
    val changes = params.getChanges.asScala
    changes.foreach(fileEvent => {
      val receivedString : String = fileEvent.getUri.stripPrefix("file:").replace("%20", " ")
      val watchedFile = new File(receivedString)

      // A missing file is only logged. Processing continues, so a deleted devgraph still reaches
      // the reload check.
      if (!watchedFile.exists()) KIVLanguageServer.logWarningMessage(
        "Info: Received change notification about nonexistant '" + receivedString + "'.")

      // If changed devgraph and not stateless -> reload
      if (!KIVLanguageServer.STATELESS && watchedFile.getName.equals("devgraph")) {
        // The devgraph's parent directory identifies the project.
        val projectDir = watchedFile.getParentFile
        // URLDecoder also turns '+' into a space.
        var projectDirString = "file:" + URLDecoder.decode(projectDir.toURI.normalize().getPath, "UTF-8")

        // File.toURI adds a trailing slash only for an existing directory. This makes the key end
        // in '/' either way.
        if (projectDirString.last != '/') projectDirString = projectDirString + "/"
        val projectDirURI = URI.create(projectDirString)

        // Only projects already tracked are reloaded. Changes to other devgraphs are ignored.
        if (KIVWorkspace.isActiveProject(projectDirURI)) {
          KIVLanguageServer.logInfoMessage(
            "Received notification about changed devgraph '" + watchedFile.getPath + "'. Trying to reload ...")
          val watchedKivProject = KIVWorkspace.getProject(projectDirURI)
          watchedKivProject.loadDevgraph(false)
        } else KIVLanguageServer.logWarningMessage(
          "Ignoring notification about changed devgraph '"+watchedFile.getPath + "' of untracked project.")
      }

    })

  }

  /**
   * The configuration change notification is sent from the client to the server
   * when the client's configuration has changed. The notification contains
   * the changed configuration as defined by the language client.
   */
  override def didChangeConfiguration(params: DidChangeConfigurationParams): Unit = ()

  /**
   * The workspace symbol request is sent from the client to the server to list project-wide symbols
   * matching the query string.
   */
  override def symbol(params: WorkspaceSymbolParams):
    CompletableFuture[Either[util.List[_ <: SymbolInformation], util.List[_ <: org.eclipse.lsp4j.WorkspaceSymbol]]]
  = null
}
