package daldatix.collector.commands.dsl.parsing.datatree.transformer

import daldatix.collector.commands.parsing.datatree.RowKey
import daldatix.collector.commands.parsing.datatree.transformer.DataTreeRowTransformOperator
import daldatix.collector.utils.CollectorFailure
import net.jcazevedo.moultingyaml.YamlValue

class DataTreeRowTransformOperatorCompiler {
  def compile(yaml: YamlValue, vars: Map[String, String], precedingKeys: Set[RowKey]): Either[CollectorFailure, DataTreeRowTransformOperator] = ??? // issue #3
}
