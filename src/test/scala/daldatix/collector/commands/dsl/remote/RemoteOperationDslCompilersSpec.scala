package daldatix.collector.commands.dsl.remote

import daldatix.collector.commands.dsl.YamlParser
import daldatix.collector.commands.remote.{HttpOperation, SnmpCsvMode, SnmpScalarOperation, SnmpTableOperation, SnmpValueMode}
import org.scalatest.{FlatSpec, Matchers}

class RemoteOperationDslCompilersSpec extends FlatSpec with Matchers {
  val snmp = new SnmpOperationDslCompiler(new YamlParser)
  val http = new HttpOperationDslCompiler(new YamlParser)

  "SnmpOperationDslCompiler" should "compile gets and tables, and refuse other operations" in {
    snmp.compile("{operation: GET, oid: 1.3.6.1.2.1.1.5.0}") shouldBe Right(SnmpScalarOperation("1.3.6.1.2.1.1.5.0", SnmpValueMode))
    val table = snmp.compile("{operation: table, oid: 1.3.6.1.2.1.2.2, columns: [2, 10], output: string}").right.get.asInstanceOf[SnmpTableOperation]
    (table.oid, table.columns.toList, table.outputMode) shouldBe ("1.3.6.1.2.1.2.2", List(2, 10), SnmpCsvMode)

    snmp.compile("{operation: walk, oid: 1.3.6}") shouldBe 'left
    snmp.compile("{operation: table, oid: 1.3.6, columns: '2'}") shouldBe 'left
  }

  "HttpOperationDslCompiler" should "compile a request template, and refuse an unknown protocol" in {
    http.compile("{url: ':8443/api/v1/status', protocol: HTTPS, method: post, headers: {X-Key: '${apiKey}'}, body: '{}'}") shouldBe
      Right(HttpOperation(":8443/api/v1/status", "https", "POST", Map("X-Key" -> "${apiKey}"), Some("{}")))

    http.compile("{url: /, protocol: ftp}").left.get.getMessage should include("protocol should be")
  }
}
