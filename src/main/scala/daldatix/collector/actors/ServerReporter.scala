package daldatix.collector.actors

import akka.actor.{Actor, ActorLogging, Props}
import com.daldatix.collector.ReporterMessage
import com.daldatix.collector.taskmanager.TaskManagerClient
import com.daldatix.metrics.MetricMessage

import scala.concurrent.Future

/**
 * A message that the consumer of a device's results turns into a report to the server.
 */
trait ConsumerReportMessage

/**
 * Sends devices' metrics and messages to the task server. A report the server doesn't take is
 * logged and dropped.
 */
class ServerReporter(taskManagerClient: TaskManagerClient) extends Actor with ActorLogging {
  import context.dispatcher

  override def receive: Receive = {
    case ReportMetric(device, metrics) =>
      // The server files the metrics under the device these tags name.
      report(taskManagerClient.submitMetrics(MetricMessage(metrics.toList, Map("deviceId" -> device.deviceId, "ipAddress" -> device.ipAddress))))
    case message: ReporterMessage =>
      report(taskManagerClient.submitMessage(message))
  }

  private def report(submitted: Future[_]): Unit =
    submitted.failed.foreach(e => log.error(e, "Report to the task server failed"))
}

object ServerReporter {
  val name = "server-reporter"

  def props(taskManagerClient: TaskManagerClient): Props = Props(new ServerReporter(taskManagerClient))
}
