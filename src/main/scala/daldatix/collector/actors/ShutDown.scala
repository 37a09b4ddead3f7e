/*
 * Declares ShutDown, a singleton carrying no data, so every reference is the same instance.
 */
package daldatix.collector.actors

case object ShutDown
