/*
 * Turns a YAML text into an SNMP operation. The injected YamlParser parses the text, the operation
 * key picks a scalar get or a table operation, and the optional output key sets the output mode on
 * the operation that is built. Every step returns an Either, so the first CollectorFailure stops
 * the chain and is returned unchanged.
 */
package daldatix.collector.commands.dsl.remote

import daldatix.collector.clients.snmp.SnmpResponse
import daldatix.collector.commands.dsl.YamlParser
import daldatix.collector.commands.remote.{SnmpCsvMode, SnmpOperation, SnmpOutputMode, SnmpScalarOperation, SnmpTableOperation, SnmpValueMode}
import daldatix.collector.utils.{CollectorFailure, GenericFailure}
import net.jcazevedo.moultingyaml.{YamlArray, YamlNumber, YamlString, YamlValue}

import scala.reflect.runtime.universe.{TypeTag, typeTag}

object SnmpOperationDslCompiler {

  val OPERATION_NAME = "SNMP"

  private object Operations {
    val GET = "get"
    val TABLE = "table"
  }

  /**
   * Keys are matched exactly as written, while the values of operation and output are compared
   * after lower-casing.
   */
  private val DSL_KEY_OPERATION = "operation"
  private val DSL_KEY_OUTPUT_MODE = "output"
  private val DSL_VAL_OUTPUT_STRING = "string"
  private val DSL_VAL_OUTPUT_SNMP_VALUE = "snmp_value"
  private val DSL_KEY_OID = "oid"
  private val DSL_KEY_COLUMNS = "columns"
}

class SnmpOperationDslCompiler(yamlParser: YamlParser) extends RemoteOperationDslCompiler[SnmpResponse] {

  import SnmpOperationDslCompiler._

  /**
   * A parse failure short-circuits here, so the YAML-level compile runs only on successfully
   * parsed input.
   */
  override def compile(dsl: String): Either[CollectorFailure, SnmpOperation] = for {
    yaml <- yamlParser.parse(dsl).right
    operation <- compile(yaml).right
  } yield operation

  private def compile(yaml: YamlValue): Either[CollectorFailure, SnmpOperation] = {
    // The match below treats the result as holding one element for each key that is present, in
    // this argument order, so a document without an output key gives a one-element Seq.
    val fields = yaml.asYamlObject.getFields(YamlString(DSL_KEY_OPERATION), YamlString(DSL_KEY_OUTPUT_MODE))

    fields match {
      // With output mode
      case Seq(YamlString(operation), YamlString(output)) =>
        parseSnmpOperation(yaml, operation, output)
      // Without output mode
      case Seq(YamlString(operation)) =>
        parseSnmpOperation(yaml, operation)
      case _ => Left(GenericFailure("Unexpected fields found"))
    }
  }

  private def parseSnmpOperation(yaml: YamlValue, operation: String, outputMode: String = DSL_VAL_OUTPUT_SNMP_VALUE): Either[CollectorFailure, SnmpOperation] = {
    // Only "string", in any letter case, selects CSV mode; any other value, including unknown
    // ones, falls back to value mode.
    val output: SnmpOutputMode = if (outputMode.toLowerCase == DSL_VAL_OUTPUT_STRING) SnmpCsvMode else SnmpValueMode

    if (operation.toLowerCase == Operations.GET) {
      // The mode is set after parsing, overriding whatever mode the parsed operation was
      // constructed with.
      parseSnmpGet(yaml).right.map(op => op.copy(outputMode = output))
    } else if (operation.toLowerCase == Operations.TABLE) {
      parseSnmpTable(yaml).right.map(op => op.copy(outputMode = output))
    } else {
      Left(GenericFailure("Parsing failed", Some(new IllegalArgumentException(s"""Unsupported SNMP operation: ${operation}. Currently daldatix only supported "GET" and "TABLE" operaionts."""))))
    }
  }

  private def parseSnmpGet(yaml: YamlValue): Either[CollectorFailure, SnmpScalarOperation] = {
    val fields = yaml.asYamlObject.getFields(YamlString(DSL_KEY_OID))

    fields match {
      case Seq(YamlString(oid)) => Right(SnmpScalarOperation(oid))
      // A present but non-string oid, such as a bare number, lands here rather than in the missing
      // case.
      case Seq(_) => Left(GenericFailure("oid needs to be string type"))
      case _ => Left(GenericFailure("oid field is missing"))
    }
  }

  private def parseSnmpTable(yaml: YamlValue): Either[CollectorFailure, SnmpTableOperation] = {
    val fields = yaml.asYamlObject.getFields(YamlString(DSL_KEY_OID), YamlString(DSL_KEY_COLUMNS))

    fields match {
      // No columns defined
      case Seq(YamlString(oid)) =>
        Right(SnmpTableOperation(oid))
      // There are columns
      case Seq(YamlString(oid), YamlArray(columnsYaml)) =>
        val columns = columnsYaml.map {
          // For columns: [1, 3] this gives Right(1) and Right(3); an entry like "a" that does not
          // match the Int pattern becomes a Left.
          case YamlNumber(num: Int) => Right(num)
          case _ => Left(GenericFailure("Table columns must be numbers only."))
        }
        com.daldatix.EitherHelper.reduce(columns) match {
          case Left(l) => Left(l)
          case Right(m) => Right(SnmpTableOperation(oid, m.toArray))
        }
      // Also reached when oid is absent or when columns is not a YAML list.
      case _ => Left(GenericFailure("oid needs to be a string and columns a list"))
    }
  }

  override def outputType: TypeTag[SnmpResponse] = typeTag[SnmpResponse]
}
