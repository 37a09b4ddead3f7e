/*
 * models a device with a required id and ip address plus free-form string tags that can be
 * queried, and a closed set of connection types whose http variants can be picked from a protocol
 * string.
 */
package com.daldatix

/**
 * holds basic information on a device
 */
case class DeviceInfo(deviceId: String, name: String, ipAddress: String, tags: Map[String, String] = Map()) {

	require(deviceId != null, "device id may not be null")
	require(ipAddress != null, "ip address may not be null")
	
	//alternative constructor that defaults the tags to an empty map
	def this(deviceId: String, name: String, ipAddress: String) = {
		this(deviceId, name, ipAddress, Map())
	}
	
	def containsAttributes(attributes: (String, String)*) = {
		// true only if every given pair appears in tags with the same key and value, e.g. tags
		// os->linux passes ("os","linux") but fails ("os","win"); no arguments gives true.
		attributes.foldLeft(true) { (r, kv) => tags.exists(_ == kv) && r }
	}
	
	def containsAttributeKeys(attributeKeys: String*) = {
		// checks keys only, ignoring their values; no arguments gives true.
		attributeKeys.foldLeft(true) { (r, k) => tags.contains(k) && r }
	}
	
	def fullName = s"$name ($ipAddress)"
}

sealed trait ConnectionType { val name: String }
object ConnectionType {
  val values = Set(SnmpConnection, SshConnection, HttpConnection, HttpsConnection)
}
case object SnmpConnection extends ConnectionType { override val name = "Snmp" }
case object SshConnection extends ConnectionType { override val name = "Ssh" }
sealed trait HttpConnectionType extends ConnectionType
case object HttpConnection extends HttpConnectionType { override val name = "Http" }
case object HttpsConnection extends HttpConnectionType { override val name = "Https" }

object HttpConnectionType {
  def apply(protocol: String): HttpConnectionType = {
    // matching is exact and case-sensitive, so "HTTP" or any other string throws a MatchError.
    protocol match {
      case "http" => HttpConnection
      case "https" => HttpsConnection
    }
  }
}
