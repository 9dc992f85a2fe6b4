/*
 * Holds a KIV project's development graph, loaded from the project directory's "devgraph" file,
 * and answers name lookups against it. Specs are looked up by name, first in _current and then in
 * _devgraph. The getAllDefiningSpecs overloads start from one spec and descend through
 * actualizations, renamings, instantiations and reductions to the spec that declares an operation,
 * procedure or sort. They return the chain of (symbol as named at that level, spec) pairs along
 * the way. getProcMap and signatureAfter build a document's procedure table and signature from the
 * spec named by its unit name, and loadDevgraph reloads the file and reparses documents.
 */
package languageserver.old

import java.io.File

import kiv.expr._
import kiv.fileio.file
import kiv.module.Isexpr
import kiv.prog._
import kiv.project.Devgraph
import kiv.signature.{Currentsig, Signature}
import kiv.spec._
import kiv.util.{DefaultEdge, MultiGraph}
import kiv.util.ScalaExtensions._
import languageserver.KIVLanguageServer
import languageserver.documents.KIVDocument
import languageserver.project.KIVWorkspace

/**
 * The constructor calls setDevgraph at once. If there is no devgraph file or it fails to load,
 * every map stays empty, so lookups return None and signatures are empty.
 */
class KIVProjectCopy(val projectDir: File) {
  /**
   * Stays None until a devgraph has loaded; getSpecLibrary returns None while it is.
   */
  private var _dvg: Option[Devgraph] = None
  private var _devgraph: Map[String, Spec] = Map()
  /**
   * Consulted before _devgraph. devgraph_= keeps an entry here only if the newly loaded devgraph
   * maps that name to an equal spec.
   */
  private var _current: Map[String, Spec] = Map()
  private var _specList: List[(String, Spec)] = Nil
  /**
   * Maps each dev unit's name to the units it uses, rebuilt on every devgraph assignment.
   */
  private var _subSpecs: Map[String, List[String]] = Map()

  setDevgraph()

  /**
   * Loads the first top-level entry named exactly "devgraph" and returns whether the load
   * succeeded or failed, so later matches are never tried. On failure the previous state is left
   * untouched and only a log line is written.
   */
  private def setDevgraph(): Unit = {
    for (f <- projectDir.listFiles()) {
      if (f.getName == "devgraph") {
        try {
          // A file holding some other object type throws ClassCastException here, which the catch
          // below logs like any other load error.
          val dvg = file.load_obj(None, f.getPath).asInstanceOf[Devgraph]
          devgraph_=(dvg)
          return
        } catch {
          case e: Exception =>
            KIVLanguageServer.logInfoMessage(s"while loading devgraph of project ${this.projectDir}: $e")
            return
        }
      }
    }
    KIVLanguageServer.logInfoMessage(s"no devgraph file found in project ${this.projectDir}")
  }

  /**
   * Reloads the devgraph and re-parses the project's open documents against the new signature.
   */
  def loadDevgraph(quiet: Boolean): Unit = {
    // The devgraph is replaced before reparsing, so documents are checked against the new
    // signature.
    setDevgraph()
    KIVWorkspace.reparseDocuments(this)
    if (!quiet) KIVLanguageServer.logInfoMessage(s"reloaded devgraph of project ${this.projectDir}")
  }

  /**
   * Replaces the loaded devgraph and rebuilds every derived map from it.
   */
  def devgraph_=(dvg : Devgraph): Unit = {
    _dvg = Some(dvg)

    val newDevgraph = dvg.getokdevspecs.toMap
    val devgraphMultigraph = MultiGraph.fromDevgraph(dvg)
    // reverse devgraph edges
    val reversedMultigraph = new MultiGraph[String, DefaultEdge]
    devgraphMultigraph.foreachNode(reversedMultigraph.add)
    devgraphMultigraph.foreachEdge(edge => reversedMultigraph.add(new DefaultEdge(edge.target, edge.source)))

    // Must run before _devgraph is overwritten, because it compares old and new entries. Example:
    // if "A" was in _current and maps to equal specs in the old and new devgraph, it is kept; if
    // it changed or disappeared, it is dropped.
    _current = _current.filter{case (name, _) => _devgraph.get(name) == newDevgraph.get(name)}

    _devgraph = newDevgraph
    // On duplicate names the right operand of ++ wins, so _current specs override devgraph specs
    // in this list.
    _specList = (_devgraph ++ _current).toList
    _subSpecs = dvg.devunits.map {du => (du.unitname.name, du.unit_get_used_units) }.toMap
  }

