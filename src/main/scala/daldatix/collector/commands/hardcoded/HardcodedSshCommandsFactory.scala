/*
 * Builds one interrogation command with one step, which pairs the SSH remote operation with a
 * parser that turns its Boolean outcome into an "ssh" -> "true" tag. The command metadata requires
 * no tags, and the parser always returns Right with empty adHocData.
 */
package daldatix.collector.commands.hardcoded

import com.daldatix.boot.config.Configuration
import daldatix.collector.clients.CredentialsManager
import daldatix.collector.commands.hardcoded.HardcodedSshCommandsFactory.SshInterrogationOperation
import daldatix.collector.commands.parsing._
import daldatix.collector.commands.remote.RemoteOperation
import daldatix.collector.commands.{CollectorCommand, CollectorInterrogationCommand, CollectorInterrogationCommandMetadata, CollectorInterrogationCommandStep}
import daldatix.collector.utils.CollectorFailure

class HardcodedSshCommandsFactory(config: Configuration, credentialsManager: CredentialsManager) extends HardcodedCommandsFactory {
  override def createCommands(): Set[CollectorCommand] = {
    // A new command instance is built on every call, so callers never share one between calls.
    Set(new CollectorInterrogationCommand(
      CollectorInterrogationCommandMetadata(
        name = "ssh-interrogation",
        comment = "",
        requiredTags = Map()),
      Seq(
        CollectorInterrogationCommandStep(
          remote = SshInterrogationOperation,
          new InterrogationParser[Boolean] {
            // Only the Boolean data decides the result, and time and dynamicVariables are not
            // read; for example, true yields relevantTags Map("ssh" -> "true").
            override def parse(data: Boolean, time: Long, dynamicVariables: Map[String, String]): Either[CollectorFailure, InterrogationParserResult] = {
              // A failed check adds no tag, rather than "ssh" -> "false", and still returns Right.
              val tags = if (data) Map("ssh" -> "true") else Map[String, String]()
              Right(InterrogationParserResult(
                relevantTags = tags,
                adHocData = Map()))
            }
          }))))
  }
}

object HardcodedSshCommandsFactory {

  /**
   * Requires no tags, so it can run on a device before any interrogation has tagged it.
   */
  case object SshInterrogationOperation extends RemoteOperation {
    /**
     * Empty, just like the requiredTags in the command metadata built above.
     */
    override def requiredTags: Map[String, String] = Map()
  }

}
