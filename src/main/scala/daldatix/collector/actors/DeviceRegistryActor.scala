package daldatix.collector.actors

import java.util.UUID

import akka.actor.{Actor, ActorLogging, ActorRef, Props}
import com.daldatix.DeviceInfo
import com.daldatix.boot.Environment
import com.daldatix.collector.taskmanager._
import daldatix.collector.clients.CredentialsManager
import daldatix.collector.knowledge.KnowledgeBase

case class DeviceAdded(device: DeviceInfo)
case class DeviceAddingFailed(deviceId: String, t: Throwable)
case class DeviceRemoved(deviceId: String)
case class DeviceRemovingFailed(deviceId: String, t: Throwable)

/**
 * Carries out the tasks of jobs on the collector's devices, whose actors live under its
 * [[CollectionCommandActor]], and answers each task's sender.
 */
class DeviceRegistryActor(env: Environment, reporter: ActorRef, knowledgeBase: KnowledgeBase, credentialsManager: CredentialsManager) extends Actor with ActorLogging {
  var collectionCommandActor = newCollectionCommandActor()
  var devices = Map[String, DeviceInfo]()
  // Who asked to add a device, by device id, until its first interrogation ends
  var adding = Map[String, ActorRef]()

  override def receive: Receive = {
    case task: AddDeviceTask =>
      // Known from now on, so that it can be removed even while its interrogation goes on.
      devices += task.deviceInfo.deviceId -> task.deviceInfo
      adding += task.deviceInfo.deviceId -> sender()
      collectionCommandActor ! InterrogateDevice(task.deviceInfo, reporter)

    // Later interrogations, after failures or a restart, answer no one.
    case InterrogationSuccess(device, _) =>
      adding.get(device.deviceId).foreach(_ ! DeviceAdded(device))
      adding -= device.deviceId
    case InterrogationFailure(device, _, failure) =>
      adding.get(device.deviceId).foreach(_ ! DeviceAddingFailed(device.deviceId, failure))
      adding -= device.deviceId

    case RemoveDeviceTask(device, _) =>
      if (devices.contains(device.deviceId)) {
        collectionCommandActor ! StopMonitoringTask(device)
        devices -= device.deviceId
        sender() ! DeviceRemoved(device.deviceId)
      } else sender() ! DeviceRemovingFailed(device.deviceId, new NoSuchElementException(s"Device ${device.fullName} is not on this collector"))

    case task: SuspendMonitoringTask =>
      collectionCommandActor ! task
      sender() ! TaskSuccess(task.taskId, task.name, s"Monitoring of device ${task.deviceInfo.fullName} suspended")

    case task: ResumeMonitoringTask =>
      collectionCommandActor ! StartMonitoringTask(task.deviceInfo)
      sender() ! TaskSuccess(task.taskId, task.name, s"Monitoring of device ${task.deviceInfo.fullName} resumed")

    case task: UpdateCredentialSetTask =>
      credentialsManager.update(task.credentialsData)
      sender() ! TaskSuccess(task.taskId, task.name, s"${task.credentialsData.size} credential sets updated")

    case task: RestartCollectorTask =>
      sender() ! TaskSuccess(task.taskId, task.name, "Collector restarted")
      // Stopping it stops every device actor under it, with their clients and monitoring.
      context.stop(collectionCommandActor)
      collectionCommandActor = newCollectionCommandActor()
      devices.values.foreach(collectionCommandActor ! InterrogateDevice(_, reporter))
  }

  // The name of a stopped one may not be free yet.
  private def newCollectionCommandActor() =
    context.actorOf(CollectionCommandActor.props(env, self, knowledgeBase, credentialsManager), s"${CollectionCommandActor.name}-${UUID.randomUUID()}")
}

object DeviceRegistryActor {
  val name = "device-registry-actor"

  def props(env: Environment, reporter: ActorRef, knowledgeBase: KnowledgeBase, credentialsManager: CredentialsManager): Props =
    Props(new DeviceRegistryActor(env, reporter, knowledgeBase, credentialsManager))
}
