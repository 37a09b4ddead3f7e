package daldatix.collector.knowledge

import scala.io.Source

case class SnmpInterrogationInfo(vendor: String, model: Option[String])

/**
 * Vendor and model by sysObjectID, read once from the data file. Keys are dotted OIDs without a
 * leading dot, as the SNMP session prints them.
 */
class SnmpInterrogationDB {
  private val entries: Map[String, SnmpInterrogationInfo] = {
    val source = Source.fromInputStream(getClass.getResourceAsStream("/kb/snmp/sysobjectids.csv"), "UTF-8")
    try {
      source.getLines().map(_.trim).filterNot(line => line.isEmpty || line.startsWith("#")).map { line =>
        // The limit -1 keeps an empty last field, so "oid,vendor," has no model
        val Array(oid, vendor, model) = line.split(",", -1).map(_.trim)
        oid -> SnmpInterrogationInfo(vendor, Some(model).filter(_.nonEmpty))
      }.toMap
    } finally source.close()
  }

  def getInterrogationInfo(sysObjectId: String): Option[SnmpInterrogationInfo] = entries.get(sysObjectId)
}
