/*
 * Turns the YAML text of one command file into a monitoring or interrogation command, or into a
 * CollectorFailure for the first field that is missing or has the wrong shape. compile reads the
 * top-level fields and hands each entry of steps to compileStep. compileStep picks an operation
 * compiler and a parser compiler from two maps by their type strings and compiles the operation.
 * It then has fitParser match the parser to the operation's output type, and compiles the parser
 * as the command's kind asks. Each YAML read goes through field, which answers a Left instead of
 * throwing.
 */
package daldatix.collector.knowledge

import com.daldatix.EitherHelper
import daldatix.collector.clients.snmp.SnmpResponse
import daldatix.collector.commands._
import daldatix.collector.commands.dsl.YamlParser
import daldatix.collector.commands.dsl.parsing.{AwkParserDslCompiler, CollectorParserDslCompiler}
import daldatix.collector.commands.dsl.remote.{HttpOperationDslCompiler, RemoteOperationDslCompiler, SnmpOperationDslCompiler}
import daldatix.collector.commands.parsing.{InterrogationParser, MonitoringParser}
import daldatix.collector.commands.parsing.datatree.types.xml.XmlDataTreeParserDslCompiler
import daldatix.collector.commands.remote.{RemoteOperation, SnmpCsvMode, SnmpOperation, SshOperation}
import daldatix.collector.utils.{CollectorFailure, GenericFailure, YamlHelper}
import net.jcazevedo.moultingyaml.{YamlArray, YamlObject, YamlString, YamlValue}

import scala.reflect.runtime.universe.{TypeTag, typeOf, typeTag}

/**
 * Compiles the text of one command file into a command: each step's operation and parser by the
 * DSL compilers their types name.
 */
class CommandFileCompiler(yamlParser: YamlParser) {

  import CommandFileCompiler._

  /**
   * Keyed by each compiler's OPERATION_NAME, so a step's remote type must equal one of these keys
   * exactly, case included. The SNMP and HTTP compilers share this class's yamlParser.
   */
  private val operationCompilers: Map[String, RemoteOperationDslCompiler[_]] = Map(
    SshOperationDslCompiler.OPERATION_NAME -> SshOperationDslCompiler,
    SnmpOperationDslCompiler.OPERATION_NAME -> new SnmpOperationDslCompiler(yamlParser),
    HttpOperationDslCompiler.OPERATION_NAME -> new HttpOperationDslCompiler(yamlParser))

  /**
   * Keyed by PARSER_NAME; the parser type of a step that is not a key here fails as wrong in
   * compileStep.
   */
  private val parserCompilers: Map[String, CollectorParserDslCompiler[_]] = Map(
    AwkParserDslCompiler.PARSER_NAME -> new AwkParserDslCompiler,
    XmlDataTreeParserDslCompiler.PARSER_NAME -> XmlDataTreeParserDslCompiler(yamlParser))

  /**
   * If any field read or any step fails, the for-comprehension stops there and compile answers
   * that Left. If EitherHelper.reduce answers a Left for the steps, compile answers it too.
   */
  def compile(text: String): Either[CollectorFailure, CollectorCommand] = for {
    yaml <- yamlParser.parse(text).right
    name <- field(yaml, KEY_NAME)({ case YamlString(s) => s }).right
    // The upper-case names are matched as constants, so only the exact strings "monitoring" and
    // "interrogation" pass. "Monitoring", for instance, is reported as a wrong type.
    kind <- field(yaml, KEY_TYPE)({ case YamlString(s@(TYPE_MONITORING | TYPE_INTERROGATION)) => s }).right
    comment <- field(yaml, KEY_COMMENT, Some(""))({ case YamlString(s) => s }).right
    requiredTags <- field(yaml, KEY_REQUIRED_TAGS, Some(Map[String, String]()))({
      // The guard refuses the whole map if any key or value is not a string. Without it, the
      // collect below would silently drop such pairs.
      case YamlObject(tags) if tags.forall { case (k, v) => k.isInstanceOf[YamlString] && v.isInstanceOf[YamlString] } =>
        tags.collect { case (YamlString(k), YamlString(v)) => k -> v }
    }).right
    stepsYaml <- field(yaml, KEY_STEPS)({ case YamlArray(steps) => steps }).right
    steps <- EitherHelper.reduce(stepsYaml.map(compileStep(name, kind == TYPE_MONITORING, _))).right
  } yield kind match {
    // compileStep makes only monitoring steps when the flag is true, so this collect keeps every
    // step.
    case TYPE_MONITORING => CollectorMonitoringCommand(
      CollectorMonitoringCommandMetadata(name, comment, requiredTags),
      steps.toList.collect { case step: CollectorMonitoringCommandStep[_] => step })
    // Only "interrogation" can reach here, since the type read above admits no third value.
    case _ => CollectorInterrogationCommand(
      CollectorInterrogationCommandMetadata(name, comment, requiredTags),
      steps.toList.collect { case step: CollectorInterrogationCommandStep[_] => step })
  }

  /**
   * The remote part is read and compiled in full before the parser is looked at, so an operation
   * error is reported even when the parser is also wrong.
   */
  private def compileStep(name: String, monitoring: Boolean, yaml: YamlValue): Either[CollectorFailure, CollectorCommandStep[_]] = for {
    remote <- field(yaml, KEY_REMOTE)({ case remote: YamlObject => remote }).right
    operationCompiler <- field(remote, KEY_TYPE)({ case YamlString(t) if operationCompilers.contains(t) => operationCompilers(t) }).right
    operationDsl <- field(remote, KEY_DSL)({ case YamlString(s) => s }).right
    operation <- operationCompiler.compile(operationDsl).right
    parser <- field(yaml, KEY_PARSER)({ case parser: YamlObject => parser }).right
    parserCompiler <- field(parser, KEY_TYPE)({ case YamlString(t) if parserCompilers.contains(t) => parserCompilers(t) }).right
    parserDsl <- field(parser, KEY_DSL)({ case YamlString(s) => s }).right
    // Needs both the compiled operation, whose SNMP output mode matters, and the operation
    // compiler's declared output type.
    fittedCompiler <- fitParser(operation, operationCompiler.outputType, parserCompiler).right
    step <- compileParser(name, monitoring, operation, fittedCompiler, parserDsl).right
  } yield step

