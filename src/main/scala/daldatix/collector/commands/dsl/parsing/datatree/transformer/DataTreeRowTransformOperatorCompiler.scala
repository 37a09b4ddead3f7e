package daldatix.collector.commands.dsl.parsing.datatree.transformer

import daldatix.collector.commands.parsing.awk.CollectorAwkParser
import daldatix.collector.commands.parsing.datatree.RowKey
import daldatix.collector.commands.parsing.datatree.transformer.{AwkTransformOperator, DataTreeRowTransformOperator}
import daldatix.collector.utils.{CollectorFailure, GenericFailure, StringHelper}
import net.jcazevedo.moultingyaml.{YamlString, YamlValue}

/**
 * A transformation is an AWK script. The script's variables are filled now; what is left of
 * ${...} names row values, filled when a row is transformed.
 */
class DataTreeRowTransformOperatorCompiler {
  def compile(yaml: YamlValue, vars: Map[String, String], precedingKeys: Set[RowKey]): Either[CollectorFailure, DataTreeRowTransformOperator] = yaml match {
    case YamlString(script) =>
      val awkCode = StringHelper.formatUnchecked(script, vars)
      // Every row holds exactly the preceding keys, so any other name would fail on every row.
      val rowVariables = precedingKeys.map(AwkTransformOperator.toAwkVariable)
      DataTreeRowTransformOperatorCompiler.VARIABLES_REGEX.findAllMatchIn(awkCode).map(_.group(1)).find(!rowVariables.contains(_)) match {
        case Some(unknown) => Left(GenericFailure(s"The transformation refers to '$unknown', which is no key of the rows: $script"))
        case None => Right(AwkTransformOperator(new CollectorAwkParser, awkCode))
      }
    case _ => Left(GenericFailure(s"A transformation must be an AWK script: $yaml"))
  }
}

object DataTreeRowTransformOperatorCompiler {
  private val VARIABLES_REGEX = "\\$\\{(.*?)\\}".r
}
