/*
 * Declares a field-less case class whose instances all compare equal.
 */
package daldatix.collector.actors

case class DeviceListRequest()
