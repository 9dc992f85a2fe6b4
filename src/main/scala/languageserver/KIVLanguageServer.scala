/*
 * Serves as the JSON-RPC entry object for the KIV language server, passing each annotated LSP
 * request or notification to one shared KIVTextDocumentService or KIVWorkspaceService. initialize
 * advertises what the server supports, and connect stores the client that the log helpers write
 * to. shutdown and exit share FORCED_EXIT_CODE: shutdown sets it to 0, and exit schedules a
 * process exit fifteen seconds later using whatever value it holds then.
 */
package languageserver

import languageserver.semantictokens.SemanticTokensLegend.KIV_SEMANTIC_TOKENS_LEGEND
import languageserver.util.OpenTheoremParams
import org.eclipse.lsp4j._
import org.eclipse.lsp4j.jsonrpc.messages.{Either => JEither}
import org.eclipse.lsp4j.jsonrpc.services.{JsonNotification, JsonRequest}
import org.eclipse.lsp4j.services.LanguageClient

import java.util
import java.util.concurrent.{CompletableFuture, Executors, TimeUnit}
import scala.jdk.CollectionConverters._
import kiv.util.GlobalOptions

/**
  * LSP protocol service implementation.
  *
  * This class wraps all the KIVTextDocumentService and KIVWorkspaceService
  * methods that must being accessible through RPC.
  */
object KIVLanguageServer {
  var STATELESS          = false
  var INVALIDATE_ON_ERROR= false
  /**
   * Created once with the object; every text document request and notification below runs against
   * this one instance and whatever state it holds.
   */
  private val kivTextService     = new KIVTextDocumentService()
  private val kivWorkspaceService= new KIVWorkspaceService()

  /**
   * Starts at 1, so an exit that arrives without a prior shutdown ends the process with status 1.
   */
  private var FORCED_EXIT_CODE = 1
  /**
   * Stays null until connect runs; logMessage checks for null, so messages logged before then are
   * dropped.
   */
  var languageClient: LanguageClient = _

  /**
   * Passed to CompletionOptions in initialize, so typing any of these characters makes the client
   * ask for completion.
   */
  private val triggerChars = List(
    "\\", "-", "<", ">", "!", "=", "|", "^", "[", "]"
  )

  private def logMessage(message: String, messageType: MessageType): Unit = {
    if (languageClient != null)
      languageClient.logMessage(new MessageParams(messageType, message))
  }

  /**
   * Calls toString on the argument, so a null message throws before anything reaches the client.
   */
  def logInfoMessage(message: Object): Unit = {
    logMessage(message.toString(), MessageType.Info)
  }

  def logWarningMessage(message: Object): Unit =
    logMessage(message.toString(), MessageType.Warning)

  def logErrorMessage(message: Object): Unit =
    logMessage(message.toString(), MessageType.Error)

  def connect(languageClient: LanguageClient): Unit = {
    KIVLanguageServer.languageClient = languageClient
    logInfoMessage("KIV Language Server connected.")
  }

  /**
   * Derives the projects directory by appending a separator and "projects", so "/opt/kiv" becomes
   * "/opt/kiv/projects" on a system using "/".
   */
  def setKivHome(dir : String): Unit = {
    GlobalOptions.set_kiv_projects_directory  (dir + java.io.File.separator + "projects")
    languageserver.project.KIVWorkspace.setKivHome(dir)
  }

  /**
   * Answers with a future that is already completed; the first CompletionOptions argument turns
   * off completionItem/resolve.
   */
  @JsonRequest("initialize")
  def initialize(params: InitializeParams): CompletableFuture[InitializeResult] = {
    logInfoMessage("Initialize KIV Language Server ...")

    val kivServerCapabilities = new ServerCapabilities

    val completionOptions = new CompletionOptions(false,
      triggerChars.asJava)

    kivServerCapabilities.setCompletionProvider(completionOptions)

    kivServerCapabilities.setDefinitionProvider(true)
    kivServerCapabilities.setHoverProvider(true)
    kivServerCapabilities.setDocumentHighlightProvider(true)
    kivServerCapabilities.setReferencesProvider(false)
    kivServerCapabilities.setCodeActionProvider(false)
    kivServerCapabilities.setDocumentSymbolProvider(false)
    // Full sync means each didChange carries the whole document text rather than incremental
    // edits.
    kivServerCapabilities.setTextDocumentSync(TextDocumentSyncKind.Full)

    val semanticTokensOptions =
      // The true argument enables full-document semantic tokens, matching the semanticTokensFull
      // handler below.
      new SemanticTokensWithRegistrationOptions(KIV_SEMANTIC_TOKENS_LEGEND, true)
    kivServerCapabilities.setSemanticTokensProvider(semanticTokensOptions)

    val res = new InitializeResult(kivServerCapabilities)
    CompletableFuture.completedFuture(res)
  }

