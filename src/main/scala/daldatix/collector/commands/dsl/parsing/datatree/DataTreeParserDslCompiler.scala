/*
 * Compiles a YAML DSL script into data-tree parsers for either monitoring or interrogation. Each
 * path parses the text, compiles variables and a node parser, then compiles a set of metric
 * definitions or one interrogation definition, stopping at the first Left. The compiled variables
 * feed the definition compilers, which compile a node context first and then a row transformation
 * map over that context's keys. A metric definition must carry exactly one kind of value key,
 * while an interrogation definition may carry only tag and temporary-variable keys.
 */
package daldatix.collector.commands.dsl.parsing.datatree

import com.daldatix.EitherHelper
import daldatix.collector.commands.dsl.YamlParser
import daldatix.collector.commands.dsl.parsing.CollectorParserDslCompiler
import daldatix.collector.commands.dsl.parsing.datatree.transformer.DataTreeRowTransformationMapDslCompiler
import daldatix.collector.commands.parsing.datatree._
import daldatix.collector.commands.parsing.datatree.transformer.DataTreeRowTransformer.RowTransformationMap
import daldatix.collector.commands.parsing.datatree.walk.{DataTreeWalkOperator, NodeContext}
import daldatix.collector.utils.{CollectorFailure, GenericFailure, YamlHelper}
import net.jcazevedo.moultingyaml.{YamlArray, YamlObject, YamlString, YamlValue}

/**
 * Both compile paths share the YAML parser, variables compiler and node parser compiler, and each
 * parser built here receives the same rowsParser.
 */
class DataTreeParserDslCompiler[Raw, Node](yamlParser: YamlParser,
                                           varsCompiler: DataTreeDslVariablesCompiler,
                                           metricDefinitionCompiler: DataTreeMetricDefinitionCompiler[Node],
                                           interrogationDefinitionCompiler: DataTreeInterrogationDefinitionCompiler[Node],
                                           nodeParserCompiler: NodeParserDslCompiler[Raw, Node],
                                           rowsParser: RowsParser[Node]) extends CollectorParserDslCompiler[Raw] {

  /**
   * Steps run in order on Either's right projection, so if variables fail to compile, the node
   * parser and metric definitions are never compiled and that first failure is returned.
   */
  override def compileMonitoringParser(scriptName: String, dsl: String): Either[CollectorFailure, DataTreeMonitoringParser[Raw, Node]] = {
    for {
      yaml <- yamlParser.parse(dsl).right
      vars <- varsCompiler.compile(yaml).right
      nodeParser <- nodeParserCompiler.compile(yaml).right
      metricDefinitions <- metricDefinitionCompiler.compile(yaml, vars).right
    } yield {
      new DataTreeMonitoringParser[Raw, Node](nodeParser, rowsParser, metricDefinitions)
    }
  }

  override def compileInterrogationParser(scriptName: String, dsl: String): Either[CollectorFailure, DataTreeInterrogationParser[Raw, Node]] = {
    for {
      yaml <- yamlParser.parse(dsl).right
      vars <- varsCompiler.compile(yaml).right
      nodeParser <- nodeParserCompiler.compile(yaml).right
      interrogationDef <- interrogationDefinitionCompiler.compile(yaml, vars).right
    } yield {
      new DataTreeInterrogationParser[Raw, Node](nodeParser, rowsParser, interrogationDef)
    }
  }

  /**
   * The reported input type comes from the node parser compiler's type tag rather than being fixed
   * in this class.
   */
  override def inputType = nodeParserCompiler.inputTypeTag
}

