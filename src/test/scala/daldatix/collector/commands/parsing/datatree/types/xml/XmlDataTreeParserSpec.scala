/*
 * Tests the YAML data-tree DSL for XML. A script picks nodes by path, takes tags and values from
 * attributes and child elements, and can rewrite them with AWK BEGIN snippets under _transform.
 * Monitoring scripts yield double or complex metrics, and interrogation scripts yield tags. All of
 * them run over one fixture of two devices holding three interfaces. Faulty scripts come back from
 * the compiler as a Left whose message names the fault.
 */
package daldatix.collector.commands.parsing.datatree.types.xml

import com.daldatix.metrics.{ComplexMetric, DoubleMetric}
import daldatix.collector.commands.dsl.YamlParser
import org.scalatest.{FlatSpec, Matchers}
import spray.json.{JsArray, JsObject, JsString}

class XmlDataTreeParserSpec extends FlatSpec with Matchers {
  val compiler = XmlDataTreeParserDslCompiler(new YamlParser)
  val xml =
    """<devices vendor="Acme" os="LINUX">
      |  <device name="r1">
      |    <interface name="eth0" speed="1000"><rx>10</rx><tx>5</tx></interface>
      |    <interface name="eth1" speed="100"><rx>20</rx><tx>7</tx></interface>
      |  </device>
      |  <device name="r2"><interface name="eth0" speed="1000"><rx>30</rx><tx>9</tx></interface></device>
      |</devices>""".stripMargin

  /**
   * Compiles the script under the name "test" and parses the fixture at timestamp 1000. It unwraps
   * both Rights, so any compile or parse error throws instead of returning metrics.
   */
  def metrics(script: String) = compiler.compileMonitoringParser("test", script).right.get.parse(xml, 1000, Map()).right.get.metrics

  "An XML data-tree script" should "give a double metric per row, transformed" in {
    // The group key "${kind}" is filled from _vars as "interface". An interface row gets both its
    // own if tag and its device's tag. The _temp speed never becomes a tag, but the transform can
    // read it as ${temp.speed}.
    val script =
      """_vars: {kind: interface}
        |_metrics:
        |  - _groups:
        |      /devices/device:
        |        _tags: {device: "@name"}
        |        _groups:
        |          "${kind}": {_tags: {if: "@name"}, _temp: {speed: "@speed"}, _value.double: rx}
        |    _transform:
        |      _tags: {im.name: 'BEGIN { print "rx-per-speed" }'}
        |      _value.double: 'BEGIN { print ${double} / ${temp.speed} }'""".stripMargin

    def metric(device: String, interface: String, value: Double) =
      DoubleMetric(Map("im.name" -> "rx-per-speed", "device" -> device, "if" -> interface), value, 1000)
    // Each value is rx divided by speed: r1/eth0 gives 10/1000 = 0.01, r1/eth1 gives 20/100 = 0.2,
    // and r2/eth0 gives 30/1000 = 0.03.
    metrics(script) shouldBe Set(metric("r1", "eth0", 0.01), metric("r1", "eth1", 0.2), metric("r2", "eth0", 0.03))
  }

  it should "give complex metrics, one array of them per set of tags with complex-array" in {
    // The metrics are named in a map here rather than listed. "one" matches every interface at any
    // depth and yields rx and tx as strings, with kind taken from the element's name. "array"
    // gathers, for each device, the interfaces with rx above 15 into a single array. That leaves
    // only eth1 (rx 20) for r1 and eth0 (rx 30) for r2.
    val script =
      """_metrics:
        |  one:
        |    _groups: {//interface: {_tags: {if: "@name", kind: {_name: null}}, _value.complex: {rx: rx, tx: tx}}}
        |  array:
        |    _value: complex-array
        |    _groups: {/devices/device: {_tags: {device: "@name"}, _groups: {"interface[rx > 15]": {_value.complex: {if: "@name"}}}}}""".stripMargin

    metrics(script) shouldBe Set(
      ComplexMetric(Map("if" -> "eth0", "kind" -> "interface"), JsObject("rx" -> JsString("10"), "tx" -> JsString("5")), 1000),
      ComplexMetric(Map("if" -> "eth1", "kind" -> "interface"), JsObject("rx" -> JsString("20"), "tx" -> JsString("7")), 1000),
      ComplexMetric(Map("if" -> "eth0", "kind" -> "interface"), JsObject("rx" -> JsString("30"), "tx" -> JsString("9")), 1000),
      ComplexMetric(Map("device" -> "r1"), JsArray(JsObject("if" -> JsString("eth1"))), 1000),
      ComplexMetric(Map("device" -> "r2"), JsArray(JsObject("if" -> JsString("eth0"))), 1000))
  }

  "An XML interrogation script" should "give the tags of the top-level operators" in {
    // vendor is read straight from the attribute. The os attribute "LINUX" goes through _temp, is
    // lowercased by the transform into the os tag, and appears in the result only as that tag.
    val script =
      """_tags: {vendor: devices/@vendor}
        |_temp: {os: devices/@os}
        |_transform: {_tags: {os: 'BEGIN { print tolower("${temp.os}") }'}}""".stripMargin

    compiler.compileInterrogationParser("test", script).right.get.parse(xml, 0, Map()).right.get.relevantTags shouldBe
      Map("vendor" -> "Acme", "os" -> "linux")
  }

  "The data-tree compilers" should "report a faulty script" in {
    // Each case wraps one metric definition in a one-item _metrics list.
    def error(metric: String) = compiler.compileMonitoringParser("test", s"_metrics: [$metric]").left.get.getMessage

    error("{_value.double: a, _value.complex: {b: b}}") should include("Both a double value and a complex value")
    // The double value is given both at the top and again in a nested group.
    error("{_value.double: a, _groups: {x: {_value.double: b}}}") should include("appears more than once")
    // A tag written as a list is not a form the XML compiler knows.
    error("{_value.double: a, _tags: {t: [b]}}") should include("Unknown XML operator")
    // No tag x is defined, so the transform's reference to it cannot be filled.
    error("{_value.double: a, _transform: {_value.double: 'BEGIN { print ${tag.x} }'}}") should include("'tag.x'")
  }
}
