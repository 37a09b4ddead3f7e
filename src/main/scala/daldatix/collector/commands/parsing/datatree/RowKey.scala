package daldatix.collector.commands.parsing.datatree

/**
 * What a value of a row becomes in the parser's result.
 */
sealed trait RowKey

case object DoubleValueKey extends RowKey

case class ComplexValueKey(name: String) extends RowKey

case class TagKey(name: String) extends RowKey

/**
 * A value that transformations may read and that the result leaves out.
 */
case class TemporaryVariableKey(name: String) extends RowKey
