package daldatix.collector.commands.hardcoded

import com.daldatix.boot.config.Configuration
import daldatix.collector.clients.CredentialsManager
import daldatix.collector.commands.CollectorCommand

class HardcodedHttpCommandsFactory(config: Configuration, credentialsManager: CredentialsManager) extends HardcodedCommandsFactory {
  override def createCommands(): Set[CollectorCommand] = ??? // issue #5
}
