package languageserver

import java.io.File
import java.net.URI
import java.nio.file.Paths
import java.util
import java.util.concurrent.CompletableFuture

import languageserver.documents._
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.{services, _}
import java.util.concurrent.CompletableFuture.supplyAsync

import languageserver.project.KIVWorkspace
import languageserver.providers._
import languageserver.util.{FileIO, OpenTheoremParams}

import scala.jdk.CollectionConverters._

/**
  * Handles text document notifications and requests.
  */
class KIVTextDocumentService() extends services.TextDocumentService {

  private def getFile(uri: String): File = if (uri.startsWith("file:")) Paths.get(URI.create(uri)).toFile else new File(uri)

  /**
   * The document open notification is sent from the client to the server to signal newly opened text documents.
   * The document's truth is now managed by the client and the server must not try to read the document's truth
   * using the document's uri.
   */
  override def didOpen(params: DidOpenTextDocumentParams): Unit = {
    val textDocumentItem = params.getTextDocument
    // The client's text becomes the workspace content, so the file on disk is not read here.
    val file: File = getFile(textDocumentItem.getUri)

    KIVWorkspace.updateDocument(file, textDocumentItem.getText)
  }

  /**
   * The document close notification is sent from the client to the server when the document got closed in the client.
   * The document's truth now exists where the document's uri points to (e.g. if the document's uri is a file uri
   * the truth now exists on disk).
   */
  override def didClose(params: DidCloseTextDocumentParams): Unit = {
    val file: File = getFile(params.getTextDocument.getUri)

    KIVWorkspace.closeDocument(file)
  }

  /**
   * The document change notification is sent from the client to the server to signal changes to a text document.
   */
  override def didChange(params: DidChangeTextDocumentParams): Unit = {
    val file: File = getFile(params.getTextDocument.getUri)
    KIVLanguageServer.logInfoMessage("Processing change: '" + file.getPath + "' ")
    val changes = params.getContentChanges.asScala.toList

    // Changes are applied in order, and each text replaces the whole document, so the last change
    // wins. A change without text falls back to the disk content. If the file cannot be read, the
    // document stays unchanged.
    changes.foreach( change => {
      if (change.getText != null)
        KIVWorkspace.updateDocument(file, change.getText)  //FULL SYNC
      else {
        val newContent = FileIO.loadFileContent(file)
        if (newContent.isDefined) KIVWorkspace.updateDocument(file, newContent.get)
      }
    })
  
    KIVLanguageServer.logInfoMessage("Processed change: '" + file.getPath + "' ")
  }

  /**
   * The document save notification is sent from the client to the server when the document got saved in the client.
   */
  override def didSave(params: DidSaveTextDocumentParams): Unit = {
    val file: File = getFile(params.getTextDocument.getUri)

    // The saved text is used when the client includes it. Otherwise the file is reread, and an
    // unreadable file leaves the document unchanged.
    if (params.getText != null)
      KIVWorkspace.updateDocument(file, params.getText) //INCLUDE TEXT
    else {
      val newContent = FileIO.loadFileContent(file)
      if (newContent.isDefined) KIVWorkspace.updateDocument(file, newContent.get)
    }
  }

  /**
   * The Completion request is sent from the client to the server to compute completion items at a given cursor
   * position.
   */
  override def completion(params: CompletionParams):
    // Runs on the common pool, so the result may be computed after later edits are applied.
    CompletableFuture[Either[util.List[CompletionItem], CompletionList]] = supplyAsync(()  => {
    val position = params.getPosition
    val file: File = getFile(params.getTextDocument.getUri)
    val allCompletionItems = new CompletionList()

    //Get KIV document from workspace
    val document = KIVWorkspace.getDocument(file)
    // An unknown document still answers with an empty CompletionList rather than failing the
    // request.
    if (document.isDefined) {
      // get Symbol items
      val kivDoc: KIVDocument = document.get
      val kivSymbolItems = KIVSymbolProvider.getKIVSymbolCompletionItems(position, kivDoc)
      allCompletionItems.setItems(kivSymbolItems)
      // Marking the list incomplete tells the client to ask again as the user keeps typing,
      // instead of filtering this list locally.
      allCompletionItems.setIsIncomplete(true)
    } else {
      KIVLanguageServer.logWarningMessage("WARNING: Could not find KIV document '" + file.toString +
        "' for completion request.")
    }

    Either.forRight(allCompletionItems)
  })

