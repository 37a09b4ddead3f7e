package daldatix.collector.clients.snmp

/**
 * What an SNMP operation returns; csv is the text an operation with string output gives.
 */
sealed trait SnmpResponse {
  def oid: String
  def csv: String
}

case class SnmpScalarResponse(oid: String, value: String) extends SnmpResponse {
  override def csv: String = s"$oid,$value"
}

/**
 * Each row holds the row's index, then its column values.
 */
case class SnmpTableResponse(oid: String, rows: List[List[String]]) extends SnmpResponse {
  override def csv: String = rows.map(_.mkString(",")).mkString("\n")
}
