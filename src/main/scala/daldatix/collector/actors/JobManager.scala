package daldatix.collector.actors

import java.util.UUID

import akka.actor.{Actor, ActorLogging, ActorRef, Cancellable, Props, Status}
import akka.pattern.pipe
import com.daldatix.boot.Environment
import com.daldatix.collector.taskmanager.ServerResponses.GetJobsResponse
import com.daldatix.collector.taskmanager.{InterrogationResultValue, JobResult, TaskManagerClient, TaskSuccess}

import scala.concurrent.Future
import scala.concurrent.duration._

/**
 * Takes the collector's jobs from the task server and hands each to a [[PerJobActor]], which reports
 * the job's result back here to be sent to the server.
 */
class JobManager(env: Environment, taskManagerClient: TaskManagerClient, registryActor: ActorRef) extends Actor with ActorLogging {
  import JobManager._
  import context.dispatcher

  val collectorId = env.config.getString("collector.id")
  val pollInterval = env.config.getDuration("collector.server.poll-interval").toMillis.millis
  var polling: Option[Cancellable] = None

  override def postStop(): Unit = polling.foreach(_.cancel())

  override def receive: Receive = {
    case InitializeCollector =>
      log.info(s"Collector $collectorId polls the task server every $pollInterval")
      polling = Some(context.system.scheduler.schedule(Duration.Zero, pollInterval, self, PollJobs))

    case PollJobs => taskManagerClient.getJobs() pipeTo self

    case GetJobsResponse(jobs) =>
      jobs.sortBy(-_.priority.level).foreach { job =>
        val jobId = UUID.randomUUID().toString
        log.info(s"Job $jobId: ${job.tasks.map(_.name).mkString(", ")}")
        context.actorOf(Props(new PerJobActor(self, registryActor, collectorId, jobId, job.tasks)), s"job-$jobId")
      }

    case Status.Failure(e) => log.warning(s"Polling the task server failed: ${e.getMessage}")

    case ReportJob(jobResult) =>
      // A job actor reports once, when all its tasks are done.
      context.stop(sender())
      // The added devices go to the server before the result that names them.
      val devices = jobResult.tasks.collect { case TaskSuccess(_, _, _, Some(InterrogationResultValue(device))) => device }
      Future.sequence(devices.map(taskManagerClient.insertDevice))
        .flatMap(_ => taskManagerClient.submitJobResult(jobResult))
        .failed.foreach(e => log.error(e, s"Reporting job ${jobResult.jobId} failed"))
  }
}

object JobManager {
  case class ReportJob(jobResult: JobResult)

  private case object PollJobs

  val name = "job-manager"

  def props(env: Environment, taskManagerClient: TaskManagerClient, registryActor: ActorRef): Props =
    Props(new JobManager(env, taskManagerClient, registryActor))
}
