/*
 * The outcome of a whole command: the tags an interrogation learned, or the metrics a monitoring
 * command took.
 */
package daldatix.collector.commands.execution

import com.daldatix.metrics.Metric

sealed trait CommandExecutionResult

case class InterrogationCommandExecutionResult(tags: Map[String, String]) extends CommandExecutionResult

case class MonitoringCommandExecutionResult(metrics: Set[Metric]) extends CommandExecutionResult
