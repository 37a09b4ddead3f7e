/*
 * Routes device messages to one backoff-supervised child actor per device, looked up by a name
 * built from the deviceId. An InterrogateDevice creates that child only when the knowledge base is
 * ready and credentials exist for the device's IP address, and then forwards the job to it.
 * Otherwise the job is re-sent to this actor one second later. Stop, suspend and start tasks and
 * other CollectionCommandMessages only look up an existing child, so they rely on an earlier
 * interrogation having created it. With no child, they are sent to dead letters and an error is
 * logged.
 */
package daldatix.collector.actors

import akka.actor._
import akka.pattern.{Backoff, BackoffSupervisor}
import akka.stream.ActorMaterializer
import com.daldatix.DeviceInfo
import com.daldatix.boot.Environment
import com.daldatix.boot.config.Configuration
import com.daldatix.collector.taskmanager.{StartMonitoringTask, StopMonitoringTask, SuspendMonitoringTask}
import daldatix.collector.clients.CredentialsManager
import daldatix.collector.commands.CollectorCommand
import daldatix.collector.commands.execution.CommandExecutionResult
import daldatix.collector.knowledge.KnowledgeBase
import daldatix.collector.utils.{CommandFailure, DeviceInterrogationFailure}

import scala.concurrent.duration._

// @formatter:off
case class CollectionCommandSuccess   (override val device: DeviceInfo, job: CollectorCommand, commandResult: CommandExecutionResult)   extends CollectionCommandResultMessage
case class CollectionCommandFailure   (override val device: DeviceInfo, job: CollectorCommand, failure: CommandFailure)               extends CollectionCommandResultMessage
case class CollectionCommandResult    (collectionCommandResultMessage: CollectionCommandResultMessage, consumer: ActorRef)

case class RunMonitoringJobs  (device: DeviceInfo, consumer: ActorRef)  extends MonitoringJobMessage
case class InterrogateDevice  (device: DeviceInfo, consumer: ActorRef)  extends InterrogationJobMessage
case class RetryInterrogateDevice (device: DeviceInfo, consumer: ActorRef) extends InterrogationJobMessage

case class InterrogationSuccess   (device: DeviceInfo, consumer: ActorRef)                                extends InterrogationResultMessage
case class InterrogationFailure   (device: DeviceInfo, consumer: ActorRef, failure: DeviceInterrogationFailure)  extends InterrogationResultMessage
// @formatter:on

object CollectionCommandActor {
  val name = "collection-command-actor"

  def props(env: Environment, deviceRegistryActor: ActorRef, knowledgeBase: KnowledgeBase, credentialsManager: CredentialsManager): Props =
    Props(new CollectionCommandActor(env, deviceRegistryActor, knowledgeBase, credentialsManager))
}

class CollectionCommandActor(val env: Environment, val deviceRegistryActor: ActorRef, val knowledgeBase: KnowledgeBase, val credentialsManager: CredentialsManager)
  extends Actor
  with ActorLogging {

  val config: Configuration = env.config
  /**
   * The dispatcher is passed explicitly to scheduleOnce when a not-ready interrogation is re-sent.
   */
  implicit val ec = context.dispatcher
  implicit val materializer = ActorMaterializer()(context)

  override def receive: Receive = {

    case job@InterrogateDevice(deviceInfo,consumer) =>
      if (knowledgeBase.ready && credentialsManager.hasCredentialsForDevice(deviceInfo.ipAddress)) {
        createDeviceActor(deviceInfo, consumer)
        // forward keeps the original sender, so the device actor can reply to the requester
        // directly and not to this router.
        deviceActor(deviceInfo) forward job
      }
      else {
        // not ready yet: resend the request to ourselves later, keeping the original sender
        context.system.scheduler.scheduleOnce(1.second, self, job)(ec, sender())
      }

    case task:StopMonitoringTask =>{
      val deviceInfo = task.deviceInfo
      val deviceActorRef = deviceActor(deviceInfo)
      log.info(s"Stop Monitoring device ${deviceInfo.fullName}, Stopping actor ${deviceActorRef.path.name}")
      // The ref is the per-device supervisor, so stopping it also stops the device actor under it.
      // Later messages for the device go to dead letters until another InterrogateDevice recreates
      // it.
      context.stop(deviceActorRef)
    }

    case task:SuspendMonitoringTask =>{
      val deviceInfo = task.deviceInfo
      log.info(s"Suspend Monitoring device ${deviceInfo.fullName}")
      deviceActor(deviceInfo) forward task
    }

    case task:StartMonitoringTask =>{
      val deviceInfo = task.deviceInfo
      log.info(s"Start Monitoring device ${deviceInfo.fullName}")
      deviceActor(deviceInfo) forward task
    }

    // This matches last, so InterrogateDevice is handled by its own case above.
    // RetryInterrogateDevice, the result messages and RunMonitoringJobs all end up here and are
    // routed by their device field.
    case message: CollectionCommandMessage => deviceActor(message.device) forward message
  }

  private def createDeviceActor(device:DeviceInfo, consumer: ActorRef) {
    // Repeated interrogations of the same device reuse the existing supervisor instead of creating
    // a second child under the same name.
    if (context.child(deviceActorNameSupervisor(device)).isEmpty) {
      // Restarts the device actor only after it fails. The delay starts at 3 seconds and roughly
      // doubles per restart (3, 6, 12, 24), capped at 30 seconds, with up to 20% random extra.
      val supervisor = BackoffSupervisor.props(
        Backoff.onFailure(
          DeviceActor.props(device, consumer, deviceRegistryActor, knowledgeBase, config, credentialsManager),
          deviceActorName(device),
          3.seconds,
          30.seconds,
          0.2
        )
      )
      context.actorOf(supervisor, name=deviceActorNameSupervisor(device))
    }
  }

  private def deviceActorName(device:DeviceInfo) =
    s"${DeviceActor.namePrefix}-${device.deviceId}"

  private def deviceActorNameSupervisor(device:DeviceInfo) =
    s"${deviceActorName(device)}-supervisor"

  /**
   * Returns the supervisor rather than the device actor itself; the supervisor passes received
   * messages on to its child.
   */
  private def deviceActor(device:DeviceInfo): ActorRef = {
    context.child(deviceActorNameSupervisor(device)) match {
      case Some(actor) => actor
      case None =>
        log.error(s"Error: device ${device.fullName} not exists.")
        context.system.deadLetters
    }
  }
}

/**
 * Sealed, so every routed message type is declared here; device is what the router uses to pick
 * the child.
 */
sealed trait CollectionCommandMessage {
  val device: DeviceInfo
}

sealed trait InterrogationJobMessage extends CollectionCommandMessage
sealed trait MonitoringJobMessage extends CollectionCommandMessage
sealed trait CollectionCommandResultMessage extends CollectionCommandMessage
sealed trait InterrogationResultMessage extends InterrogationJobMessage
