/*
 * Compiles the optional transform section of a YAML data-tree definition into a
 * RowTransformationMap from row keys to transform operators. compile looks up the section and
 * returns an empty map when it is absent. Otherwise it compiles the double value, then the complex
 * values, then the tags, and stops at the first failure. Each operator is built by the injected
 * operatorCompiler with the same vars and precedingKeys. The last step rejects a section that sets
 * both double and complex values, or sets nothing at all.
 */
package daldatix.collector.commands.dsl.parsing.datatree.transformer

import daldatix.collector.commands.dsl.parsing.datatree._
import daldatix.collector.commands.parsing.datatree._
import daldatix.collector.commands.parsing.datatree.transformer.DataTreeRowTransformOperator
import daldatix.collector.commands.parsing.datatree.transformer.DataTreeRowTransformer.RowTransformationMap
import daldatix.collector.utils.{CollectorFailure, GenericFailure}
import daldatix.collector.utils.YamlHelper.getYamlValue
import net.jcazevedo.moultingyaml._

object DataTreeRowTransformationMapDslCompiler {
  private[transformer] val TRANSFORM_KEYWORD = "_transform"
}

class DataTreeRowTransformationMapDslCompiler(operatorCompiler: DataTreeRowTransformOperatorCompiler) {
  import DataTreeRowTransformationMapDslCompiler._

  def compile(yaml: YamlValue, vars: Map[String, String], precedingKeys: Set[RowKey]): Either[CollectorFailure, RowTransformationMap] = {
    // A missing section is not an error and yields an empty map, while a section that is present
    // but malformed yields a failure.
    getTransformSection(yaml) match {
      case Right(Some(section)) => compileTransformSection(section, vars, precedingKeys)
      case Right(None)          => Right(Map())
      case Left(failure)        => Left(failure)
    }
  }

  private def getTransformSection(yaml: YamlValue): Either[CollectorFailure, Option[YamlValue]] = {
    getYamlValue(yaml, TRANSFORM_KEYWORD) match {
      // Only a key-value node counts as a section, so a scalar or list under the keyword fails
      // instead of being ignored.
      case Some(node: YamlObject) => Right(Some(node))
      case Some(_)                => Left(GenericFailure(s"'$TRANSFORM_KEYWORD' section is not in key-value format"))
      case None                   => Right(None)
    }
  }

  // scalastyle:off cyclomatic.complexity
  private def compileTransformSection(
    yaml: YamlValue,
    vars: Map[String, String],
    precedingKeys: Set[RowKey]
  ): Either[CollectorFailure, RowTransformationMap] = {
    // The right projections make this comprehension stop at the first Left, so an error in the
    // double value hides any later complex-value or tag errors.
    for {
      doubleValueOperator  <- compileDoubleValueOperator(yaml, vars, precedingKeys).right
      complexValueOperator <- DataTreeDslCompilerHelper.compileOperators(yaml, KEYWORD_VALUE_COMPLEX, operatorCompiler
        .compile(_, vars, precedingKeys), ComplexValueKey).right
      tagOperators <- DataTreeDslCompilerHelper
        .compileOperators(yaml, KEYWORD_TAGS, operatorCompiler.compile(_, vars, precedingKeys), TagKey).right
      transformationMap <- toTransformationMap(
        doubleValueOperator,
        complexValueOperator,
        tagOperators
      ).right
    } yield transformationMap
  }
  // scalastyle:on cyclomatic.complexity

  private def compileDoubleValueOperator(
    yaml: YamlValue,
    vars: Map[String, String],
    precedingKeys: Set[RowKey]
  ): Either[CollectorFailure, Option[RowTransformationMap]] =
    getYamlValue(yaml, KEYWORD_VALUE_DOUBLE) match {
      case Some(node) =>
        operatorCompiler.compile(node, vars, precedingKeys).right.map(operator => Some(Map(DoubleValueKey -> operator)))
      case None => Right(None)
    }

  private def toTransformationMap(
    doubleValueOperator: Option[RowTransformationMap],
    complexValueOperators: Map[RowKey, DataTreeRowTransformOperator],
    tagOperators: Map[RowKey, DataTreeRowTransformOperator]
  ): Either[CollectorFailure, RowTransformationMap] =
    // A row value is either double or complex: a section with a double entry and one complex entry
    // fails here even when each of them compiled.
    if (doubleValueOperator.isDefined && complexValueOperators.nonEmpty) {
      Left(GenericFailure(s"Both double and complex values are defined in the '$TRANSFORM_KEYWORD' section"))
    } else if (doubleValueOperator.isEmpty && complexValueOperators.isEmpty && tagOperators.isEmpty) {
      Left(GenericFailure(s"No values nor tags are defined in '$TRANSFORM_KEYWORD' section"))
    } else {
      // With ++, a key that repeats in a later map takes that map's operator.
      Right(doubleValueOperator.getOrElse(Map()) ++ complexValueOperators ++ tagOperators)
    }
}
