package daldatix.collector.commands

import daldatix.collector.commands.parsing.{CollectorParser, InterrogationParser, MonitoringParser}
import daldatix.collector.commands.remote.RemoteOperation

/**
 * A command is run on a device whose tags hold all of requiredTags.
 */
trait CollectorCommandMetadata {
  def name: String
  def comment: String
  def requiredTags: Map[String, String]
}

case class CollectorInterrogationCommandMetadata(name: String, comment: String, requiredTags: Map[String, String]) extends CollectorCommandMetadata

case class CollectorMonitoringCommandMetadata(name: String, comment: String, requiredTags: Map[String, String]) extends CollectorCommandMetadata

/**
 * One remote operation, and the parser of its output.
 */
trait CollectorCommandStep[A] {
  def remote: RemoteOperation
  def parser: CollectorParser[A]
}

case class CollectorInterrogationCommandStep[A](remote: RemoteOperation, parser: InterrogationParser[A]) extends CollectorCommandStep[A]

case class CollectorMonitoringCommandStep[A](remote: RemoteOperation, parser: MonitoringParser[A]) extends CollectorCommandStep[A]

/**
 * The steps run in order; the variables a step gives feed the next one.
 */
trait CollectorCommand {
  def meta: CollectorCommandMetadata
  def steps: Seq[CollectorCommandStep[_]]
}

/**
 * Learns tags of a device.
 */
case class CollectorInterrogationCommand(meta: CollectorInterrogationCommandMetadata, steps: Seq[CollectorInterrogationCommandStep[_]]) extends CollectorCommand

/**
 * Takes metrics of a device.
 */
case class CollectorMonitoringCommand(meta: CollectorMonitoringCommandMetadata, steps: Seq[CollectorMonitoringCommandStep[_]]) extends CollectorCommand
