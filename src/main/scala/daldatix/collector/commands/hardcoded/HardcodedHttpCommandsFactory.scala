/*
 * Builds two interrogation commands, one for http and one for https. Each is a single GET of the
 * root path whose parser tags the device with its protocol set to true. Neither the commands nor
 * the HTTP operation require tags, so both commands qualify for every device.
 */
package daldatix.collector.commands.hardcoded

import com.daldatix.boot.config.Configuration
import daldatix.collector.clients.CredentialsManager
import daldatix.collector.commands.parsing.{InterrogationParser, InterrogationParserResult}
import daldatix.collector.commands.remote.HttpOperation
import daldatix.collector.commands.{CollectorCommand, CollectorInterrogationCommand, CollectorInterrogationCommandMetadata, CollectorInterrogationCommandStep}
import daldatix.collector.utils.CollectorFailure

class HardcodedHttpCommandsFactory(config: Configuration, credentialsManager: CredentialsManager) extends HardcodedCommandsFactory {
  /**
   * The names become http-interrogation and https-interrogation.
   */
  override def createCommands(): Set[CollectorCommand] = Set("http", "https").map(createInterrogationCommand)

  private def createInterrogationCommand(protocol: String): CollectorCommand =
    new CollectorInterrogationCommand(
      CollectorInterrogationCommandMetadata(
        name = s"$protocol-interrogation",
        comment = "",
        requiredTags = Map()),
      Seq(
        CollectorInterrogationCommandStep(
          remote = HttpOperation("/", protocol, "GET", Map(), None),
          new InterrogationParser[String] {
            // The HTTP executor answers Right only for status 200, so any body here means the
            // device serves this protocol; other answers fail the command and add no tag.
            override def parse(data: String, time: Long, variables: Map[String, String]): Either[CollectorFailure, InterrogationParserResult] =
              // For https the result is tags Map(https -> true) with no ad hoc data, and
              // dynamicVariables keeps its empty default, so nothing is expanded.
              Right(InterrogationParserResult(
                relevantTags = Map(protocol -> "true"),
                adHocData = Map()))
          })))
}
