/*
 * Tests KnowledgeBase over a temporary directory of YAML command files, with the configured
 * knowledge-base path pointed at that directory. Queries for interrogation or monitoring commands
 * take a device's tags and return the commands whose requirements those tags meet, built-in
 * commands included. Files that fail to load are skipped. An SNMP step is kept only when its
 * parser can take the operation's output. A FileSystemWatcher calling `reload` picks up changes,
 * including files in a newly made subdirectory.
 */
package daldatix.collector.knowledge

import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{Files, Path}

import com.daldatix.filesystem.FileSystemWatcher
import com.daldatix.metrics.DoubleMetric
import com.typesafe.config.{ConfigFactory, ConfigValueFactory}
import daldatix.collector.clients.CredentialsManager
import daldatix.collector.clients.snmp.{SnmpResponse, SnmpTableResponse}
import daldatix.collector.commands.CollectorCommand
import daldatix.collector.commands.parsing.{MonitoringParser, MonitoringParserResult}
import org.scalatest.concurrent.Eventually
import org.scalatest.time.{Millis, Seconds, Span}
import org.scalatest.{Matchers, WordSpec}

class KnowledgeBaseSpec extends WordSpec with Matchers with Eventually {

  /**
   * Reloads arrive through file-system events, so eventually waits up to 20 seconds, checking
   * every 100 ms.
   */
  implicit override val patienceConfig = PatienceConfig(timeout = Span(20, Seconds), interval = Span(100, Millis))

  private val ssh = "{type: SSH, dsl: uptime}"
  /**
   * Splits on commas and writes a metric tagged if = the second field with the third field as its
   * value, which fits a CSV row such as "2,eth0,34".
   */
  private val awk = """{type: AWK, dsl: 'BEGIN {FS = ","} {writeDoubleMetric("im.name=x,if=" $2, $3)}'}"""

  private def command(name: String, kind: String, remote: String, tags: String = "{}") =
    // Builds a one-step command file. The tags default to {}, so only what the remote operation
    // itself needs applies.
    s"name: $name\ntype: $kind\nrequiredTags: $tags\nsteps:\n  - remote: $remote\n    parser: $awk\n"

  private def write(dir: Path, files: (String, String)*): Path = {
    files.foreach { case (name, text) => Files.write(dir.resolve(name), text.getBytes(UTF_8)) }
    dir
  }

  private def knowledgeBase(files: (String, String)*): (KnowledgeBase, Path) = {
    val dir = write(Files.createTempDirectory("kb"), files: _*)
    val config = ConfigFactory.load().withValue("collector.knowledge-base.path", ConfigValueFactory.fromAnyRef(dir.toString))
    (new KnowledgeBase(config, new CredentialsManager), dir)
  }

  private def names(commands: Set[CollectorCommand]) = commands.map(_.meta.name)

  private val linux = Map("ssh" -> "true", "os" -> "Linux")

