package daldatix.collector.commands.parsing.datatree

import daldatix.collector.commands.parsing.{InterrogationParser, InterrogationParserResult}
import daldatix.collector.utils.CollectorFailure

class DataTreeInterrogationParser[Raw, Node](nodeParser: NodeParser[Raw, Node], rowsParser: RowsParser[Node], definition: DataTreeInterrogationDefinition[Node]) extends InterrogationParser[Raw] {
  override def parse(data: Raw, time: Long, variables: Map[String, String]): Either[CollectorFailure, InterrogationParserResult] = ??? // issue #3
}
