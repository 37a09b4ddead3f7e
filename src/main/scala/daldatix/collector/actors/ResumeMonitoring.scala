/*
 * Sent to the device actor once a check no longer calls for stopping monitoring.
 */
package daldatix.collector.actors

case object ResumeMonitoring