  "A knowledge base" should {
    "give the commands whose operations and metadata require only tags the device has" in {
      val (kb, _) = knowledgeBase(
        "distro.yaml" -> command("distro", "interrogation", ssh, "{os: Linux}"),
        "uptime.yaml" -> command("uptime", "monitoring", ssh, "{os: Linux}"))

      // With no tags only the four built-in interrogations apply. The SSH interrogation yields
      // ssh, which opens linux-interrogation, and that in turn yields os.
      kb.ready shouldBe true
      names(kb.getInterrogationCommands(Map())) shouldBe Set("ssh-interrogation", "snmp-interrogation", "http-interrogation", "https-interrogation")
      // ssh, given by the SSH interrogation, opens the built-in one that tags os, and os the rest
      names(kb.getInterrogationCommands(Map("ssh" -> "true"))) -- names(kb.getInterrogationCommands(Map())) shouldBe Set("linux-interrogation")
      names(kb.getInterrogationCommands(linux)) should contain("distro")
      // os alone is not enough here, since every command expected under linux needs ssh as well.
      // That includes uptime, which requires os through requiredTags and ssh through its SSH
      // operation.
      names(kb.getMonitoringCommands(Map("os" -> "Linux"))) shouldBe empty
      names(kb.getMonitoringCommands(linux)) shouldBe Set("uptime", "linux-cpu-usage", "linux-memory-usage", "linux-disk-usage-percentage")
    }

    "give the same instances on every call" in {
      val (kb, _) = knowledgeBase()
      val first = kb.getInterrogationCommands(linux) ++ kb.getMonitoringCommands(linux)
      (kb.getInterrogationCommands(linux) ++ kb.getMonitoringCommands(linux)).foreach(c => first.exists(_ eq c) shouldBe true)
    }

    "leave out the files that fail and load the rest" in {
      // In order, the broken files are unreadable YAML, a command with no steps, a parser type
      // that does not exist, and an SNMP DSL that is a scalar instead of a mapping.
      val (kb, _) = knowledgeBase(
        "good.yaml" -> command("good", "monitoring", ssh),
        "not-yaml.yaml" -> "name: [unclosed",
        "no-steps.yaml" -> "name: no-steps\ntype: monitoring\n",
        "bad-parser.yaml" -> command("bad-parser", "monitoring", ssh).replace("AWK", "PERL"),
        "scalar-snmp.yaml" -> command("scalar-snmp", "monitoring", "{type: SNMP, dsl: 'not a mapping'}"))

      names(kb.getMonitoringCommands(Map("ssh" -> "true"))) shouldBe Set("good")
    }

    "check that the parser takes the operation's output, an SNMP string output being its CSV" in {
      // A table operation over two columns, where the output setting decides what the step's
      // parser receives.
      def snmp(output: String) = s"{type: SNMP, dsl: '{operation: table, oid: 1.3.6.1.2.1.2.2, columns: [2, 10], output: $output}'}"
      val (kb, _) = knowledgeBase(
        "csv.yaml" -> command("csv", "monitoring", snmp("string")),
        "values.yaml" -> command("values", "monitoring", snmp("snmp_value")))

      val commands = kb.getMonitoringCommands(Map("snmp" -> "true"))
      // values.yaml is dropped because its snmp_value output does not match the AWK parser, which
      // reads text.
      names(commands) shouldBe Set("csv")
      val parser = commands.head.steps.head.parser.asInstanceOf[MonitoringParser[SnmpResponse]]
      // The row ("2", "eth0", "34") reaches the AWK script as the CSV line "2,eth0,34", so $2 is
      // eth0 and $3 is 34. The loopback row gives lo with 12 in the same way.
      val Right(MonitoringParserResult(metrics, _)) = parser.parse(SnmpTableResponse("1.3.6.1.2.1.2.2", List(List("1", "lo", "12"), List("2", "eth0", "34"))), 0, Map())
      metrics.collect { case DoubleMetric(tags, value, _) => tags("if") -> value } shouldBe Set("lo" -> 12.0, "eth0" -> 34.0)
    }

    "reload on a change in the watched tree, a new directory included" in {
      val (kb, dir) = knowledgeBase()
      // The watcher calls back on its own thread, so the count is volatile for the test thread to
      // see.
      @volatile var reloads = 0
      val watcher = new FileSystemWatcher(() => { kb.reload(); reloads += 1 })
      watcher.watch(dir.toString)
      try {
        // Creating the directory alone must cause a reload. The file written into it afterwards
        // must then be loaded too, which shows the new directory is both watched and read.
        val sub = Files.createDirectory(dir.resolve("sub"))
        eventually(reloads should be > 0)
        write(sub, "added.yaml" -> command("added", "monitoring", ssh))
        eventually(names(kb.getMonitoringCommands(Map("ssh" -> "true"))) shouldBe Set("added"))
      } finally watcher.stop()
    }
  }
}