  /**
   * Returns None when the name is in neither map.
   */
  def getSpec(name: String): Option[Spec] = {
    _current.get(name) match {
      case Some(spec) => Some(spec)
      case None => _devgraph.get(name)
    }
  }

  def getSpecLibrary(specname: String): Option[String] = {
    if(_dvg.isEmpty) {
      return None
    }
    // Only the first devspec with this name is used; if none matches, the result is None.
    _dvg.get.devspeclist.find(_.specname == specname).map(_.libname)
  }

  /**
   * Returns None both for an unknown spec name and when no defining spec is found.
   */
  def getAllDefiningSpecs(specname: String, op: Op): Option[List[(Op, Spec)]] = {
    getSpec(specname).flatMap(getAllDefiningSpecs(_, op))
  }

  /**
   * The declaring spec comes first and each renaming level appends its own pair. Example: if A
   * renames f to g, querying g in A searches f in A's parameter spec P and yields [(f, P), (g,
   * A)]. Without renamings the list has one element.
   */
  def getAllDefiningSpecs(spec: Spec, op: Op): Option[List[(Op, Spec)]] = {
    def getFirstOpDefinitionInSubspecs(subspecs: List[Spec]): Option[List[(Op, Spec)]] = {
      // The iterator is lazy, so subspecs are searched in list order and the search stops at the
      // first one that yields a result.
      subspecs.toIterator.map(spec => getAllDefiningSpecs(spec, op)).collectFirst { case Some(res) => res }
    }

    spec match {
      case ActualizedSpec5(specname, parameterizedspec, actualspeclist, _, morphism, _, _, _, _, _, _, _, _, _, _) =>
        // Looks for a renaming whose target equals op; its source is the name to search for in the
        // parameter spec.
        val renamedOpOpt = morphism.symrenlist.collectFirst({ case Opren(origop, numop, _) if op == numop => origop })
        renamedOpOpt match {
          case Some(origop) =>
            KIVLanguageServer.logInfoMessage("DEBUG: Actualized - " + origop + " -> " + op + " in " + specname)
            getAllDefiningSpecs(parameterizedspec, origop).map(_ :+ ((op, spec)))
          case None =>
            KIVLanguageServer.logInfoMessage("DEBUG: Actualized, nothing found in " + specname + ".")
            // The op is not renamed here, so the parameter spec is searched before the actual
            // specs, with the unchanged op.
            getFirstOpDefinitionInSubspecs(parameterizedspec :: actualspeclist)
        }
      case RenamedSpec5(specname, renspec, _, morphism, _, _, _, _, _, _, _, _, _, _) =>
        val renamedOpOpt = morphism.symrenlist.collectFirst({ case Opren(origop, numop, _) if op == numop => origop })
        renamedOpOpt match {
          case Some(origop) =>
            KIVLanguageServer.logInfoMessage("DEBUG: Renaming in " + specname + ": " + origop + " -> " + op)
            getAllDefiningSpecs(renspec, origop).map(_ :+ ((op, spec)))
          case None =>
            KIVLanguageServer.logInfoMessage("DEBUG: Renamed, nothing found. Continue in " + renspec)
            getAllDefiningSpecs(renspec, op)
        }
      case InstantiatedSpec5(specname, _, parameterizedspec, actualspeclist, _, mapping, _, _, _, _, _, _, _, _, _, _, _, _, _, _, _, _, _) =>
        // When the instantiation maps a parameter op onto exactly this op, the definition lies in
        // the actual specs. Those are then searched with op itself, and no pair for this spec is
        // added.
        val mappedOptOp = (mapping.symmaplist ++ mapping.extsymmaplist).filterType[Opmap].find(_.mapexprorproclist == List(Isexpr(op.toInstOp))).map(_.op)
        mappedOptOp match {
          case Some(_) =>
            KIVLanguageServer.logInfoMessage("DEBUG: Instanciated: " + op + " mapped")
            getFirstOpDefinitionInSubspecs(actualspeclist)
          case None =>
            val renamedOpOpt = mapping.symrenlist.collectFirst { case Opren(origop, numop, _) if op == numop => origop }
            renamedOpOpt match {
              case Some(origop) =>
                KIVLanguageServer.logInfoMessage("DEBUG: Instanciated: " + origop + " -> " + op)
                getAllDefiningSpecs(parameterizedspec, origop).map(_ :+ ((op, spec)))
              case None =>
                KIVLanguageServer.logInfoMessage("DEBUG: Instanciated, not mapped, not renamed in " + specname)
                getFirstOpDefinitionInSubspecs(parameterizedspec :: actualspeclist)
            }
        }
      // Base case: the op counts as defined only if it is in this spec's own top signature, among
      // ops or pops. Otherwise the search continues in sub_specs, and the result is None when none
      // of them match.
      case spec =>
        val ownsig: Signature = spec.top_signature
        if ((ownsig.oplist ++ ownsig.poplist).contains(op)) Some(List((op, spec))) else {
          getFirstOpDefinitionInSubspecs(spec.sub_specs)
        }
    }
  }

