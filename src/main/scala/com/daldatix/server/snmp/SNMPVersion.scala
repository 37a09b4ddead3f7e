/*
 * Names the three SNMP protocol versions; each carries the SNMP4J version code that is set on a
 * session's target.
 */
package com.daldatix.server.snmp

import org.snmp4j.mp.SnmpConstants

sealed abstract class SNMPVersion(private[snmp] val code: Int)

object SNMPVersion {
  case object VERSION_1 extends SNMPVersion(SnmpConstants.version1)
  case object VERSION_2C extends SNMPVersion(SnmpConstants.version2c)
  case object VERSION_3 extends SNMPVersion(SnmpConstants.version3)
}
