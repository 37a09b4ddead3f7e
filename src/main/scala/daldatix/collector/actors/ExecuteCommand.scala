package daldatix.collector.actors

import daldatix.collector.commands.CollectorCommand

/**
 * Responsible for executing the command against the device
 */
case class ExecuteCommand(command: CollectorCommand)
