package daldatix.collector.actors

import akka.actor.{Actor, ActorLogging, ActorRef, Props}
import com.daldatix.boot.Environment
import com.daldatix.collector.taskmanager.{JobResult, TaskManagerClient}

class JobManager(env: Environment, taskManagerClient: TaskManagerClient, registryActor: ActorRef) extends Actor with ActorLogging {
  override def receive: Receive = ??? // issue #6
}

object JobManager {
  case class ReportJob(jobResult: JobResult)

  val name = "job-manager"

  def props(env: Environment, taskManagerClient: TaskManagerClient, registryActor: ActorRef): Props =
    Props(new JobManager(env, taskManagerClient, registryActor))
}
