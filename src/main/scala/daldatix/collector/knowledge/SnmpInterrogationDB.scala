package daldatix.collector.knowledge

case class SnmpInterrogationInfo(vendor: String, model: Option[String])

class SnmpInterrogationDB {
  def getInterrogationInfo(sysObjectId: String): Option[SnmpInterrogationInfo] = ??? // issue #5
}
