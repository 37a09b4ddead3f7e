/*
 * Turns raw output into tags. The node parser builds the root, and the rows parser walks it with
 * the definition's operators and applies the transformations. The tags of all rows are merged into
 * one map.
 */
package daldatix.collector.commands.parsing.datatree

import daldatix.collector.commands.parsing.datatree.walk.NodeContext
import daldatix.collector.commands.parsing.{InterrogationParser, InterrogationParserResult}
import daldatix.collector.utils.CollectorFailure

class DataTreeInterrogationParser[Raw, Node](nodeParser: NodeParser[Raw, Node], rowsParser: RowsParser[Node], definition: DataTreeInterrogationDefinition[Node]) extends InterrogationParser[Raw] {
  override def parse(data: Raw, time: Long, variables: Map[String, String]): Either[CollectorFailure, InterrogationParserResult] = {
    for {
      root <- nodeParser.parse(data).right
      // The context has no child paths, so rows come only from the root's operators, one per
      // combination of their values.
      rows <- rowsParser.parseTransformed(new NodeContext(definition.operators, Map()), root, definition.transformationMap, time).right
    } yield {
      // The tags of every row, in one map; temporary values only served the transformations.
      InterrogationParserResult(rows.flatMap(_.collect { case (TagKey(name), value) => name -> value }).toMap, Map())
    }
  }
}
