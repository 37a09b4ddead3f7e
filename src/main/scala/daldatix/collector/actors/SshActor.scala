package daldatix.collector.actors

import akka.actor.{Actor, ActorLogging, Props}
import com.daldatix.DeviceInfo
import com.daldatix.boot.config.Configuration
import daldatix.collector.clients.CredentialsManager

class SshActor(device: DeviceInfo, credentialsManager: CredentialsManager, config: Configuration) extends Actor with ActorLogging {
  override def receive: Receive = ??? // issue #4
}

object SshActor {
  def props(device: DeviceInfo, credentialsManager: CredentialsManager, config: Configuration): Props =
    Props(new SshActor(device, credentialsManager, config))

  def name = "ssh-actor"
}
