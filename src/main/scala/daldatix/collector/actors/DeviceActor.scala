package daldatix.collector.actors

import akka.actor.{Actor, ActorLogging, ActorRef, Cancellable, Props}
import akka.stream.ActorMaterializer
import com.daldatix.boot.config.Configuration
import com.daldatix.DeviceInfo
import com.daldatix.collector.taskmanager.{StartMonitoringTask, SuspendMonitoringTask}
import com.daldatix.metrics.MetricMessage
import daldatix.collector.clients.{ClientActors, ClientActorsFactory, CollectorClientActors, CredentialsManager}
import daldatix.collector.commands.execution.MonitoringCommandExecutionResult
import daldatix.collector.errors.{CollectorErrorHandler, HandleGeneralError, HandleInterrogationCommandError, HandleMonitoringCommandError}
import daldatix.collector.interrogation.{Interrogator, InterrogatorFailedResult, InterrogatorSuccessResult}
import daldatix.collector.knowledge.KnowledgeBase

import scala.concurrent.duration._

/**
 * Calling ClientsInfo() without an argument builds a new CollectorClientActors each time, so two
 * default instances never share the same clients object.
 */
case class ClientsInfo(clients: ClientActors = new CollectorClientActors())

/**
  * A message used to notify various consumers that there is a DeviceActor restart
  * and they might want to act by resending data
  * @param device The device whose DeviceActor has been restarted
  * @param consumer A consumer actor which in turn can send the message to each of its children to notify of DeviceActor restart
  * @param throwable a Throwable which caused the restart
  */
case class DeviceActorRestarted(device: DeviceInfo, consumer: ActorRef, throwable: Throwable)

class DeviceActor(device: DeviceInfo, consumer: ActorRef, deviceRegistryActor: ActorRef, knowledgeBase: KnowledgeBase, config: Configuration,
                  credentialsManager: CredentialsManager) extends Actor with ActorLogging {
  import context.dispatcher

  implicit val materializer = ActorMaterializer()(context)

  val clients: ClientActors = new ClientActorsFactory(context, credentialsManager, config).create(device)
  val errorHandler = context.actorOf(CollectorErrorHandler.props(consumer), CollectorErrorHandler.name)
  val resourceChecker = context.actorOf(ResourceUtilizationChecker.props(device, self,
    duration("collector.resource-utilization.check-frequency"),
    ResourceMetricsData.ResourceMetricNames.keys.map(resource => resource -> config.getDouble(s"collector.resource-utilization.thresholds.$resource")).toMap,
    duration("collector.resource-utilization.window-size")), ResourceUtilizationChecker.name(device.deviceId))
  val monitoringInterval = duration("collector.monitoring.interval")

  // The device as its last interrogation found it
  var taggedDevice = device
  var suspended = false
  var monitoringTick: Option[Cancellable] = None

  override def postStop(): Unit = monitoringTick.foreach(_.cancel())

  override def receive: Receive = {
    case job: InterrogateDevice =>
      // The interrogator answers its sender, this actor.
      context.actorOf(Interrogator.props(knowledgeBase, clients), Interrogator.name(device.deviceId)) ! job

    case InterrogatorSuccessResult(tags, _, failures) =>
      taggedDevice = device.copy(tags = tags)
      // The whole command failure, not its client failure: a device that doesn't serve one of the
      // protocols tried would otherwise be interrogated again without end.
      failures.foreach(failure => errorHandler ! HandleInterrogationCommandError(taggedDevice, failure.failure, consumer))
      deviceRegistryActor ! InterrogationSuccess(taggedDevice, consumer)
      self ! StartMonitoring

    case InterrogatorFailedResult(failure) =>
      // A failed interrogator waits for another request; the next interrogation makes a new one.
      context.stop(sender())
      deviceRegistryActor ! InterrogationFailure(device, consumer, failure)
      errorHandler ! HandleGeneralError(device, failure, consumer)

    case StartMonitoring =>
      monitoringTick.foreach(_.cancel())
      // The first run waits an interval too, so a device whose monitoring fails and whose
      // interrogation succeeds is tried at most once an interval.
      monitoringTick = Some(context.system.scheduler.schedule(monitoringInterval, monitoringInterval, self, RunMonitoringJobs(device, consumer)))
      resourceChecker ! StartMonitorResourceUtilization

    case RunMonitoringJobs(_, _) =>
      if (!suspended) knowledgeBase.getMonitoringCommands(taggedDevice.tags).foreach { command =>
        context.actorOf(PerCommandActor.props(taggedDevice, clients), PerCommandActor.name(device.deviceId, command.meta.name)) ! ExecuteCommand(command)
      }

    case CollectionCommandSuccess(_, _, MonitoringCommandExecutionResult(metrics)) =>
      consumer ! ReportMetric(taggedDevice, metrics)
      resourceChecker ! MetricMessage(metrics.toList, taggedDevice.tags)

    case CollectionCommandFailure(_, _, failure) =>
      errorHandler ! HandleMonitoringCommandError(taggedDevice, failure.cause, consumer)

    case SuspendMonitoring | _: SuspendMonitoringTask =>
      log.info(s"Monitoring of device ${device.fullName} suspended")
      suspended = true

    case ResumeMonitoring | _: StartMonitoringTask =>
      log.info(s"Monitoring of device ${device.fullName} resumed")
      suspended = false
  }

  private def duration(path: String): FiniteDuration = config.getDuration(path).toMillis.millis
}

object DeviceActor {
  val namePrefix = "device-actor"

  def props(device: DeviceInfo, consumer: ActorRef, deviceRegistryActor: ActorRef, knowledgeBase: KnowledgeBase, config: Configuration,
            credentialsManager: CredentialsManager): Props =
    Props(new DeviceActor(device, consumer, deviceRegistryActor, knowledgeBase, config, credentialsManager))
}
