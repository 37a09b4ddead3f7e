package com.daldatix.server.snmp

sealed trait SNMPVersion

object SNMPVersion {
  case object VERSION_1 extends SNMPVersion
  case object VERSION_2C extends SNMPVersion
  case object VERSION_3 extends SNMPVersion
}

sealed trait SNMPCredentials

class SNMPV1Credentials(val readCommunity: String, val writeCommunity: String, val retries: Int, val timeout: Long) extends SNMPCredentials

class SNMPV2cCredentials(val readCommunity: String, val writeCommunity: String, val retries: Int, val timeout: Long) extends SNMPCredentials

class SNMPV3Credentials(val securityName: String, val authProtocol: String, val authPassphrase: String, val privProtocol: String, val privPassphrase: String) extends SNMPCredentials

class SNMPClient {
  def getSession(ipAddress: String, port: Int, version: SNMPVersion, credentials: SNMPCredentials): SNMPSession = ??? // issue #4
}

class SNMPSession {
  def getSingleValue(oid: String): String = ??? // issue #4

  def getTable(oid: String, columns: String*): List[List[String]] = ??? // issue #4

  def close(): Unit = ??? // issue #4
}
