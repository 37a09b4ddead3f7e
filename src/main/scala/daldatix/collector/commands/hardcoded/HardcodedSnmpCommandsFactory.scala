/*
 * Builds two SNMP interrogation commands, each a single step that pairs a remote operation with an
 * inline parser turning the response into device tags. One reads the sysObjectID scalar and looks
 * it up in a shared SnmpInterrogationDB to tag vendor and, when known, model. The other turns a
 * Boolean result into an "snmp" tag. The companion object holds the shared DB, the queried OID and
 * the operation marker the second command sends.
 */
package daldatix.collector.commands.hardcoded

import com.daldatix.boot.config.Configuration
import daldatix.collector.clients.CredentialsManager
import daldatix.collector.clients.snmp.SnmpScalarResponse
import daldatix.collector.commands.hardcoded.HardcodedSnmpCommandsFactory.{SnmpInterrogationOperation, _}
import daldatix.collector.commands.parsing.{InterrogationParser, _}
import daldatix.collector.commands.remote._
import daldatix.collector.commands.{CollectorCommand, CollectorInterrogationCommand, CollectorInterrogationCommandMetadata, CollectorInterrogationCommandStep}
import daldatix.collector.knowledge.SnmpInterrogationDB
import daldatix.collector.utils.CollectorFailure

class HardcodedSnmpCommandsFactory(config: Configuration, credentialsManager: CredentialsManager) extends HardcodedCommandsFactory {

  override def createCommands(): Set[CollectorCommand] = {

    def createSysIdInterrogationCommand(): CollectorInterrogationCommand = {
      new CollectorInterrogationCommand(
        CollectorInterrogationCommandMetadata(
          name = "snmp-sys-id-query-interrogation",
          comment = "",
          requiredTags = Map()),
        Seq(
          CollectorInterrogationCommandStep(
            remote = SnmpScalarOperation(sysObjectID),
            new InterrogationParser[SnmpScalarResponse] {
              override def parse(data: SnmpScalarResponse, time: Long, dynamicVariables: Map[String, String]): Either[CollectorFailure, InterrogationParserResult] = {
                val sysObjId = data.value
                val interrogationInfo = DB.getInterrogationInfo(sysObjId)
                val newTags = interrogationInfo match {
                  case Some(info) =>
                    val vendor = Some(Map("vendor" -> info.vendor))
                    // The two Options are combined as iterables, which yields one or two maps.
                    // Vendor is always Some, so reduceOption never returns None and the following
                    // get cannot fail. For example, a model of None gives only Map(vendor -> v),
                    // while Some(m) gives Map(model -> m, vendor -> v).
                    val model = info.model.map(m => Map("model" -> m))
                    (model ++ vendor).reduceOption(_ ++ _).get
                  // An unknown sysObjectID adds no tags but still returns Right, so the step does
                  // not fail.
                  case None => Map[String, String]()
                }

                Right(InterrogationParserResult(
                  relevantTags = newTags,
                  adHocData = Map()))
              }
            })))
    }

    def createSnmpInterrogationCommand(): CollectorInterrogationCommand = {
      new CollectorInterrogationCommand(
        CollectorInterrogationCommandMetadata(
          name = "snmp-interrogation",
          comment = "",
          requiredTags = Map()),
        Seq(
          CollectorInterrogationCommandStep(
            remote = SnmpInterrogationOperation,
            new InterrogationParser[Boolean] {
              override def parse(data: Boolean, time: Long, dynamicVariables: Map[String, String]): Either[CollectorFailure, InterrogationParserResult] = {
                // A false result yields an empty tag map rather than a failure.
                val tags = if (data) Map("snmp" -> "true") else Map[String, String]()
                Right(InterrogationParserResult(
                  relevantTags = tags,
                  adHocData = Map()))
              }
            })))
    }

    Set(createSysIdInterrogationCommand(), createSnmpInterrogationCommand())
  }
}

object HardcodedSnmpCommandsFactory {

  /**
   * Lives in the companion object, so every factory instance shares this single DB.
   */
  val DB = new SnmpInterrogationDB
  val sysObjectID = "1.3.6.1.2.1.1.2.0"

  case object SnmpInterrogationOperation extends RemoteOperation {
    override def requiredTags: Map[String, String] = Map()
  }
}
