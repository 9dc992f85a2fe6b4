/*
 * Tests how the workspace keeps document text across open, change and close. It also checks that a
 * devgraph change reloads a project's signature, and that a parse error keeps or drops content by
 * option. Each test writes a fresh project into a temporary directory and drives the server
 * through TestProject's helpers.
 */
package languageserver

import java.io.File
import java.lang.management.ManagementFactory

import com.sun.management.UnixOperatingSystemMXBean

import languageserver.TestProject._
import org.eclipse.lsp4j.{DidChangeWatchedFilesParams, FileChangeType, FileEvent}
import org.junit.jupiter.api.Assertions.{assertEquals, assertTrue}
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class DocumentsTest {
  @TempDir var dir: File = _

  @Test def openChangeAndCloseKeepTheWorkspaceText(): Unit = {
    val spec = new File(create(dir), "specs/Base/specification.utf8")
    val renamed = base.replace("fst", "first")
    open(spec, renamed)
    // Hover follows the opened text, not the file on disk, which still says fst.
    assertEquals("operation `first : pair → elem`", hover(spec, pos(renamed, 8, "first")))
    change(spec, base)
    assertEquals("operation `fst : pair → elem`", hover(spec, pos(base, 8, "fst")))
    change(spec, renamed)
    KIVLanguageServer.didClose(new org.eclipse.lsp4j.DidCloseTextDocumentParams(
      new org.eclipse.lsp4j.TextDocumentIdentifier(uri(spec))))
    // Once closed, the document comes from disk again, so the on-disk fst is back.
    assertEquals("operation `fst : pair → elem`", hover(spec, pos(base, 8, "fst")))
    // A closed document is read from disk for each request, and the file is let go again.
    val os = ManagementFactory.getOperatingSystemMXBean.asInstanceOf[UnixOperatingSystemMXBean]
    val openFiles = os.getOpenFileDescriptorCount
    (1 to 100).foreach(_ => hover(spec, pos(base, 8, "fst")))
    // After 100 reads, fewer than 50 new descriptors shows the reads do not pile up open files.
    assertTrue(os.getOpenFileDescriptorCount - openFiles < 50)
  }

  private def reloadAfterDeclaringQ(): String = {
    // A space and a plus sign in the project's path are kept apart in its uris.
    val project = create(new File(dir, "a b+c"))
    val sequents = write(project, "specs/Base/sequents.utf8", "lemma l : le(q, q);\n")
    open(sequents, "lemma l : le(q, q);\n")
    // q is not yet declared in Base, so it hovers as undeclared.
    assertEquals("undeclared variable `q`", hover(sequents, pos("lemma l : le(q, q);", 0, "q")))
    write(project, "specs/Base/specification.utf8", base.replace("a, b : elem", "a, b, q : elem"))
    // Reporting the devgraph as changed is what triggers the reload; the specification on disk now
    // declares q.
    KIVLanguageServer.didChangeWatchedFiles(new DidChangeWatchedFilesParams(
      java.util.List.of(new FileEvent(uri(new File(project, "devgraph")), FileChangeType.Changed))))
    hover(sequents, pos("lemma l : le(q, q);", 0, "q"))
  }

  @Test def changedDevgraphReloadsTheProject(): Unit =
    assertEquals("variable `q : elem`", reloadAfterDeclaringQ())

  @Test def statelessServerDoesNotReload(): Unit = {
    // STATELESS is global, so finally resets it to keep the other tests unaffected.
    KIVLanguageServer.STATELESS = true
    try assertEquals("undeclared variable `q`", reloadAfterDeclaringQ())
    finally KIVLanguageServer.STATELESS = false
  }

  @Test def parseErrorKeepsOrDropsTheContentByOption(): Unit = {
    val spec = new File(create(dir), "specs/Base/specification.utf8")
    val fst = pos(base, 8, "fst")
    open(spec, base)
    // The broken text keeps the last good content, so fst still hovers with its type.
    change(spec, "specification sorts")
    assertEquals("operation `fst : pair → elem`", hover(spec, fst))
    KIVLanguageServer.INVALIDATE_ON_ERROR = true
    try change(spec, "specification sorts")
    finally KIVLanguageServer.INVALIDATE_ON_ERROR = false
    // With the option on, the content is dropped and hover gives empty markdown.
    assertEquals("", hover(spec, fst))
  }
}
