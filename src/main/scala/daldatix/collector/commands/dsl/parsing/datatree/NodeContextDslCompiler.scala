/*
 * Turns a YAML node into a NodeContext tree: operators found under the double-value,
 * complex-value, tags and "_temp" keywords form the node's row-key map, and each string key under
 * "_groups" becomes a child path compiled the same way, recursively. Compilation runs in two
 * passes: first a raw tree is built, holding a set of operators per key and stopping on any
 * compiler or formatting failure. Then the keys of the whole tree are counted, and the tree is
 * converted only if it has at least one key and no key occurs more than once across all levels.
 * The vars map feeds both the operator compiler and the formatting of group paths.
 */
package daldatix.collector.commands.dsl.parsing.datatree

import com.daldatix.EitherHelper
import daldatix.collector.commands.dsl.parsing.datatree.NodeContextDslCompiler.{ KEYWORD_GROUP, KEYWORD_TEMP_VARIABLES, RawNodeContext }
import daldatix.collector.commands.parsing.datatree.walk.{ DataTreeWalkOperator, NodeContext }
import daldatix.collector.commands.parsing.datatree._
import daldatix.collector.utils.{ CollectorFailure, GenericFailure, StringHelper, YamlHelper }
import net.jcazevedo.moultingyaml.{ YamlObject, YamlString, YamlValue }

/**
 * Interprets YAML as a node context
 *
 * @tparam A The type of operator used by the context
 */
class NodeContextDslCompiler[A](operatorCompiler: DataTreeWalkOperatorDslCompiler[A]) {
  /**
   * Compiles the given YAML into a node context
   */
  def compile(yaml: YamlValue, vars: Map[String, String]): Either[CollectorFailure, NodeContext[A]] = {
    // Validation runs only after the full raw tree exists, because a duplicate key can sit at
    // different nesting levels.
    compileRawContext(yaml, vars).right.flatMap(toContext)
  }

  private def compileRawContext(yaml: YamlValue, vars: Map[String, String]): Either[CollectorFailure, RawNodeContext[A]] = {
    compileOperators(yaml, vars).right.flatMap { operators =>
      compileChildContexts(yaml, vars).right.map(RawNodeContext(operators, _))
    }
  }

  private def compileOperators(yaml: YamlValue, vars: Map[String, String]): Either[CollectorFailure, Map[RowKey, Set[DataTreeWalkOperator[A]]]] = {
    for {
      doubleValueOperator <- compileDoubleValueOperator(yaml, vars).right
      complexValueOperators <- DataTreeDslCompilerHelper.compileOperators(yaml, KEYWORD_VALUE_COMPLEX, operatorCompiler.compile(_, vars), ComplexValueKey).right
      tagOperators <- DataTreeDslCompilerHelper.compileOperators(yaml, KEYWORD_TAGS, operatorCompiler.compile(_, vars), TagKey).right
      tempVariablesOperators <- DataTreeDslCompilerHelper.compileOperators(yaml, KEYWORD_TEMP_VARIABLES, operatorCompiler.compile(_, vars), TemporaryVariableKey).right
    } yield {
      // Maps are joined with ++, so if two sections yield an equal RowKey the later section's
      // entry replaces the earlier one.
      val keyToOperator: Map[RowKey, DataTreeWalkOperator[A]] =
        doubleValueOperator.getOrElse(Map.empty) ++
          complexValueOperators ++
          tagOperators ++
          tempVariablesOperators

      // Every set built here holds exactly one operator, so duplicate counts can exceed one only
      // by summing across nodes.
      keyToOperator.mapValues(operator => Set(operator))
    }
  }

  private def compileDoubleValueOperator(yaml: YamlValue, vars: Map[String, String]): Either[CollectorFailure, Option[Map[RowKey, DataTreeWalkOperator[A]]]] = {
    // A missing double-value keyword is not a failure; it gives None, which the caller treats as
    // an empty map.
    YamlHelper.getYamlValue(yaml, KEYWORD_VALUE_DOUBLE) match {
      case Some(node) => operatorCompiler.compile(node, vars).right.map(operator => Some(Map[RowKey, DataTreeWalkOperator[A]](DoubleValueKey -> operator)))
      case None       => Right(None)
    }
  }

