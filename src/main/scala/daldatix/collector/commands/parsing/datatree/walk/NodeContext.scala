package daldatix.collector.commands.parsing.datatree.walk

import daldatix.collector.commands.parsing.datatree.RowKey

/**
 * The operators to apply at a node, and the contexts of the children that each path reaches.
 */
class NodeContext[Node](val rowKeyToOperator: Map[RowKey, DataTreeWalkOperator[Node]], val childrenPathToContext: Map[String, NodeContext[Node]]) {
  /**
   * The keys of this context and of every nested one.
   */
  def allKeys: Set[RowKey] = rowKeyToOperator.keySet ++ childrenPathToContext.values.flatMap(_.allKeys)
}
