package com.daldatix.collector.taskmanager

import com.daldatix.DeviceInfo

sealed trait TaskResult {
  def taskId: String
  def taskName: String
  def message: String
}

case class TaskSuccess(taskId: String, taskName: String, message: String, logOutput: Option[TaskResultValue] = None) extends TaskResult

case class TaskFailure(taskId: String, taskName: String, message: String, throwable: Option[String]) extends TaskResult

/**
 * What a successful task hands back to the job manager beside its message.
 */
trait TaskResultValue

/**
 * The device as its interrogation found it, tags included.
 */
case class InterrogationResultValue(device: DeviceInfo) extends TaskResultValue
