package daldatix.collector.commands.parsing.datatree

import daldatix.collector.commands.parsing.datatree.walk.NodeContext

class RowsParser[Node] {
  def parse(context: NodeContext[Node], node: Node): Set[Row] = ??? // issue #3
}