  def getAllDefiningSpecs(specname: String, proc: Proc): Option[List[(Proc, Spec)]] = {
    getSpec(specname).flatMap(getAllDefiningSpecs(_, proc))
  }

  /**
   * Same walk as the op version, with a case for reduced data ASM specs. Only the listed spec
   * kinds are checked against their own declarations.
   */
  private def getAllDefiningSpecs(spec: Spec, proc: Proc): Option[List[(Proc, Spec)]] = {
    def getFirstProcDeclarationInSubspecs(subspecs: List[Spec]): Option[List[(Proc, Spec)]] = {
      subspecs.toIterator.map(spec => getAllDefiningSpecs(spec, proc)).collectFirst { case Some(res) => res }
    }

    spec match {
      case ActualizedSpec5(specname, parameterizedspec, actualspeclist, _, morphism, _, _, _, _, _, _, _, _, _, _) =>
        val renamedProcOpt = morphism.symrenlist.collectFirst({ case Procren(origproc, p, _) if proc == p => origproc })
        renamedProcOpt match {
          case Some(origproc) =>
            KIVLanguageServer.logInfoMessage("DEBUG: Actualization in " + specname + ": " + origproc + " -> " + proc)
            getAllDefiningSpecs(parameterizedspec, origproc).map(_ :+ ((proc, spec)))
          case None =>
            KIVLanguageServer.logInfoMessage("DEBUG: Actualized, nothing found in " + specname + ".")
            getFirstProcDeclarationInSubspecs(parameterizedspec :: actualspeclist)
        }
      case RenamedSpec5(specname, renspec, _, morphism, _, _, _, _, _, _, _, _, _, _) =>
        val renamedProcOpt = morphism.symrenlist.collectFirst({ case Procren(origproc, p, _) if proc == p => origproc })
        renamedProcOpt match {
          case Some(origproc) =>
            KIVLanguageServer.logInfoMessage("DEBUG: Renaming in " + specname + ": " + origproc + " -> " + proc)
            getAllDefiningSpecs(renspec, origproc).map(_ :+ ((proc, spec)))
          case None =>
            KIVLanguageServer.logInfoMessage("DEBUG: Renamed, nothing found. Continue in " + renspec)
            getAllDefiningSpecs(renspec, proc)
        }
      case InstantiatedSpec5(specname, _, parameterizedspec, actualspeclist, _, mapping, _, _, _, _, _, _, _, _, _, _, _, _, _, _, _, _, _) =>
        // A Procmap whose mapproc equals proc means the procedure comes from the actual specs.
        val mappedOptProc = (mapping.symmaplist ++ mapping.extsymmaplist).filterType[Procmap].find(_.mapproc == proc).map(_.proc)
        mappedOptProc match {
          case Some(_) =>
            KIVLanguageServer.logInfoMessage("DEBUG: Instanciated: " + proc + " mapped")
            getFirstProcDeclarationInSubspecs(actualspeclist)
          case None =>
            val renamedProcOpt = mapping.symrenlist.collectFirst({ case Procren(origproc, p, _) if proc == p => origproc })
            renamedProcOpt match {
              case Some(origproc) =>
                KIVLanguageServer.logInfoMessage("DEBUG: Instanciated: Renamed " + origproc + " -> " + proc)
                getAllDefiningSpecs(parameterizedspec, origproc).map(_ :+ ((proc, spec)))
              case None =>
                KIVLanguageServer.logInfoMessage("DEBUG: Instanciated, not mapped, not renamed in " + specname)
                getFirstProcDeclarationInSubspecs(parameterizedspec :: actualspeclist)
            }
        }
      // Finds the reduced declaration for proc, then the reduction spec's declaration with the
      // same declname, and searches that declaration's procedure in reductionspec. If either
      // lookup fails, the search falls back to sub_specs.
      case ReducedDataASMSpec(specname, reductionspec, _, reduceddataasm, _, _, _, _, _, _) =>
        val reducedOptDecl = reduceddataasm.decllist.find(_.declproc == proc)
        reducedOptDecl match {
          case Some(decl) =>
            reductionspec.dataasm.decllist.find(_.declname == decl.declname) match {
              case Some(origdecl) =>
                KIVLanguageServer.logInfoMessage("DEBUG: Reduction in " + specname + ". Searching for " + origdecl.declproc)
                getAllDefiningSpecs(reductionspec, origdecl.declproc).map(_ :+ ((proc, spec)))
              case None =>
                KIVLanguageServer.logInfoMessage("DEBUG: Reduced: Nothing found in " + specname + ".")
                getFirstProcDeclarationInSubspecs(spec.sub_specs)
            }
          case None =>
            KIVLanguageServer.logInfoMessage("DEBUG: Reduced: Nothing found in " + specname + ".")
            getFirstProcDeclarationInSubspecs(spec.sub_specs)
        }
      // These spec kinds declare procedures themselves, so their decllist decides whether this
      // spec is the declaring one.
      case _: BasicSpec3 | _: EnrichedSpec4 | _: GenSpec4 | _: OOSpec | _: ASMSpec4 | _: ComplexSpec4=>
        spec.decllist.find(_.declproc == proc) match {
          case Some(_) =>
            KIVLanguageServer.logInfoMessage("DEBUG: Found " + spec.specname)
            Some(List((proc, spec)))
          case None =>
            KIVLanguageServer.logInfoMessage("DEBUG: Nothing found in " + spec.specname + ".")
            getFirstProcDeclarationInSubspecs(spec.sub_specs)
        }
      // Other spec kinds are never the declaring spec; they only pass the search on to their
      // subspecs.
      case spec =>
        KIVLanguageServer.logInfoMessage("DEBUG: Nothing found in " + spec.specname + ".")
        getFirstProcDeclarationInSubspecs(spec.sub_specs)
    }
  }

