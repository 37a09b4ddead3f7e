package daldatix.collector.commands.parsing.datatree

import daldatix.collector.commands.parsing.{MonitoringParser, MonitoringParserResult}
import daldatix.collector.utils.CollectorFailure

class DataTreeMonitoringParser[Raw, Node](nodeParser: NodeParser[Raw, Node], rowsParser: RowsParser[Node], metricDefinitions: Set[DataTreeMetricDefinition[Node]]) extends MonitoringParser[Raw] {
  override def parse(data: Raw, time: Long, variables: Map[String, String]): Either[CollectorFailure, MonitoringParserResult] = ??? // issue #3
}
