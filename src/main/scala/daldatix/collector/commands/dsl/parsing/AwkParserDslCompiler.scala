/*
 * Turns AWK script text into String-input monitoring or interrogation parsers. Each call always
 * returns Right, wrapping the script and its name with a new CollectorAwkParser, so no script
 * check happens here.
 */
package daldatix.collector.commands.dsl.parsing

import daldatix.collector.commands.parsing.awk.{ AwkInterrogationParser, AwkMonitoringParser, CollectorAwkParser }
import daldatix.collector.commands.parsing.{ InterrogationParser, MonitoringParser }
import daldatix.collector.utils.CollectorFailure

import scala.reflect.runtime.universe.{ TypeTag, typeTag }

class AwkParserDslCompiler extends CollectorParserDslCompiler[String] {
  override def compileMonitoringParser(scriptName: String, dsl: String): Either[CollectorFailure, MonitoringParser[String]] = {
    Right(new AwkMonitoringParser(new CollectorAwkParser(), scriptName, dsl ))
  }
  override def compileInterrogationParser(scriptName: String, dsl: String): Either[CollectorFailure, InterrogationParser[String]] = {
    Right(new AwkInterrogationParser(new CollectorAwkParser(), scriptName, dsl ))
  }

  /**
   * Reports String as the runtime input type, matching the type parameter given to
   * CollectorParserDslCompiler.
   */
  override def inputType: TypeTag[String] = typeTag[String]
}

object AwkParserDslCompiler {
  val PARSER_NAME = "AWK"
}
