package daldatix.collector.commands.parsing.datatree

import daldatix.collector.utils.CollectorFailure
import net.jcazevedo.moultingyaml.YamlValue

import scala.reflect.runtime.universe.TypeTag

/**
 * Reads the raw output of an operation into the root node of a data tree.
 */
trait NodeParser[Raw, Node] {
  def parse(raw: Raw): Either[CollectorFailure, Node]
}

trait NodeParserDslCompiler[Raw, Node] {
  def compile(yaml: YamlValue): Either[CollectorFailure, NodeParser[Raw, Node]]

  def inputTypeTag: TypeTag[Raw]
}

trait DataTreeWalkOperatorDslCompiler[A] {
  def compile(yaml: YamlValue, vars: Map[String, String]): Either[CollectorFailure, walk.DataTreeWalkOperator[A]]
}
