package daldatix.collector.actors

import akka.actor.{Actor, ActorLogging, Props}
import akka.stream.ActorMaterializer
import com.daldatix.DeviceInfo
import com.daldatix.boot.config.Configuration
import daldatix.collector.clients.CredentialsManager

class HttpActor(device: DeviceInfo, credentialsManager: CredentialsManager, config: Configuration, protocol: String)(implicit materializer: ActorMaterializer) extends Actor with ActorLogging {
  override def receive: Receive = ??? // issue #4
}

object HttpActor {
  def props(device: DeviceInfo, credentialsManager: CredentialsManager, config: Configuration, protocol: String)(implicit materializer: ActorMaterializer): Props =
    Props(new HttpActor(device, credentialsManager, config, protocol))

  def name(protocol: String) = s"$protocol-actor"
}
