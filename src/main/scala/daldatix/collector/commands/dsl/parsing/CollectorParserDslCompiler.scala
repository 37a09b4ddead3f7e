package daldatix.collector.commands.dsl.parsing

import daldatix.collector.commands.parsing.{InterrogationParser, MonitoringParser}
import daldatix.collector.utils.CollectorFailure

import scala.reflect.runtime.universe.TypeTag

/**
 * Compiles a parser script of one language into parsers of the input type A.
 */
trait CollectorParserDslCompiler[A] {
  def compileMonitoringParser(scriptName: String, dsl: String): Either[CollectorFailure, MonitoringParser[A]]

  def compileInterrogationParser(scriptName: String, dsl: String): Either[CollectorFailure, InterrogationParser[A]]

  def inputType: TypeTag[A]
}
