package daldatix.collector.device

import daldatix.collector.connectivity.ConnectivityTypeInfo

/**
 * Contains a set of attributes describing the type of the device
 * @param attributes a map of type attributes
 * @param connectivity a set of objects describing how connectivity should be established with the device
 */
case class DeviceTypeInfo(attributes: Map[String, String], connectivity: Set[ConnectivityTypeInfo]) {
	/**
	 * True only if every pair matches exactly; a missing key fails, and passing no pairs gives
	 * true.
	 */
	def containsAttributes(keyVals: (String, String)*) = keyVals.forall({
		case (key, value) => {
			attributes.get(key).contains(value)
		}
	})
}

object DeviceTypeInfo {
	/**
	 * No attributes, so any non-empty query fails.
	 */
	def apply() = new DeviceTypeInfo(Map(), Set())
}

object Attributes {
	val Product = "product"
	val Vendor = "vendor"
	val Version = "version"
	val HighAvailability = "high-availability"
}