class DataTreeMetricDefinitionCompiler[Node](contextCompiler: NodeContextDslCompiler[Node],
                                             transformationCompiler: DataTreeRowTransformationMapDslCompiler) {

  import DataTreeMetricDefinitionCompiler._

  def compile(yaml: YamlValue, vars: Map[String, String]): Either[CollectorFailure, Set[DataTreeMetricDefinition[Node]]] = {
    for {
      nodes <- extractYamlNodes(yaml).right
      definitions <- compileDefinitions(nodes, vars).right
    } yield {
      definitions
    }
  }

  /**
   * An array contributes its elements, and an object contributes its field values with the keys
   * dropped. Because the result is a Set, equal definitions collapse, so {a: X, b: X} yields one
   * node.
   */
  private def extractYamlNodes(yaml: YamlValue): Either[CollectorFailure, Set[YamlValue]] = {
    val yamlValue = YamlHelper.getYamlValue(yaml, KEYWORD_METRICS)
    yamlValue match {
      case None => Left(GenericFailure(s"No '$KEYWORD_METRICS' keyword found"))
      case Some(metricsNode) =>
        val nodes = metricsNode match {
          case yamlArray: YamlArray => yamlArray.elements.toSet
          case yamlObject: YamlObject => yamlObject.fields.values.toSet
          // A single value holds no definitions, and is refused below.
          case _ => Set.empty[YamlValue]
        }
        if (nodes.isEmpty) {
          Left(GenericFailure(s"No nodes were found under '$KEYWORD_METRICS' section"))
        } else {
          Right(nodes)
        }
    }
  }

  /**
   * Each node is compiled on its own with the same variables, and EitherHelper.reduce combines the
   * per-node results into one Either.
   */
  private def compileDefinitions(nodes: Set[YamlValue], vars: Map[String, String]): Either[CollectorFailure, Set[DataTreeMetricDefinition[Node]]] = {
    val errorOrDefinitionEithers = nodes.map(compileDefinition(_, vars))

    EitherHelper.reduce(errorOrDefinitionEithers).right.map(_.toSet)
  }

  private def compileDefinition(yaml: YamlValue, vars: Map[String, String]): Either[CollectorFailure, DataTreeMetricDefinition[Node]] = {
    for {
      context <- contextCompiler.compile(yaml, vars).right
      // The transformation map is compiled against context.allKeys, while the interrogation path
      // passes only rowKeyToOperator.keySet.
      transformationMap <- transformationCompiler.compile(yaml, vars, context.allKeys).right
      valueDefinition <- compileValueDefinition(context, transformationMap, yaml).right
    } yield {
      new DataTreeMetricDefinition(context, transformationMap, valueDefinition)
    }
  }

  /**
   * Value keys are searched in the context tree and among the transformation map's keys. The
   * checks run in a fixed order: no value key, then both kinds, then a complex-array type without
   * a complex key. For example, a DoubleValueKey with no complex key and _value: complex-array
   * fails on the third check, and a complex key with no _value gives ComplexDefinition(false).
   */
  def compileValueDefinition(context: NodeContext[Node],
                             transformationMap: RowTransformationMap,
                             yaml: YamlValue): Either[CollectorFailure, DataTreeMetricDefinition.ValueDefinition] = {
    val hasDoubleKey = hasKey(context, (k: RowKey) => k == DoubleValueKey) || transformationMap.contains(DoubleValueKey)
    val hasComplexKey = hasKey(context, (k: RowKey) => k.isInstanceOf[ComplexValueKey]) || transformationMap.keys.exists(_.isInstanceOf[ComplexValueKey])

    // Only a string exactly equal to "complex-array" sets the flag. A missing _value, a non-string
    // value or any other string counts as not an array.
    val isComplexArray = YamlHelper.getYamlValue(yaml, KEYWORD_VALUE_TYPE) match {
      case Some(x: YamlString) => x.value == KEYWORD_VALUE_TYPE_COMPLEX_ARRAY
      case _ => false
    }

    if (!hasDoubleKey && !hasComplexKey) {
      Left(GenericFailure("No value sections were found"))
    } else if (hasDoubleKey && hasComplexKey) {
      Left(GenericFailure("Both a double value and a complex value sections were found "))
    } else if (isComplexArray && !hasComplexKey) {
      Left(GenericFailure("Value type defined as complex-array but no complex value sections were found"))
    } else if (hasDoubleKey) {
      Right(new DataTreeMetricDefinition.DoubleDefinition())
    } else {
      Right(new DataTreeMetricDefinition.ComplexDefinition(isComplexArray))
    }
  }

  // Looks for a matching key in the context and, recursively, in all of its child contexts
  private def hasKey(context: NodeContext[_], p: (RowKey => Boolean)): Boolean = {
    // This is a def, so the children are searched only when this context has no match, and the
    // fold's || stops recursing once a match is found.
    def hasKeysInChildContexts: Boolean =
      context.childrenPathToContext.values.foldLeft(false)(_ || hasKey(_, p))

    val hasKeysInThisContext = context.rowKeyToOperator.keySet.exists(p)
    hasKeysInThisContext || hasKeysInChildContexts
  }
}

object DataTreeMetricDefinitionCompiler {
  /**
   * These keywords are visible to the whole datatree package.
   */
  private[datatree] val KEYWORD_METRICS = "_metrics"
  private[datatree] val KEYWORD_VALUE_TYPE = "_value"
  private[datatree] val KEYWORD_VALUE_TYPE_COMPLEX_ARRAY = "complex-array"
}

class DataTreeInterrogationDefinitionCompiler[Node](contextCompiler: NodeContextDslCompiler[Node],
                                                    transformationCompiler: DataTreeRowTransformationMapDslCompiler) {

  def compile(yaml: YamlValue, vars: Map[String, String]): Either[CollectorFailure, DataTreeInterrogationDefinition[Node]] = {
    for {
      context <- contextCompiler.compile(yaml, vars).right
      transformationMap <- transformationCompiler.compile(yaml, vars, context.rowKeyToOperator.keySet).right
      _ <- validateKeys(context, transformationMap).right
    } yield {
      val filteredOperators = filterOperators(context)
      new DataTreeInterrogationDefinition[Node](filteredOperators, transformationMap)
    }
  }

  /**
   * Keys from the operators and from the transformation map are checked together. An empty set
   * fails first, and its message prints the empty set. Otherwise, any key that is neither a TagKey
   * nor a TemporaryVariableKey fails, and the message lists every such key.
   */
  private def validateKeys(context: NodeContext[Node], transformationMap: RowTransformationMap): Either[CollectorFailure, Unit] = {
    val keys = context.rowKeyToOperator.keySet ++ transformationMap.keySet

    val forbiddenKeys = keys.filterNot(isKeyAllowed(_))
    if (keys.isEmpty) {
      Left(GenericFailure(s"Interrogation definition didn't contain any tag keys, but only these: $keys"))
    } else if (forbiddenKeys.nonEmpty) {
      Left(GenericFailure(s"Interrogation definition contains non-tag keys: $forbiddenKeys"))
    } else {
      Right(Unit)
    }
  }

  private def filterOperators(context: NodeContext[Node]): Map[RowKey, DataTreeWalkOperator[Node]] = {
    // filterKeys returns a view whose predicate runs on each access, rather than a copied map.
    context.rowKeyToOperator.filterKeys(isKeyAllowed(_))
  }

  private def isKeyAllowed(key: RowKey): Boolean = {
    key.isInstanceOf[TagKey] || key.isInstanceOf[TemporaryVariableKey]
  }
}
