package daldatix.collector.actors

import akka.actor.{ Actor, ActorRef, Props }
import com.daldatix.collector.taskmanager.{ InterrogationResultValue, JobResult, _ }
import com.typesafe.scalalogging.StrictLogging
import daldatix.collector.actors.JobManager.ReportJob
import daldatix.collector.throwableToStackTrace

/**
 * An actor oversees a single job and the different tasks it contains.
 *
 * @param jobId the id of the job.
 * @param tasks the tasks to perform to complete the job.
 */
class PerJobActor(requestor: ActorRef, registryActor: ActorRef, collectorId: String, jobId: String, tasks: Seq[Task]) extends Actor with StrictLogging {

  /**
   * Counts down once per TaskSuccess or TaskFailure received. It and finishedTasks change only
   * inside message handling, one message at a time.
   */
  var pendingTaskCount = tasks.size
  val finishedTasks = scala.collection.mutable.ListBuffer[TaskResult]()

  @throws[Exception](classOf[Exception])
  override def preStart() = {
    tasks.foreach(handleTask)
    // No task result will come for an empty job, so it is reported at once.
    if (tasks.isEmpty) requestor ! ReportJob(JobResult(collectorId, jobId, Nil))
  }

  /**
   * Child names must be unique among siblings, so two tasks with the same taskId in one job make
   * actorOf throw.
   */
  private def handleTask(task: Task) = context.actorOf(Props(new PerTaskActor(jobId, task, registryActor)), s"""job-${jobId}_task-${task.taskId}""")

  def taskComplete(taskResult: TaskResult) = {
    pendingTaskCount -= 1
    finishedTasks += taskResult

    // The job is reported once, when the last result arrives.
    if (pendingTaskCount == 0) requestor ! ReportJob(JobResult(collectorId, jobId, finishedTasks.toList))
  }

  override def receive = {
    case success: TaskSuccess => taskComplete(success)
    case fail: TaskFailure    => taskComplete(fail)
  }
}

class PerTaskActor(jobId: String, task: Task, registryActor: ActorRef) extends Actor {
  @throws[Exception](classOf[Exception])
  override def preStart() = {
    // Replies come back to this actor, which turns device outcomes into task results for the
    // parent.
    registryActor ! task
  }

  override def receive = {
    case DeviceAdded(device) => context.parent ! TaskSuccess(task.taskId, task.name, s"Device ${device.fullName} was added successfully", Option(InterrogationResultValue(device)))
    case DeviceAddingFailed(deviceId, t) => context.parent ! TaskFailure(task.taskId, task.name, s"Device $deviceId adding is failed", throwableToStackTrace(t))
    case DeviceRemoved(deviceId) => context.parent ! TaskSuccess(task.taskId, task.name, s"Device $deviceId was removed")
    case DeviceRemovingFailed(deviceId, t) => context.parent ! TaskFailure(task.taskId, task.name, s"Device $deviceId removing failed", throwableToStackTrace(t))

    // fail or success messages received here are propagated up to the parent
    case success: TaskSuccess => context.parent ! success
    case fail: TaskFailure => context.parent ! fail
  }
}