  /**
   * The hover request is sent from the client to the server to request hover information at a given text
   * document position.
   */
  def hover (params: TextDocumentPositionParams): CompletableFuture[Hover] = supplyAsync(()  => {
    val position = params.getPosition
    val file: File = getFile(params.getTextDocument.getUri)

    //Get KIV document from workspace
    val document = KIVWorkspace.getDocument(file)

    // Always assigned on both branches, so Hover never receives the initial null.
    var hoverContent: MarkupContent = null
    if (document.isDefined) {
      val kivDoc: KIVDocument = document.get
      hoverContent = kivDoc.getHoverContent(position)
    } else {
      KIVLanguageServer.logWarningMessage("WARNING: Could not find KIV document '" + file.toString +
        "' for hover request.")
      // An unknown document gets the provider's placeholder content, so the client still receives
      // a Hover.
      hoverContent = HoverProvider.noHoverContent
    }

    new Hover(hoverContent)
  })
  
  /**
   * The goto definition request is sent from the client to the server to resolve the definition location of a symbol
   * at a given text document position.
   */  
  def definition(params: TextDocumentPositionParams):
      CompletableFuture[Either[util.List[_ <: Location], util.List[_ <: LocationLink]]] = supplyAsync(() => {
    val position = params.getPosition
    val file: File = getFile(params.getTextDocument.getUri)

    //Get KIV document from workspace
    val document = KIVWorkspace.getDocument(file)

    if (document.isDefined) {
      val kivDoc: KIVDocument = document.get
      try {
        // The returned uris carry no scheme, and the list is modified in place before it is
        // returned.
        val locs = kivDoc.getDefinitionLocations(position)
        //prefix every location uri with the file scheme
        locs.forEach(loc => loc.setUri("file:" + loc.getUri))
        Either.forLeft(locs)
      } catch {
        // Any failure, including Errors, becomes an empty result so the future completes normally.
        // The exception is only logged.
        case e: Throwable =>
          KIVLanguageServer.logErrorMessage("error in getDefinitionlocation for KIV document '"
            + file.getPath + "'.")
          KIVLanguageServer.logErrorMessage(e.toString)
          Either.forLeft(new util.ArrayList[Location]())
      }
    } else {
      KIVLanguageServer.logWarningMessage("WARNING: Could not find KIV document '" + file.getPath
        + "' for definition request.")
      Either.forLeft(new util.ArrayList[Location]())
    }
  })
  
  /**
   * The document highlight request is sent from the client to the server to resolve a document highlights for a
   * given text document position.
   * For programming languages this usually highlights all references to the symbol scoped to this file.
   */
  def documentHighlight(params: TextDocumentPositionParams): CompletableFuture[util.List[_ <: DocumentHighlight]] =
    supplyAsync(() => {
      val position = params.getPosition
      val file: File = getFile(params.getTextDocument.getUri)

      //Get KIV document from workspace
      val document = KIVWorkspace.getDocument(file)

      if (document.isDefined) {
        val kivDoc: KIVDocument = document.get
        // Only references within this document are returned. An unknown document gives an empty
        // list.
        kivDoc.findOccurrences(position)
      } else {
        KIVLanguageServer.logWarningMessage("WARNING: Could not find KIV document '" + file.getPath
          + "' for highlighting request.")
        new util.ArrayList[DocumentHighlight]()
      }
    })
  

  /**
   * The signature help request is sent from the client to the server to
   * request signature information at a given cursor position.
   */
  override def signatureHelp(params: SignatureHelpParams): CompletableFuture[SignatureHelp] = null

  /**
   * The references request is sent from the client to the server to resolve project-wide references for the symbol
   * denoted by the given text document position.
   */
  override def references(params: ReferenceParams): CompletableFuture[util.List[_ <: Location]] = null


  /**
   * The document symbol request is sent from the client to the server to list all symbols found in a given text
   * document.
   */
  override def documentSymbol(params: DocumentSymbolParams): CompletableFuture[util.List[Either[SymbolInformation, DocumentSymbol]]] = null

  /**
   * The code action request is sent from the client to the server to compute commands for a given text document
   * and range.
   * The request is triggered when the user moves the cursor into a problem marker in the editor or presses the
   * lightbulb associated with a marker.
   */
  override def codeAction(params: CodeActionParams): CompletableFuture[util.List[Either[Command, CodeAction]]] = null