  @JsonNotification("initialized")
  def initialized(params: InitializedParams): Unit = {
    logInfoMessage("Initialized")
  }

  /**
   * This and the four document notifications that follow return nothing to the client and only
   * delegate to the text service.
   */
  @JsonNotification("textDocument/didOpen")
  def didOpen(params: DidOpenTextDocumentParams): Unit = {
    kivTextService.didOpen(params)
  }

  @JsonNotification("textDocument/didChange")
  def didChange(params: DidChangeTextDocumentParams): Unit = {
    kivTextService.didChange(params)
  }

  @JsonNotification("textDocument/didClose")
  def didClose(params: DidCloseTextDocumentParams): Unit = {
    kivTextService.didClose(params)
  }

  @JsonNotification("textDocument/willSave")
  def willSave(params: WillSaveTextDocumentParams): Unit = {
    kivTextService.willSave(params)
  }

  @JsonNotification("textDocument/didSave")
  def didSave(params: DidSaveTextDocumentParams): Unit = {
    kivTextService.didSave(params)
  }

  @JsonRequest("textDocument/completion")
  def completion(params: CompletionParams): CompletableFuture[JEither[util.List[CompletionItem], CompletionList]] = {
    kivTextService.completion(params)
  }

  @JsonRequest("textDocument/hover")
  def hover(params: TextDocumentPositionParams): CompletableFuture[Hover] = {
   kivTextService.hover(params)
  }

  @JsonRequest("textDocument/definition")
  def definition(params: TextDocumentPositionParams): CompletableFuture[JEither[util.List[_ <: Location], util.List[_ <: LocationLink]]] = {
    kivTextService.definition(params)
  }

  @JsonRequest("textDocument/documentHighlight")
  def documentHighlight(params: TextDocumentPositionParams): CompletableFuture[util.List[_ <: DocumentHighlight]] = {

    kivTextService.documentHighlight(params)
  }

  @JsonRequest("textDocument/semanticTokens/full")
  def semanticTokensFull(params: SemanticTokensParams): CompletableFuture[SemanticTokens] = {
    kivTextService.semanticTokensFull(params)
  }

  /**
   * A request name outside the LSP standard; a client must send "openTheorem" with
   * OpenTheoremParams to reach it.
   */
  @JsonRequest("openTheorem")
  def openTheorem(params: OpenTheoremParams): CompletableFuture[String] = {
   kivTextService.openTheorem(params)
  }

  /**
   * Both workspace notifications go to the single workspace service instead of the text service.
   */
  @JsonNotification("workspace/didChangeConfiguration")
  def didChangeConfiguration(params: DidChangeConfigurationParams): Unit = {
    kivWorkspaceService.didChangeConfiguration(params)
  }

  @JsonNotification("workspace/didChangeWatchedFiles")
  def didChangeWatchedFiles(params: DidChangeWatchedFilesParams): Unit = {
    kivWorkspaceService.didChangeWatchedFiles(params)
  }

  /**
   * Returns right after scheduling, so the process keeps running for fifteen seconds after this
   * notification.
   */
  @JsonNotification("exit")
  def exit(): Unit = {
    // stage 1: tell the client that the server is exiting
    languageClient.showMessage(
      new MessageParams(MessageType.Info, "Language Server exiting"))

    // stage 2: after 15 secs, force the exit
    Executors.newSingleThreadScheduledExecutor().schedule(
      new Runnable() {
        // The default scheduler thread is non-daemon, so the JVM stays up until this runs fifteen
        // seconds after exit. It then exits with FORCED_EXIT_CODE: 0 after shutdown, else 1.
        def run(): Unit = {
          logMessage(
            "Forcing exit after 15 sec.", MessageType.Error)
          System.exit(FORCED_EXIT_CODE);
        }
      }, 15, TimeUnit.SECONDS);
  }

  /**
   * Sets FORCED_EXIT_CODE to 0, so a later exit ends with status 0, and answers with a new empty
   * Object.
   */
  @JsonRequest("shutdown")
  def shutdown: CompletableFuture[AnyRef] = {
    logInfoMessage("Language Server shutting down")
    FORCED_EXIT_CODE = 0
    CompletableFuture.completedFuture(new Object)
  }
}
