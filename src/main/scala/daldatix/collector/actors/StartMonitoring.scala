/*
 * Declares a field-free singleton case object, which can be matched by identity in pattern
 * matches.
 */
package daldatix.collector.actors

case object StartMonitoring
