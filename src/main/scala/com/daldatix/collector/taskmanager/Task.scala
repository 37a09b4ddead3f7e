package com.daldatix.collector.taskmanager

import java.util.UUID

import com.daldatix.DeviceInfo
import com.daldatix.collector.clients.CredentialSet

/**
 * A unit of work in a job. Its name goes into the task's result.
 */
trait Task {
  def taskId: String
  def name: String
}

trait DeviceTask extends Task {
  def deviceInfo: DeviceInfo
}

trait CollectorTask extends Task {
  def collectorId: String
}

object Task {
  def newId(): String = UUID.randomUUID().toString
}

case class AddDeviceTask(deviceInfo: DeviceInfo, taskId: String) extends DeviceTask {
  override def name: String = "AddDevice"
}

case class RemoveDeviceTask(deviceInfo: DeviceInfo, taskId: String) extends DeviceTask {
  override def name: String = "RemoveDevice"
}

case class SuspendMonitoringTask(deviceInfo: DeviceInfo, reason: Option[String], taskId: String) extends DeviceTask {
  override def name: String = "SuspendMonitoring"
}

case class ResumeMonitoringTask(deviceInfo: DeviceInfo, taskId: String) extends DeviceTask {
  override def name: String = "ResumeMonitoring"
}

/**
 * Internal only: never read from or written to the task server.
 */
case class StartMonitoringTask(deviceInfo: DeviceInfo, taskId: String = Task.newId()) extends DeviceTask {
  override def name: String = "StartMonitoring"
}

/**
 * Internal only: never read from or written to the task server.
 */
case class StopMonitoringTask(deviceInfo: DeviceInfo, taskId: String = Task.newId()) extends DeviceTask {
  override def name: String = "StopMonitoring"
}

case class RestartCollectorTask(collectorId: String, taskId: String = Task.newId()) extends CollectorTask {
  override def name: String = "RestartCollector"
}

case class UpdateCredentialSetTask(collectorId: String, credentialsData: Seq[CredentialSet], taskId: String = Task.newId()) extends CollectorTask {
  override def name: String = "UpdateCredentialSet"
}
