package daldatix.collector.commands.parsing.datatree.walk

/**
 * Finds the values of a row key at a node of the data tree.
 */
trait DataTreeWalkOperator[Node] {
  def eval(node: Node): Set[String]
}