  /**
   * The code lens request is sent from the client to the server to compute code lenses for a given text document.
   */
  override def codeLens(params: CodeLensParams): CompletableFuture[util.List[_ <: CodeLens]] = null

  /**
   * The code lens resolve request is sent from the client to the server to resolve the command for a given code lens
   * item.
   */
  override def resolveCodeLens(unresolved: CodeLens): CompletableFuture[CodeLens] = null

  /**
   * The document formatting request is sent from the server to the client to format a whole document.
   */
  override def formatting(params: DocumentFormattingParams): CompletableFuture[util.List[_ <: TextEdit]] = null

  /**
   * The document range formatting request is sent from the client to the server to format a given range in a document.
   */
  override def rangeFormatting(params: DocumentRangeFormattingParams): CompletableFuture[util.List[_ <: TextEdit]] = null

  /**
   * The document on type formatting request is sent from the client to the server to format parts of the document
   * during typing.
   */
  override def onTypeFormatting(params: DocumentOnTypeFormattingParams): CompletableFuture[util.List[_ <: TextEdit]]
  = null

  /**
   * The rename request is sent from the client to the server to perform a workspace-wide rename of a symbol.
   */
  override def rename(params: RenameParams): CompletableFuture[WorkspaceEdit] = null

  /**
   * The request is sent from the client to the server to resolve additional information for a given completion item.
   */
  override def resolveCompletionItem(unresolved: CompletionItem):
  CompletableFuture[CompletionItem] = null
  
  /**
   * The semantic Tokens request is sent from the client to the server to 
   * return the coloring for semantic high lighting.
   */
  override def semanticTokensFull(params: SemanticTokensParams):
  // Tokens are computed from the file path by the provider. The open document in the workspace is
  // not consulted here.
  CompletableFuture[SemanticTokens] = supplyAsync(() => {
    val file: File = getFile(params.getTextDocument.getUri)
    SemanticTokensProvider.semanticTokensFull(file)
  })

  /**
   * Custom request to obtain the path of the file that contains the given theorem
   * of the given sequents file.
   */
  def openTheorem (params: OpenTheoremParams):
  CompletableFuture[String] = supplyAsync(() => {
    // seqPath is a plain path; getFile takes it as it is.
    val document = KIVWorkspace.getDocument(getFile(params.seqPath))

    document match {
      case Some(seq: KIVSequents) => {
        //in case this sequent is the current theorem:
        if (seq.preTheorems.pretheoremlist.map(preTheorem => preTheorem.theoremname.str).contains(params.theoremName)) {
          // A theorem declared in this sequents file resolves to the file itself.
          params.seqPath //return the path to the current file
        } else {
          //find the theorem in other units:
          val kivUnit = seq.getKIVUnit
          kivUnit match {
            case Some(document: KIVSpecification) => {
              // For a specification, specPath is already the target and is returned unchanged.
              params.specPath
            }

            // The unit's directory is moved from mods to specs and named after the imported spec.
            // For example, "/p/mods/m/x" with spec "s" gives "/p/specs/s/x". Only the last two
            // directories of the path change.
            case Some(kivMod: KIVModule) => {
              //get name of instantiated Spec:
              val instSpecName: Option[String] =
                // Without a premod the spec is unknown, and the answer is "".
                kivMod.getThePreMod.map(preMod => preMod.importspecname)
              //get directory of specs: <project>/mods/<unit> becomes <project>/specs
              val modFile = new File(params.specPath)
              val changedDirPath = new File(modFile.getParentFile.getParentFile.getParentFile, "specs")
              //obtain the path by replacing the Mod with the Spec in the path
              instSpecName.map(name => new File(new File(changedDirPath, name), modFile.getName).getPath).getOrElse("")
            }

            // The empty string is the only not-found result the client receives.
            case _ => {
              KIVLanguageServer.logErrorMessage("Error: KIVSpecification/ KIVModule of KIVSequents '"
                + seq.unitName + "' not found")
              ""
            }
          }
        }
      }

      // Reached for a missing document and also for a document that is not KIVSequents.
      case _ => {
        KIVLanguageServer.logErrorMessage("Error: KIVSequents '" + params.seqPath + "' not found")
        ""
      }

    }
  })
  
  }
