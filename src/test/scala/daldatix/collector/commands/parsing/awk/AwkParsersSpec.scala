/*
 * Tests the AWK script parsers end to end through one shared CollectorAwkParser. A monitoring
 * parser turns what the header's helpers print into double and complex metrics plus variables. An
 * interrogation parser turns it into tags and variables. Each test hands `parse` an input text, a
 * timestamp that every metric carries and a map of variables that fills `${...}` placeholders in
 * the script. Errors come back as a Left, both for printed lines the parser cannot read and for
 * scripts that fail to run.
 */
package daldatix.collector.commands.parsing.awk

import com.daldatix.metrics.{ComplexMetric, DoubleMetric}
import daldatix.collector.commands.parsing.{InterrogationParserResult, MonitoringParserResult}
import org.scalatest.{FlatSpec, Matchers}
import spray.json.{JsNumber, JsObject}

class AwkParsersSpec extends FlatSpec with Matchers {
  val awk = new CollectorAwkParser

  "AwkMonitoringParser" should "read the metrics and variables the header's helpers print" in {
    val script =
      """/^Mem/ { m[$1] = $2 } /^sd/ { disks = disks sep $1; sep = "," }
        |END { writeDoubleMetric("im.name=memory-usage,host=${host}", 100 * (m["MemTotal:"] - m["MemAvailable:"]) / m["MemTotal:"])
        |  writeComplexMetric("im.name=memory", "{\"total\": " m["MemTotal:"] "}")
        |  writeVar("disks", disks); writeDebug("done") }""".stripMargin
    // Worked through the script: MemTotal 300 and MemAvailable 200 give 100 * (300 - 200) / 300 =
    // 100/3, and the lines sda and sdb build disks as "sda,sdb", which the result holds as the set
    // {sda, sdb}.
    val input = "MemTotal: 300 kB\nMemAvailable: 200 kB\nsda 1\nsdb 2\n"

    // The timestamp 5000 lands on both metrics and "h1" replaces ${host} in the tag string. What
    // writeDebug prints shows up nowhere in the expected result.
    new AwkMonitoringParser(awk, "memory", script).parse(input, 5000, Map("host" -> "h1")) shouldBe Right(MonitoringParserResult(
      Set(DoubleMetric(Map("im.name" -> "memory-usage", "host" -> "h1"), 100.0 / 3, 5000), ComplexMetric(Map("im.name" -> "memory"), JsObject("total" -> JsNumber(300)), 5000)),
      Map("disks" -> Set("sda", "sdb"))))
  }

  "AwkInterrogationParser" should "read tags, keeping a comma inside a value and letters beyond ASCII" in {
    // The model tag's value "Acme, rev2" holds a comma and "Zürich" holds a non-ASCII letter, and
    // both must come back whole. NR in the END block is 1 after the single input line.
    val script = """{ writeTag("os", $1); writeTag("model", $2 ", " $3); writeTag("site", "Zürich") } END { writeVar("cores", NR) }"""

    new AwkInterrogationParser(awk, "os", script).parse("Linux Acme rev2\n", 0, Map()) shouldBe
      Right(InterrogationParserResult(Map("os" -> "Linux", "model" -> "Acme, rev2", "site" -> "Zürich"), Map(), Map("cores" -> Set("1"))))
  }

  "The AWK parsers" should "fail on a malformed line, a script error and an unknown variable" in {
    // Every case runs over the one line "x", so $1 is "x" and is not a number.
    def parse(script: String) = new AwkMonitoringParser(awk, "bad", script).parse("x\n", 0, Map())

    // The helper writes a double metric whose value is "x", which cannot be read as a number.
    parse("""{ writeDoubleMetric("im.name=a", $1) }""") shouldBe 'left
    // Lines printed by hand, bypassing the helpers, are read too, and are rejected when they are
    // not in the expected form.
    parse("""{ print "VAR: no-value" }""") shouldBe 'left
    parse("""{ print "DOUBLE_METRIC: 5" }""") shouldBe 'left
    // The error message quotes the script line that failed to compile, here the second line after
    // the BEGIN line.
    parse("BEGIN { x = 1 }\n{ print (( }").left.get.getMessage should include("error line: { print (( }")
    // The variables map is empty, so the placeholder has nothing to take its value from.
    parse("{ print ${missing} }") shouldBe 'left
  }
}
