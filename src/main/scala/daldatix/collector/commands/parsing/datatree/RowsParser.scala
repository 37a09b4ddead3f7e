package daldatix.collector.commands.parsing.datatree

import com.daldatix.EitherHelper
import daldatix.collector.commands.parsing.datatree.transformer.DataTreeRowTransformer
import daldatix.collector.commands.parsing.datatree.transformer.DataTreeRowTransformer.RowTransformationMap
import daldatix.collector.commands.parsing.datatree.walk.NodeContext
import daldatix.collector.utils.{CollectorFailure, GenericFailure}

import scala.util.control.NonFatal

/**
 * @param extractChildren the nodes a child path of a context reaches from a node
 */
class RowsParser[Node](extractChildren: (Node, String) => Set[Node]) {
  private val transformer = new DataTreeRowTransformer

  /**
   * Every combination of one value of each operator and one row of each child path. An operator
   * without a value, or a path reaching no node with a row, leaves the node without rows.
   */
  def parse(context: NodeContext[Node], node: Node): Set[Row] = {
    val operatorRows = context.rowKeyToOperator.map { case (key, operator) =>
      operator.eval(node).map(value => Map[RowKey, String](key -> value))
    }
    val childRows = context.childrenPathToContext.map { case (path, childContext) =>
      extractChildren(node, path).flatMap(parse(childContext, _))
    }

    (operatorRows ++ childRows).foldLeft(Set[Row](Map())) { (rows, nextRows) =>
      for (row <- rows; nextRow <- nextRows) yield row ++ nextRow
    }
  }

  /**
   * The rows after the transformations. A path that can't be walked (an XPath whose result isn't
   * nodes, say) throws; it fails this parse instead of the actor running the step.
   */
  def parseTransformed(context: NodeContext[Node], node: Node, transformationMap: RowTransformationMap, time: Long): Either[CollectorFailure, Set[Row]] = {
    val rows = try {
      Right(parse(context, node))
    } catch {
      case NonFatal(e) => Left(GenericFailure("Failed to walk the data tree", Some(e)))
    }
    rows.right.flatMap(rows => EitherHelper.reduce(rows.map(transformer.transform(_, transformationMap, time))).right.map(_.toSet))
  }
}
