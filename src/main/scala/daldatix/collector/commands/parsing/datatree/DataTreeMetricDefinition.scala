/*
 * Holders of compiled data-tree scripts. A metric definition pairs a context to walk and row
 * transformations with the kind of metric value, double or complex. An interrogation definition
 * holds only root operators and transformations.
 */
package daldatix.collector.commands.parsing.datatree

import daldatix.collector.commands.parsing.datatree.transformer.DataTreeRowTransformer.RowTransformationMap
import daldatix.collector.commands.parsing.datatree.walk.{DataTreeWalkOperator, NodeContext}

class DataTreeMetricDefinition[Node](val context: NodeContext[Node], val transformationMap: RowTransformationMap, val valueDefinition: DataTreeMetricDefinition.ValueDefinition)

object DataTreeMetricDefinition {
  sealed trait ValueDefinition

  class DoubleDefinition extends ValueDefinition

  class ComplexDefinition(val isComplexArray: Boolean) extends ValueDefinition
}

class DataTreeInterrogationDefinition[Node](val operators: Map[RowKey, DataTreeWalkOperator[Node]], val transformationMap: RowTransformationMap)
