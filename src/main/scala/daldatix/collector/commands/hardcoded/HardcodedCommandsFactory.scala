/*
 * Builds the complete set of built-in collector commands by running the SSH, SNMP and HTTP
 * factories in turn and merging their results. The trait gives each of those factories its single
 * createCommands entry point.
 */
package daldatix.collector.commands.hardcoded

import com.daldatix.boot.config.Configuration
import daldatix.collector.clients.CredentialsManager
import daldatix.collector.commands.CollectorCommand

object HardcodedCommandsFactory {
  def createAll(config: Configuration, credentialsManager: CredentialsManager): Set[CollectorCommand] = {
    val sshCommands = new HardcodedSshCommandsFactory(config, credentialsManager).createCommands()
    val snmpCommands = new HardcodedSnmpCommandsFactory(config, credentialsManager).createCommands()
    val httpCommands = new HardcodedHttpCommandsFactory(config, credentialsManager).createCommands()

    // Set union keeps a single copy of any commands that compare equal.
    sshCommands ++ snmpCommands ++ httpCommands
  }
}

/**
 * Base trait for all hardcoded command factories
 */
trait HardcodedCommandsFactory {
  def createCommands(): Set[CollectorCommand]
}
