/*
 * Looks up the built-in sysObjectID interrogation among the hardcoded SNMP commands and runs its
 * parser on scalar responses. An ID the data file knows fully yields vendor and model. The second
 * ID yields only the vendor, and an ID with no entry yields no tags.
 */
package daldatix.collector.knowledge

import com.typesafe.config.ConfigFactory
import daldatix.collector.clients.CredentialsManager
import daldatix.collector.clients.snmp.SnmpScalarResponse
import daldatix.collector.commands.hardcoded.HardcodedSnmpCommandsFactory
import daldatix.collector.commands.parsing.InterrogationParser
import org.scalatest.{FlatSpec, Matchers}

class SnmpInterrogationDBSpec extends FlatSpec with Matchers {

  "The SNMP sysObjectID interrogation" should "tag the vendor and model the data file gives, and nothing for an unknown sysObjectID" in {
    /**
     * find(...).get throws if no command by that name exists, failing the test before any parsing.
     */
    val command = new HardcodedSnmpCommandsFactory(ConfigFactory.load(), new CredentialsManager).createCommands()
      .find(_.meta.name == "snmp-sys-id-query-interrogation").get
    val parser = command.steps.head.parser.asInstanceOf[InterrogationParser[SnmpScalarResponse]]
    // The value as SNMPSession prints an OID: dotted, no leading dot
    def tags(sysObjectId: String) =
      parser.parse(SnmpScalarResponse(HardcodedSnmpCommandsFactory.sysObjectID, sysObjectId), 0, Map()).right.get.relevantTags

    tags("1.3.6.1.4.1.8072.3.2.10") shouldBe Map("vendor" -> "net-snmp", "model" -> "Linux")
    tags("1.3.6.1.4.1.8072.3.2.255") shouldBe Map("vendor" -> "net-snmp")
    tags("1.3.6.1.4.1.99999.1.1") shouldBe Map()
  }
}