  /**
   * The parser must take what the operation gives; an SNMP operation with string output gives its
   * CSV text, so a parser of text is put on the response's csv.
   */
  private def fitParser(operation: RemoteOperation, outputType: TypeTag[_], parserCompiler: CollectorParserDslCompiler[_]): Either[CollectorFailure, CollectorParserDslCompiler[_]] = {
    // Only an SnmpOperation in SnmpCsvMode counts as giving CSV text.
    val csvOutput = operation match {
      case snmp: SnmpOperation => snmp.outputMode == SnmpCsvMode
      case _ => false
    }
    val fitted =
      // The cast rests on the =:= check just made on the compiler's input type.
      if (csvOutput && parserCompiler.inputType.tpe =:= typeOf[String]) new SnmpCsvParserDslCompiler(parserCompiler.asInstanceOf[CollectorParserDslCompiler[String]])
      else parserCompiler

    // Types must be equal, not merely conforming. An SSH operation gives String, so only a parser
    // whose input type is String passes, and any other is refused with both types in the message.
    if (fitted.inputType.tpe =:= outputType.tpe) Right(fitted)
    else Left(GenericFailure(s"The operation gives ${outputType.tpe} but the parser takes ${fitted.inputType.tpe}"))
  }

  /**
   * The type parameter lets a compiler of unknown input type be called. The monitoring flag picks
   * both which parser is compiled and which step class wraps it.
   */
  private def compileParser[A](name: String, monitoring: Boolean, operation: RemoteOperation, compiler: CollectorParserDslCompiler[A], dsl: String): Either[CollectorFailure, CollectorCommandStep[_]] =
    if (monitoring) compiler.compileMonitoringParser(name, dsl).right.map(CollectorMonitoringCommandStep(operation, _))
    else compiler.compileInterrogationParser(name, dsl).right.map(CollectorInterrogationCommandStep(operation, _))

  /**
   * The order of cases matters. A present but unreadable value fails as wrong even when a default
   * exists, so a comment that is not a string is an error rather than "". Only an absent key falls
   * back to the default.
   */
  private def field[A](yaml: YamlValue, key: String, default: Option[A] = None)(read: PartialFunction[YamlValue, A]): Either[CollectorFailure, A] =
    YamlHelper.getYamlValue(yaml, key) match {
      case Some(value) if read.isDefinedAt(value) => Right(read(value))
      case None if default.isDefined => Right(default.get)
      case Some(value) => Left(GenericFailure(s"'$key' is wrong: $value"))
      case None => Left(GenericFailure(s"'$key' is missing"))
    }
}

object CommandFileCompiler {
  private val KEY_NAME = "name"
  private val KEY_TYPE = "type"
  private val KEY_COMMENT = "comment"
  private val KEY_REQUIRED_TAGS = "requiredTags"
  private val KEY_STEPS = "steps"
  private val KEY_REMOTE = "remote"
  private val KEY_PARSER = "parser"
  private val KEY_DSL = "dsl"
  /**
   * Matched as constants in compile's type read and in its yield.
   */
  private val TYPE_MONITORING = "monitoring"
  private val TYPE_INTERROGATION = "interrogation"

  /**
   * An SSH operation's script is the command line itself.
   */
  private object SshOperationDslCompiler extends RemoteOperationDslCompiler[String] {
    /**
     * The key for this compiler in operationCompilers; a remote type of "ssh" would not match.
     */
    val OPERATION_NAME = "SSH"

    /**
     * Never fails: the whole script text becomes the SSH operation.
     */
    override def compile(dsl: String): Either[CollectorFailure, RemoteOperation] = Right(SshOperation(dsl))

    override def outputType: TypeTag[String] = typeTag[String]
  }

  /**
   * Parsers of text made parsers of SNMP responses, fed the responses' CSV.
   */
  private class SnmpCsvParserDslCompiler(textCompiler: CollectorParserDslCompiler[String]) extends CollectorParserDslCompiler[SnmpResponse] {
    /**
     * Compiles with the text compiler, so its errors come back unchanged, then wraps the result.
     * Each parse passes the response's csv along with the same time and variables.
     */
    override def compileMonitoringParser(scriptName: String, dsl: String): Either[CollectorFailure, MonitoringParser[SnmpResponse]] =
      textCompiler.compileMonitoringParser(scriptName, dsl).right.map { parser =>
        new MonitoringParser[SnmpResponse] {
          override def parse(data: SnmpResponse, time: Long, variables: Map[String, String]) = parser.parse(data.csv, time, variables)
        }
      }

    override def compileInterrogationParser(scriptName: String, dsl: String): Either[CollectorFailure, InterrogationParser[SnmpResponse]] =
      textCompiler.compileInterrogationParser(scriptName, dsl).right.map { parser =>
        new InterrogationParser[SnmpResponse] {
          override def parse(data: SnmpResponse, time: Long, variables: Map[String, String]) = parser.parse(data.csv, time, variables)
        }
      }

    /**
     * This is the type fitParser compares with the operation's output type after wrapping.
     */
    override def inputType: TypeTag[SnmpResponse] = typeTag[SnmpResponse]
  }
}
