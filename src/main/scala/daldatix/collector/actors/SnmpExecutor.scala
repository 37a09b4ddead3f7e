/*
 * Executes SNMP operations for one device with a client built once per executor and reused for
 * every request, replying with the result alongside the echoed command and vars; requests without
 * an SnmpOperation go unhandled.
 */
package daldatix.collector.actors

import akka.actor.{Actor, ActorLogging, Props}
import com.daldatix.DeviceInfo
import com.daldatix.boot.config.Configuration
import daldatix.collector.clients.{CollectorSnmpClient, CredentialsManager}
import daldatix.collector.commands.remote._

class SnmpExecutor(device: DeviceInfo, credentialsManager: CredentialsManager, config: Configuration) extends Actor with ActorLogging {
  val client = new CollectorSnmpClient(device, credentialsManager, config)

  override def receive: Receive = {
    case OperationRequest(command, op: SnmpOperation, vars) =>
      val result = client.execute(op)
      // Through SnmpActor's forward and the pool router, sender is the original requester.
      sender ! OperationResponse(command, result, vars)
  }
}

object SnmpExecutor {
  def props(device: DeviceInfo, credentialsManager: CredentialsManager, config: Configuration): Props = {
    Props(new SnmpExecutor(device, credentialsManager, config))
  }

  def name = "snmp-executor"
}
