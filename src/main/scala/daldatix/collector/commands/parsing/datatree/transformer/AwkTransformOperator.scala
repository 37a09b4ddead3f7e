/*
 * Runs awk code over one data-tree row: each row entry becomes an awk variable named by its key
 * kind, the script runs through the collector awk parser, and its trimmed output is the
 * transformed value.
 */
package daldatix.collector.commands.parsing.datatree.transformer

import daldatix.collector.commands.parsing.awk.CollectorAwkParser
import daldatix.collector.commands.parsing.datatree.{ComplexValueKey, DoubleValueKey, Row, RowKey, TagKey, TemporaryVariableKey}
import daldatix.collector.utils.CollectorFailure

case class AwkTransformOperator(awkParser: CollectorAwkParser, awkCode: String) extends DataTreeRowTransformOperator {
  override def eval(row: Row, time: Long): Either[CollectorFailure, String] = awkParser.runScript("transform", " ", awkCode, toAwkVariables(row), time).right.map(_.trim)

  private def toAwkVariables(row: Row): Map[String, String] = {
    row.map({
      // For example, a tag key named host becomes tag.host, and the double value key becomes
      // double.
      case (k, v) => AwkTransformOperator.toAwkVariable(k) -> v
    })
  }

}

object AwkTransformOperator {
  def toAwkVariable(key: RowKey): String = key match {
    case DoubleValueKey => VARIABLE_DOUBLE
    case k: ComplexValueKey => s"$VARIABLE_COMPLEX${k.name}"
    case k: TagKey => s"$VARIABLE_TAG${k.name}"
    case k: TemporaryVariableKey => s"$VARIABLE_TEMP_VAR${k.name}"
  }

  val VARIABLE_DOUBLE = "double"
  val VARIABLE_COMPLEX = "complex."
  val VARIABLE_TAG = "tag."
  val VARIABLE_TEMP_VAR = "temp."
}
