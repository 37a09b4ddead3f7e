package daldatix.collector.commands.remote

/**
 * An operation runs only on a device that has all of its required tags.
 */
trait RemoteOperation {
  def requiredTags: Map[String, String]
}

case class SshOperation(command: String) extends RemoteOperation {
  override def requiredTags: Map[String, String] = Map("ssh" -> "true")
}

sealed trait SnmpOutputMode

/**
 * The response as CSV text.
 */
case object SnmpCsvMode extends SnmpOutputMode

/**
 * The response object itself.
 */
case object SnmpValueMode extends SnmpOutputMode

trait SnmpOperation extends RemoteOperation {
  def oid: String
  def outputMode: SnmpOutputMode

  override def requiredTags: Map[String, String] = Map("snmp" -> "true")
}

case class SnmpScalarOperation(oid: String, outputMode: SnmpOutputMode = SnmpValueMode) extends SnmpOperation

/**
 * No columns means every column of the table.
 */
case class SnmpTableOperation(oid: String, columns: Array[Int] = Array(), outputMode: SnmpOutputMode = SnmpValueMode) extends SnmpOperation

/**
 * The url is a template of the path (or ":port/path"); the device's address is put before it.
 */
case class HttpOperation(url: String, protocol: String, method: String, headers: Map[String, String], body: Option[String]) extends RemoteOperation {
  override def requiredTags: Map[String, String] = Map()
}
