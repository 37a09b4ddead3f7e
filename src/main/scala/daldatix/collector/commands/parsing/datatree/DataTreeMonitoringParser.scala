package daldatix.collector.commands.parsing.datatree

import com.daldatix.EitherHelper
import com.daldatix.metrics.{ComplexMetric, DoubleMetric, Metric}
import daldatix.collector.commands.parsing.datatree.DataTreeMetricDefinition.{ComplexDefinition, DoubleDefinition}
import daldatix.collector.commands.parsing.{MonitoringParser, MonitoringParserResult}
import daldatix.collector.utils.{CollectorFailure, GenericFailure}
import spray.json.{JsArray, JsObject, JsString}

/**
 * Turns raw output into metrics. The root node is parsed once, then each metric definition walks
 * and transforms its own rows and builds metrics from them. All definitions' metrics are merged
 * into one set with no dynamic variables. Tag keys become a metric's tags, the double value key
 * its number, and complex value keys the fields of a JSON object.
 */
class DataTreeMonitoringParser[Raw, Node](nodeParser: NodeParser[Raw, Node], rowsParser: RowsParser[Node], metricDefinitions: Set[DataTreeMetricDefinition[Node]]) extends MonitoringParser[Raw] {
  override def parse(data: Raw, time: Long, variables: Map[String, String]): Either[CollectorFailure, MonitoringParserResult] = {
    for {
      root <- nodeParser.parse(data).right
      metrics <- EitherHelper.reduce(metricDefinitions.map(toMetrics(_, root, time))).right
    } yield MonitoringParserResult(metrics.flatten.toSet, Map())
  }

  private def toMetrics(definition: DataTreeMetricDefinition[Node], root: Node, time: Long): Either[CollectorFailure, Iterable[Metric]] = {
    rowsParser.parseTransformed(definition.context, root, definition.transformationMap, time).right.flatMap { rows =>
      definition.valueDefinition match {
        case _: DoubleDefinition => EitherHelper.reduce(rows.map(toDoubleMetric(_, time)))
        // One metric per set of tags, its value the array of the complex values of their rows.
        case complex: ComplexDefinition if complex.isComplexArray =>
          // For example, rows {host=a, x=1} and {host=a, x=2}, with host a tag and x a complex
          // value, give one metric tagged host=a whose value is [{"x":"1"},{"x":"2"}].
          Right(rows.groupBy(tags).map { case (metricTags, metricRows) => ComplexMetric(metricTags, JsArray(metricRows.toVector.map(complexValue)), time) })
        // One metric per row; two rows with equal tags and equal complex values collapse into one
        // element of the set.
        case _: ComplexDefinition => Right(rows.map(row => ComplexMetric(tags(row), complexValue(row), time)))
      }
    }
  }

  private def toDoubleMetric(row: Row, time: Long): Either[CollectorFailure, Metric] = {
    val value = row(DoubleValueKey)
    try {
      Right(DoubleMetric(tags(row), value.toDouble, time))
    } catch {
      case e: NumberFormatException => Left(GenericFailure(s"Can't convert value to double. value: $value"))
    }
  }

  /**
   * Only tag keys count; double, complex and temporary values are left out.
   */
  private def tags(row: Row): Map[String, String] = row.collect { case (TagKey(name), value) => name -> value }

  /**
   * Each complex value stays a JSON string even when numeric: x=1 gives {"x":"1"}.
   */
  private def complexValue(row: Row): JsObject = JsObject(row.collect { case (ComplexValueKey(name), value) => name -> JsString(value) })
}