  private def compileChildContexts(yaml: YamlValue, vars: Map[String, String]): Either[CollectorFailure, Map[String, RawNodeContext[A]]] = {
    YamlHelper.getYamlValue(yaml, KEYWORD_GROUP) match {
      case Some(YamlObject(groups)) =>
        // Compile each group
        val errorOrEntryEithers: Iterable[Either[CollectorFailure, (String, RawNodeContext[A])]] =
          groups.map {
            case (YamlString(groupPath), groupYaml) =>
              for {
                context <- compileRawContext(groupYaml, vars).right
                // The group body is compiled before its key is formatted with vars, and the
                // formatted path becomes the child's key.
                formattedGroupPath <- StringHelper.format(groupPath, vars).right
              } yield formattedGroupPath -> context
            case (yamlKey, yamlValue) =>
              Left(GenericFailure(s"The following group doesn't have a string " +
                s"key: $yamlKey -> $yamlValue"))
          }

        EitherHelper.reduce(errorOrEntryEithers).right.map(_.toMap)
      case None => Right(Map())
      // A "_groups" value that is present but is not a YAML mapping is rejected.
      case _    => Left(GenericFailure("Groups section isn't in a key/value format"))
    }
  }

  private def toContext(rawContext: RawNodeContext[A]): Either[CollectorFailure, NodeContext[A]] = {
    // Before we transform the raw context to an actual context object, we'd like to make sure that there aren't
    // any RowKeys duplications
    val keysCount = countKeysRecursively(rawContext)
    // Empty means no operator key anywhere in the tree, including all children.
    if (keysCount.isEmpty) {
      Left(GenericFailure("Context definition is empty"))
    } else {
      val duplicateKeys = keysCount.filter { case (_, count) => count > 1 }.keys
      if (duplicateKeys.nonEmpty) {
        // Only one duplicate is reported, whichever comes first in the map's iteration order.
        Left(GenericFailure(s"The key ${duplicateKeys.head} appears more than once"))
      } else {
        Right(toContextUnchecked(rawContext))
      }
    }
  }

  private def countKeysRecursively(rawContext: RawNodeContext[A]): Map[RowKey, Int] = {
    val keyToCount = rawContext.keyToOperators.mapValues(_.size)
    val childOperators = rawContext.childrenPathToContext.values.map(countKeysRecursively)
    // Sums per-key counts of each child into the parent's; for example, parent {A:1} with child
    // {A:1, B:1} gives {A:2, B:1}, so A is flagged.
    childOperators.foldLeft(keyToCount) {
      case (firstMap, secondMap) =>
        firstMap ++ secondMap.map {
          case (key, count) => key -> (count + firstMap.getOrElse(key, 0))
        }
    }
  }

  private def toContextUnchecked(rawContext: RawNodeContext[A]): NodeContext[A] = {
    // Each set's head is its only operator, since compileOperators builds single-element sets;
    // call only after toContext's checks.
    new NodeContext(
      rawContext.keyToOperators.mapValues(_.head),
      rawContext.childrenPathToContext.mapValues(toContextUnchecked))
  }
}

object NodeContextDslCompiler {
  /**
   * Reserved YAML keys for child groups and temporary-variable operators.
   */
  private val KEYWORD_GROUP = "_groups"
  private val KEYWORD_TEMP_VARIABLES = "_temp"

  /**
   * A node context that allows multiple operators to be mapped to the same row key. This raw context will later
   * go through a validation process to verify that each operator is mapped to a unique row key
   */
  private case class RawNodeContext[A](keyToOperators: Map[RowKey, Set[DataTreeWalkOperator[A]]], childrenPathToContext: Map[String, RawNodeContext[A]])
}
