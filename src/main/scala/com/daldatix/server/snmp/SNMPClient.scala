package com.daldatix.server.snmp

import java.net.InetAddress

import org.snmp4j.mp.MPv3
import org.snmp4j.security.SecurityProtocols.SecurityProtocolSet
import org.snmp4j.security._
import org.snmp4j.smi.{OID, OctetString, UdpAddress}
import org.snmp4j.transport.DefaultUdpTransportMapping
import org.snmp4j.{CommunityTarget, Snmp, Target, UserTarget}

class SNMPClient {
  /**
   * Nothing is sent yet: SNMP over UDP has no connection, so a wrong address or credential shows
   * only when the session's first request goes unanswered.
   */
  def getSession(ipAddress: String, port: Int, version: SNMPVersion, credentials: SNMPCredentials): SNMPSession = {
    val address = new UdpAddress(InetAddress.getByName(ipAddress), port)
    val snmp = new Snmp(new DefaultUdpTransportMapping())
    val target: Target[UdpAddress] = credentials match {
      case c: SNMPCommunityCredentials =>
        val t = new CommunityTarget[UdpAddress](address, new OctetString(c.readCommunity))
        t.setRetries(c.retries)
        t.setTimeout(c.timeout)
        t
      case c: SNMPV3Credentials => userTarget(snmp, address, c)
    }
    target.setVersion(version.code)
    snmp.listen()
    new SNMPSession(snmp, target)
  }

  private def userTarget(snmp: Snmp, address: UdpAddress, c: SNMPV3Credentials): Target[UdpAddress] = {
    def protocol(name: String, known: Map[String, OID]) = Some(name).filter(_.nonEmpty).map(n => known(n.toUpperCase))
    val auth = protocol(c.authProtocol, Map("MD5" -> AuthMD5.ID, "SHA" -> AuthSHA.ID))
    val priv = protocol(c.privProtocol, Map("DES" -> PrivDES.ID, "AES" -> PrivAES128.ID))
    val name = new OctetString(c.securityName)

    // A USM of this session's own in place of SNMP4J's global one, so sessions with different users
    // don't share it; maxCompatibility because the default set leaves out MD5 and SHA.
    val usm = new USM(new SecurityProtocols(SecurityProtocolSet.maxCompatibility), new OctetString(MPv3.createLocalEngineID()), 0)
    usm.addUser(new UsmUser(name, auth.orNull, passphrase(auth, c.authPassphrase), priv.orNull, passphrase(priv, c.privPassphrase)))
    snmp.getMessageDispatcher.removeMessageProcessingModel(snmp.getMessageProcessingModel(MPv3.ID))
    snmp.getMessageDispatcher.addMessageProcessingModel(new MPv3(usm))

    val target = new UserTarget[UdpAddress]()
    target.setAddress(address)
    target.setSecurityName(name)
    target.setSecurityLevel(if (auth.isEmpty) SecurityLevel.NOAUTH_NOPRIV else if (priv.isEmpty) SecurityLevel.AUTH_NOPRIV else SecurityLevel.AUTH_PRIV)
    target
  }

  private def passphrase(protocol: Option[OID], text: String) = protocol.map(_ => new OctetString(text)).orNull
}
