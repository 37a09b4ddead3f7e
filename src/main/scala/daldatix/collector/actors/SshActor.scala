package daldatix.collector.actors

import akka.actor.{Actor, ActorLogging, Props}
import akka.routing.RoundRobinPool
import com.daldatix.DeviceInfo
import com.daldatix.boot.config.Configuration
import daldatix.collector.clients.{CollectorSshClient, CredentialsManager}
import daldatix.collector.commands.hardcoded.HardcodedSshCommandsFactory.SshInterrogationOperation
import daldatix.collector.commands.remote.SshOperation

/**
 * [[SnmpActor]]'s twin for SSH: answers [[SshInterrogationOperation]] with Right(whether a login
 * succeeds), and once one has, hands SSH operations to a round-robin pool of [[SshExecutor]]s, each
 * holding a session of its own.
 */
class SshActor(device: DeviceInfo, credentialsManager: CredentialsManager, config: Configuration) extends Actor with ActorLogging {
  val concurrencyLevel = config.getInt("collector.clients.ssh.concurrency-level")

  val sshExecutor = context.actorOf(RoundRobinPool(concurrencyLevel).props(SshExecutor.props(device, credentialsManager, config)), s"${SshExecutor.name}-${device.deviceId}")

  override def receive: Receive = sshNotFound

  /**
   * Also answered once SSH is found, since the executors take SSH operations only and a device is
   * interrogated again after a client failure.
   */
  def sshNotFound: Receive = {
    case OperationRequest(command, SshInterrogationOperation, vars) =>
      // This client only tests the login; the executors log in for themselves.
      val client = new CollectorSshClient(device, credentialsManager, config)
      val connected = client.isConnected
      client.disconnect()
      if (connected)
        context.become(sshFound)
      sender ! OperationResponse(command, Right(connected), vars)
  }

  def sshFound: Receive = sshNotFound orElse {
    // Forward keeps the original sender, so executors reply straight to the requester.
    case op @ OperationRequest(_, _: SshOperation, _) => sshExecutor forward op
  }
}

object SshActor {
  def props(device: DeviceInfo, credentialsManager: CredentialsManager, config: Configuration): Props =
    Props(new SshActor(device, credentialsManager, config))

  def name = "ssh-actor"
}
