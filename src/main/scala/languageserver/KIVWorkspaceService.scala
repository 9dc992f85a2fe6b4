package languageserver

import java.io.File
import java.net.URI
import java.nio.file.Paths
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
      val receivedString : String = Paths.get(URI.create(fileEvent.getUri)).toFile.getPath
      val watchedFile = new File(receivedString)

      // A missing file is only logged. Processing continues, so a deleted devgraph still reaches
      // the reload check.
      if (!watchedFile.exists()) KIVLanguageServer.logWarningMessage(
        "Info: Received change notification about nonexistant '" + receivedString + "'.")

      // If changed devgraph and not stateless -> reload
      if (!KIVLanguageServer.STATELESS && watchedFile.getName.equals("devgraph")) {
        // The devgraph's parent directory identifies the project.
        val projectDir = watchedFile.getParentFile
        // The decoded path; the URI below quotes what a URI can't hold, as the workspace's keys do.
        var projectDirString = projectDir.toURI.normalize().getPath

        // File.toURI adds a trailing slash only for an existing directory. This makes the key end
        // in '/' either way.
        if (projectDirString.last != '/') projectDirString = projectDirString + "/"
        val projectDirURI = new URI("file", projectDirString, null)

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
