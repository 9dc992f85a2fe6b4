/*
 * Tests the openTheorem request, which returns the path of the file holding a named theorem for a
 * given sequents path. Parameters pass through Gson as they would from a JSON client. An unknown
 * unit or an importless module yields an empty string.
 */
package languageserver

import java.io.File

import com.google.gson.Gson
import languageserver.util.OpenTheoremParams
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class OpenTheoremTest {
  @TempDir var dir: File = _

  private def openTheorem(seqPath: String, theoremName: String): String = {
    val json = new Gson().toJson(java.util.Map.of("seqPath", seqPath, "theoremName", theoremName))
    // The JSON round trip builds OpenTheoremParams the way the server receives them.
    KIVLanguageServer.openTheorem(new Gson().fromJson(json, classOf[OpenTheoremParams])).get
  }

  @Test def theoremInTheSameFileOrTheUnitsSpecification(): Unit = {
    val sequents = new File(TestProject.create(dir), "specs/Ext/sequents.utf8").getPath
    // ext_refl is a lemma of this sequents file, while fst_swap is an axiom in Ext's
    // specification.
    assertEquals(sequents, openTheorem(sequents, "ext_refl"))
    assertEquals(new File(dir, "specs/Ext/specification.utf8").getPath, openTheorem(sequents, "fst_swap"))
  }

  @Test def theoremOfAModuleIsInItsImportedSpecification(): Unit = {
    val sequents = new File(TestProject.create(dir), "mods/ExtImpl/sequents.utf8").getPath
    // ExtImpl's module imports Ext, so fst_swap is looked up in Ext's specification.
    assertEquals(new File(dir, "specs/Ext/specification.utf8").getPath, openTheorem(sequents, "fst_swap"))
    // Only the unit's own directories change, not those of the project's path.
    val nested = TestProject.create(new File(dir, "mods/ExtImpl"))
    assertEquals(new File(nested, "specs/Ext/specification.utf8").getPath,
      openTheorem(new File(nested, "mods/ExtImpl/sequents.utf8").getPath, "fst_swap"))
    // A module that names no spec yet gives nothing.
    TestProject.write(dir, "mods/ExtImpl/module.utf8", "")
    assertEquals("", openTheorem(sequents, "fst_swap"))
  }

  @Test def unknownSequentsGiveNothing(): Unit =
    // No project is written in this test, so the path belongs to none.
    assertEquals("", openTheorem(new File(dir, "specs/None/sequents.utf8").getPath, "x"))
}
