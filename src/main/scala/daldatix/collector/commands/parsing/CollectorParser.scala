package daldatix.collector.commands.parsing

import com.daldatix.metrics.Metric
import daldatix.collector.utils.CollectorFailure

/**
 * Turns the output of a remote operation into a result. time is when the command started.
 */
trait CollectorParser[A] {
  def parse(data: A, time: Long, variables: Map[String, String]): Either[CollectorFailure, CollectorParserResult]
}

trait InterrogationParser[A] extends CollectorParser[A] {
  override def parse(data: A, time: Long, variables: Map[String, String]): Either[CollectorFailure, InterrogationParserResult]
}

trait MonitoringParser[A] extends CollectorParser[A] {
  override def parse(data: A, time: Long, variables: Map[String, String]): Either[CollectorFailure, MonitoringParserResult]
}

/**
 * dynamicVariables expand the next step of the command into one step per combination of values.
 */
trait CollectorParserResult {
  def dynamicVariables: Map[String, Set[String]]
}

case class InterrogationParserResult(relevantTags: Map[String, String], adHocData: Map[String, String],
                                     dynamicVariables: Map[String, Set[String]] = Map()) extends CollectorParserResult

case class MonitoringParserResult(metrics: Set[Metric], dynamicVariables: Map[String, Set[String]]) extends CollectorParserResult
