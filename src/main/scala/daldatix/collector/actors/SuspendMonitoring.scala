/*
 * Sent to the device actor when a check reports that monitoring should stop.
 */
package daldatix.collector.actors

case object SuspendMonitoring
