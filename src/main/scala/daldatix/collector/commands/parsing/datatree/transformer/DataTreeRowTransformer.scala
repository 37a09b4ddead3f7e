/*
 * Applies a map from row keys to transform operators to one row, storing each operator's string
 * result under its key, with failures returned as a CollectorFailure instead of a row.
 */
package daldatix.collector.commands.parsing.datatree.transformer

import com.daldatix.EitherHelper
import daldatix.collector.commands.parsing.datatree.transformer.DataTreeRowTransformer.RowTransformationMap
import daldatix.collector.commands.parsing.datatree.{Row, RowKey}
import daldatix.collector.utils.CollectorFailure

class DataTreeRowTransformer {
  def transform(row: Row, transformationMap: RowTransformationMap, time: Long): Either[CollectorFailure,Row] = {
    // Every operator evaluates the original row, so no result is visible to another operator.
    val failureOrKeyToTransformedEithers = transformationMap.map({ case (key, operator) =>
      operator.eval(row, time).right.map(transformed => key -> transformed)
    })
    EitherHelper.reduce(failureOrKeyToTransformedEithers).right.map(keyToTransformed => {
      keyToTransformed.foldLeft(row)({ case (updatedRow, (key, transformed)) => updatedRow.updated(key, transformed)})
    })
  }
}

object DataTreeRowTransformer {
  type RowTransformationMap = Map[RowKey, DataTreeRowTransformOperator]
}
