/*
 * Sealed marker type with three singleton client kinds: SSH, SNMP and HTTP.
 */
package daldatix.collector.clients

sealed trait CollectorClientType

object SshClientType extends CollectorClientType

object SnmpClientType extends CollectorClientType

object HttpClientType extends CollectorClientType
