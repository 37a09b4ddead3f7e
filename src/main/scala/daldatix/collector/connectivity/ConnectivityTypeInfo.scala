package daldatix.collector.connectivity

/**
 * Type of connectivity that is used to connect to the device
 */
sealed trait ConnectivityTypeInfo

/**
 * Sealed, so every connectivity type lives in this file and matches get exhaustiveness checks.
 */
case object UnknownConnectivityType extends ConnectivityTypeInfo

case object SSHConnectivityType extends ConnectivityTypeInfo
