package com.daldatix.server.snmp

sealed trait SNMPCredentials

/**
 * Only the read community is used: the library reads and never sets.
 */
sealed abstract class SNMPCommunityCredentials(val readCommunity: String, val writeCommunity: String, val retries: Int, val timeout: Long) extends SNMPCredentials

class SNMPV1Credentials(readCommunity: String, writeCommunity: String, retries: Int, timeout: Long) extends SNMPCommunityCredentials(readCommunity, writeCommunity, retries, timeout)

class SNMPV2cCredentials(readCommunity: String, writeCommunity: String, retries: Int, timeout: Long) extends SNMPCommunityCredentials(readCommunity, writeCommunity, retries, timeout)

/**
 * Protocols are MD5 or SHA for authentication and DES or AES (128) for privacy; an empty protocol
 * lowers the security level (no privacy, or neither).
 */
class SNMPV3Credentials(val securityName: String, val authProtocol: String, val authPassphrase: String, val privProtocol: String, val privPassphrase: String) extends SNMPCredentials
