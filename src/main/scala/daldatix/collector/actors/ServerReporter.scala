package daldatix.collector.actors

import akka.actor.{Actor, ActorLogging, Props}
import com.daldatix.collector.taskmanager.TaskManagerClient

/**
 * A message that the consumer of a device's results turns into a report to the server.
 */
trait ConsumerReportMessage

class ServerReporter(taskManagerClient: TaskManagerClient) extends Actor with ActorLogging {
  override def receive: Receive = ??? // issue #6
}

object ServerReporter {
  val name = "server-reporter"

  def props(taskManagerClient: TaskManagerClient): Props = Props(new ServerReporter(taskManagerClient))
}
