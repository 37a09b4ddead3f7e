/*
 * Starts or restarts checking, cancelling any pending check and scheduling a new one.
 */
package daldatix.collector.actors

case object StartMonitorResourceUtilization
