package daldatix.collector.commands.parsing.datatree.transformer

import daldatix.collector.commands.parsing.datatree.Row
import daldatix.collector.utils.CollectorFailure

/**
 * Computes a new value of a row from the row's values.
 */
trait DataTreeRowTransformOperator {
  def eval(row: Row, time: Long): Either[CollectorFailure, String]
}
