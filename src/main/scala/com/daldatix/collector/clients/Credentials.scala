/*
 * Models the kinds of login secrets a collector can hold, with one case class per kind. Each class
 * reports its kind through `type`, which returns one of the constants in the Credentials object. A
 * CredentialSet groups several of these secrets together with the subnets they apply to.
 */
package com.daldatix.collector.clients

import com.daldatix.dataobjects.net.Subnet

/**
 * type is a def, not a field, so the JSON formats of the case classes don't write it twice.
 */
trait Credentials {
  def name: String
  def `type`: String
}

/**
 * The kind codes. Changing one changes what the `type` of its matching case class reports.
 */
object Credentials {
  val SshUserPassword = "SSH_USER_PASSWORD"
  val SshPublicKey = "SSH_PUBLIC_KEY"
  val SNMPV1 = "SNMP_V1"
  val SNMPV2c = "SNMP_V2C"
  val SNMPV3 = "SNMP_V3"
  val SimpleApiKey = "API_KEY"
  val PrivilegedPassword = "PRIVILEGED_PASSWORD"
  val BasicAuthentication = "BASIC_AUTHENTICATION"
}

case class SshUsernamePasswordCredentials(name: String, username: String, password: String) extends Credentials {
  override def `type`: String = Credentials.SshUserPassword
}

case class SshKeyCredentials(name: String, username: String, privateKey: String, passphrase: String) extends Credentials {
  override def `type`: String = Credentials.SshPublicKey
}

/**
 * Same fields as SnmpV2cCredentials; only the `type` it reports tells the two apart.
 */
case class SnmpV1Credentials(name: String, readCommunity: String, writeCommunity: String) extends Credentials {
  override def `type`: String = Credentials.SNMPV1
}

case class SnmpV2cCredentials(name: String, readCommunity: String, writeCommunity: String) extends Credentials {
  override def `type`: String = Credentials.SNMPV2c
}

case class SnmpV3Credentials(name: String, securityName: String, authProtocol: String, authPassphrase: String,
                             privProtocol: String, privPassphrase: String) extends Credentials {
  override def `type`: String = Credentials.SNMPV3
}

case class ApiKey(name: String, key: String) extends Credentials {
  override def `type`: String = Credentials.SimpleApiKey
}

case class HttpBasicAuthentication(name: String, user: String, password: String) extends Credentials {
  override def `type`: String = Credentials.BasicAuthentication
}

case class PrivilegedPasswordCredentials(name: String, password: String) extends Credentials {
  override def `type`: String = Credentials.PrivilegedPassword
}

/**
 * The credentials are offered to every device whose address is in one of the subnets.
 */
case class CredentialSet(id: Long, name: String, credentials: List[Credentials], subnets: List[Subnet])
