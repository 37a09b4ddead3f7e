package daldatix.collector.actors

import akka.actor.{Actor, ActorLogging, ActorRef, Props}
import com.daldatix.boot.config.Configuration
import com.daldatix.DeviceInfo
import daldatix.collector.clients.{ClientActors, CollectorClientActors, CredentialsManager}
import daldatix.collector.knowledge.KnowledgeBase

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
  override def receive: Receive = ??? // issue #6
}

object DeviceActor {
  val namePrefix = "device-actor"

  def props(device: DeviceInfo, consumer: ActorRef, deviceRegistryActor: ActorRef, knowledgeBase: KnowledgeBase, config: Configuration,
            credentialsManager: CredentialsManager): Props =
    Props(new DeviceActor(device, consumer, deviceRegistryActor, knowledgeBase, config, credentialsManager))
}