  def getAllDefiningSpecs(specname: String, tyco: TyCo): Option[List[(TyCo, Spec)]] = {
    getSpec(specname).flatMap(getAllDefiningSpecs(_, tyco))
  }

  /**
   * Unlike the op and proc versions, pairs are prepended here. The queried spec comes first and
   * the declaring spec last, e.g. [(t, A), (s, P)] when A renames s to t.
   */
  def getAllDefiningSpecs(spec: Spec, tyco: TyCo): Option[List[(TyCo, Spec)]] = {
    def getFirstSortDefinitionInSubspecs(subspecs: List[Spec]): Option[List[(TyCo, Spec)]] = {
      subspecs.toIterator.map(spec => getAllDefiningSpecs(spec, tyco)).collectFirst { case Some(res) => res }
    }

    val tycoType = tyco.toType
    spec match {
      case ActualizedSpec5(specname, parameterizedspec, actualspeclist, _, morphism, _, _, _, _, _, _, _, _, _, _) =>
        val renamedTycoOpt = morphism.symrenlist.collectFirst { case Sortren(origtyco, t, _) if tycoType == t =>
          // If the parameter spec or any actual spec already has the renamed sort in its
          // signature, the search continues with that name; otherwise it continues with the
          // original sort.
          if((parameterizedspec :: actualspeclist).exists(_.specsignature.sortlist.contains(tycoType.toSort))) {
            tycoType.toSort
          } else {
            origtyco.toSort
          }
        }
        renamedTycoOpt match {
          case Some(origtyco) =>
            KIVLanguageServer.logInfoMessage("DEBUG: Actualized " + origtyco + " -> " + tyco + " in " + specname)
            getAllDefiningSpecs(parameterizedspec, origtyco).map((tyco, spec) +: _)
          case None =>
            KIVLanguageServer.logInfoMessage("DEBUG: Actualized, nothing found in " + specname + ".")
            getFirstSortDefinitionInSubspecs(parameterizedspec :: actualspeclist)
        }
      case RenamedSpec5(specname, renspec, _, morphism, _, _, _, _, _, _, _, _, _, _) =>
        val renamedTycoOpt = morphism.symrenlist.collectFirst { case Sortren(origtyco, t, _) if tycoType == t => origtyco.toSort }
        renamedTycoOpt match {
          case Some(origtyco) =>
            KIVLanguageServer.logInfoMessage("DEBUG: Renaming in " + specname + ": " + origtyco + " -> " + tyco)
            getAllDefiningSpecs(renspec, origtyco).map((tyco, spec) +: _)
          case None =>
            KIVLanguageServer.logInfoMessage("DEBUG: Renamed, nothing found. Continue in " + renspec)
            getAllDefiningSpecs(renspec, tyco)
        }
      case InstantiatedSpec5(specname, _, parameterizedspec, actualspeclist, _, mapping, _, _, _, _, _, _, _, _, _, _, _, _, _, _, _, _, _) =>
        // Matches only a Sortmap whose mapped type list is exactly this one type.
        val mappedOptTyco = (mapping.symmaplist ++ mapping.extsymmaplist).filterType[Sortmap].find(_.maptypelist == List(tycoType)).map(_.sort)
        mappedOptTyco match {
          case Some(_) =>
            KIVLanguageServer.logInfoMessage("DEBUG: Instanciated: " + tyco + " mapped")
            getFirstSortDefinitionInSubspecs(actualspeclist)
          case None =>
            val renamedSortOpt = mapping.symrenlist.collectFirst { case Sortren(origtyco, t, _) if tycoType == t => origtyco.toSort }
            renamedSortOpt match {
              case Some(origtyco) =>
                KIVLanguageServer.logInfoMessage("DEBUG: Instanciated: " + origtyco + " -> " + tyco)
                getAllDefiningSpecs(parameterizedspec, origtyco).map((tyco, spec) +: _)
              case None =>
                KIVLanguageServer.logInfoMessage("DEBUG: Instanciated, not mapped, not renamed in " + specname)
                getFirstSortDefinitionInSubspecs(parameterizedspec :: actualspeclist)
            }
        }
      case spec =>
        // Checks only this spec's top signature; otherwise the subspecs are tried in order, and
        // the result is None when none match.
        if (spec.top_signature.sortlist.contains(tyco)) Some(List((tyco, spec))) else {
          getFirstSortDefinitionInSubspecs(spec.sub_specs)
        }
    }
  }

