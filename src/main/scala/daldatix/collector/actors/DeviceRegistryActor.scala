package daldatix.collector.actors

import akka.actor.{Actor, ActorLogging, ActorRef, Props}
import com.daldatix.DeviceInfo
import com.daldatix.boot.Environment
import daldatix.collector.clients.CredentialsManager
import daldatix.collector.knowledge.KnowledgeBase

case class DeviceAdded(device: DeviceInfo)
case class DeviceAddingFailed(deviceId: String, t: Throwable)
case class DeviceRemoved(deviceId: String)
case class DeviceRemovingFailed(deviceId: String, t: Throwable)

class DeviceRegistryActor(env: Environment, reporter: ActorRef, knowledgeBase: KnowledgeBase, credentialsManager: CredentialsManager) extends Actor with ActorLogging {
  override def receive: Receive = ??? // issue #6
}

object DeviceRegistryActor {
  val name = "device-registry-actor"

  def props(env: Environment, reporter: ActorRef, knowledgeBase: KnowledgeBase, credentialsManager: CredentialsManager): Props =
    Props(new DeviceRegistryActor(env, reporter, knowledgeBase, credentialsManager))
}
