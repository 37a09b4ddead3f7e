/*
 * Defines a sealed family of messages that each carry a device: a generic text message and a
 * connection-failure message.
 */
package com.daldatix.collector

import com.daldatix.{ConnectionType, DeviceInfo}

sealed trait ReporterMessage{
  def device: DeviceInfo
}

case class GenericReporterMessage(override val device: DeviceInfo, message: String) extends ReporterMessage

/**
 * connectionType defaults to None when the kind of connection is not supplied.
 */
case class ClientConnectionFailureMessage(override val device: DeviceInfo, message: String, connectionType: Option[ConnectionType] = None) extends ReporterMessage
