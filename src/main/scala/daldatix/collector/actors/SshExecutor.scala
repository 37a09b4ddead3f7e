/*
 * Runs SSH operations for one device as an actor with two behaviours. It starts in
 * `sshNotRegistered`, where the first `SshOperation` request tries to build a
 * `CollectorSshClient`. Later requests then go through `sshRegistered`, which executes each
 * command on that client and replies to the sender. Requests whose command is not an
 * `SshOperation` match no case in either behaviour.
 */
package daldatix.collector.actors

import akka.actor.{Actor, ActorLogging, Props}
import com.daldatix.DeviceInfo
import com.daldatix.SshConnection
import com.daldatix.boot.config.Configuration
import daldatix.collector.clients.{ CollectorSshClient, CredentialsManager }
import daldatix.collector.commands.remote.SshOperation
import daldatix.collector.utils.ClientConnectionFailure

class SshExecutor(device: DeviceInfo, credentialsManager: CredentialsManager, config: Configuration) extends Actor with ActorLogging {

  override def receive: Receive = sshNotRegistered

  // Connects on the first SSH request, then re-sends that request to the connected state
  def sshNotRegistered: Receive = {
    case request @ OperationRequest(commandName, command: SshOperation, variables) ⇒
      val client = new CollectorSshClient(device, credentialsManager, config)

      // On failure the actor keeps its unregistered behaviour, so the next request builds and
      // tries a fresh client.
      if (client.isConnected) {
        context.become(sshRegistered(client))
        // `forward` keeps the original sender, so the reply from `sshRegistered` goes back to the
        // requester and not to this actor.
        self forward request
      } else {
        val commandResult = Left(ClientConnectionFailure(SshConnection, new Exception("Creating SSH client failed.")))
        sender() ! OperationResponse(commandName, commandResult, variables)
      }
  }

  def sshRegistered(client: CollectorSshClient): Receive = {
    case OperationRequest(commandName, command: SshOperation, variables) ⇒
      val commandResult = client.execute(command.command)
      sender() ! OperationResponse(commandName, commandResult, variables)
  }
}

object SshExecutor {

  def props(device: DeviceInfo, credentialsManager: CredentialsManager, config: Configuration): Props =
    // Every executor made through these props runs on the dispatcher configured as
    // `akka.blocking-io-dispatcher`.
    Props(new SshExecutor(device, credentialsManager, config)).withDispatcher("akka.blocking-io-dispatcher")

  def name: String = "ssh-executor"
}