  /**
   * Maps procedure names to procs from the signature of the document's spec, plus extra names that
   * depend on the spec kind. Because toMap lets later pairs win, these extra entries override
   * signature entries with the same key.
   */
  def getProcMap(file: KIVDocument): Map[String, Proc] = {
    val spec = getSpec(file)
    val signature = signatureAfter(file)

    val procList0: List[(String, Proc)] =
      signature.proclist.filterType[Proc].map(proc => (proc.procsym.name, proc))

    // try to find non-original procs from renamings:
    val procList = procList0 ++ (spec match {
      // The guard limits spec1 to the four kinds matched below, so the inner match covers every
      // case that reaches it.
      case Some(_:OOSpec | _:RenamedSpec5 | _:ActualizedSpec5 | _:InstantiatedSpec5) =>
        val spec1 = spec.get

        spec1 match {
          case asm: OOSpec =>
            // Example: for an OOSpec named Q, a proc "Q_push" is also listed under the name
            // "push".
            val prefix = asm.name.name + "_"
            val len = prefix.length
            signature.proclist.filterType[Proc].
              filter(_.procsym.name.startsWith(prefix)).
              map(proc => (proc.procsym.name.substring(len), proc))
          case _:ActualizedSpec5 | _:RenamedSpec5 =>
            // Adds the original procs of the renamings, so a proc can also be found under its name
            // from before the renaming.
            getOriginalProcsFromRenamings(spec1.morphism.symrenlist).map(p => (p.procsym.name, p))
          case is:InstantiatedSpec5 =>
            getOriginalProcsFromRenamings(spec1.mapping.symrenlist).map(p => (p.procsym.name, p))
        }
      case _ => Nil
    })

    procList.toMap
  }

  /**
   * Yields the empty signature when the document's unit name matches no spec.
   */
  def signatureAfter(file: KIVDocument): Currentsig = signature(getSpec(file))

  def getSpec(file: KIVDocument): Option[Spec] = getSpec(file.unitName)

  private def signature(spec: Option[Spec]): Currentsig = (spec match {
    case None => Signature.empty_signature
    case Some(spec) => spec.specsignature
  }).toCurrentsigWithKeep

  /**
   * Keeps the proc field of each Procren; the following filter drops any value that is not a Proc.
   */
  private def getOriginalProcsFromRenamings(rens: List[Symren]): List[Proc] = {
    val procrens = rens.filterType[Procren]
    val origprocs = procrens.map(_.proc)
    // renamings may hold other procs than Proc
    origprocs.filterType[Proc]
  }
}
