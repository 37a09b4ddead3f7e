/*
 * Timer message the checker sends itself; each one runs a check and schedules the next.
 */
package daldatix.collector.actors

case object Check
