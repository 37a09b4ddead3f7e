package daldatix.collector.knowledge

import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{FileSystems, Files, Path, Paths}
import java.util.Collections

import com.daldatix.boot.config.Configuration
import daldatix.collector.clients.CredentialsManager
import daldatix.collector.commands.dsl.YamlParser
import daldatix.collector.commands.hardcoded.HardcodedCommandsFactory
import daldatix.collector.commands.{CollectorCommand, CollectorInterrogationCommand, CollectorMonitoringCommand}
import daldatix.collector.utils.GenericFailure
import org.slf4j.LoggerFactory

import scala.collection.JavaConverters._
import scala.util.control.NonFatal

/**
 * The commands the collector knows: the hardcoded ones and those of the command files, built in
 * and in the directory `collector.knowledge-base.path` names. The commands are kept between calls,
 * so every call hands out the same instances, which the Interrogator compares with those it ran.
 */
class KnowledgeBase(config: Configuration, credentialsManager: CredentialsManager) {

  import KnowledgeBase._

  private val logger = LoggerFactory.getLogger(getClass)
  private val compiler = new CommandFileCompiler(new YamlParser)
  private val hardcodedCommands = HardcodedCommandsFactory.createAll(config, credentialsManager)
  private val externalPath = config.getString("collector.knowledge-base.path")

  // Swapped whole by reload, so a reader sees either the old commands or the new ones
  @volatile private var commands = Set[CollectorCommand]()
  @volatile private var loaded = false

  reload()

  def ready: Boolean = loaded

  def getInterrogationCommands(tags: Map[String, String]): Set[CollectorCommand] =
    commands.filter(command => command.isInstanceOf[CollectorInterrogationCommand] && fits(command, tags))

  def getMonitoringCommands(tags: Map[String, String]): Set[CollectorCommand] =
    commands.filter(command => command.isInstanceOf[CollectorMonitoringCommand] && fits(command, tags))

  /**
   * Compiles every command file again; a file that fails is logged and left out.
   */
  def reload(): Unit = synchronized {
    val files = builtinFiles ++ (if (externalPath.isEmpty) Nil else yamlFiles(Paths.get(externalPath)))
    val fileCommands = files.flatMap { case (path, text) =>
      // Some DSL compilers throw on a script of the wrong shape instead of answering a Left.
      val compiled = try compiler.compile(text) catch { case NonFatal(e) => Left(GenericFailure(e.toString, Some(e))) }
      compiled match {
        case Right(command) => Some(command)
        case Left(failure) =>
          val causes = Iterator.iterate[Throwable](failure)(_.getCause).takeWhile(_ != null).map(_.getMessage)
          logger.error(s"Command file $path left out: ${causes.mkString(": ")}")
          None
      }
    }
    commands = hardcodedCommands ++ fileCommands
    loaded = true
    logger.info(s"Knowledge base loaded ${fileCommands.size} of ${files.size} command files, and ${hardcodedCommands.size} hardcoded commands")
  }

  private def fits(command: CollectorCommand, tags: Map[String, String]): Boolean =
    (command.meta.requiredTags +: command.steps.map(_.remote.requiredTags)).forall { required =>
      required.forall { case (name, value) => tags.get(name).contains(value) }
    }

  /**
   * The built-in tree is a directory of the classpath, or a folder in the collector's jar.
   */
  private def builtinFiles: List[(String, String)] = {
    val uri = getClass.getResource(BUILTIN_COMMANDS_FILE_TREE_ROOT).toURI
    if (uri.getScheme == "jar") {
      val jar = FileSystems.newFileSystem(uri, Collections.emptyMap[String, Any]())
      try yamlFiles(jar.getPath(BUILTIN_COMMANDS_FILE_TREE_ROOT)) finally jar.close()
    } else yamlFiles(Paths.get(uri))
  }

  private def yamlFiles(root: Path): List[(String, String)] = {
    val paths = Files.walk(root)
    try paths.iterator.asScala
      .filter(path => Files.isRegularFile(path) && path.toString.endsWith(".yaml"))
      .map(path => path.toString -> new String(Files.readAllBytes(path), UTF_8))
      .toList.sortBy(_._1)
    finally paths.close()
  }
}

object KnowledgeBase {
  val BUILTIN_COMMANDS_FILE_TREE_ROOT = "/kb/parsers"
}
