/*
 * Picks the client actor for a remote operation by connection type. SSH operations and the SSH
 * interrogation object go to the SSH actor, SNMP ones go to the SNMP actor, and an HTTP operation
 * goes to the actor of its protocol.
 */
package daldatix.collector.clients

import akka.actor.ActorRef
import com.daldatix.{ConnectionType, HttpConnectionType, SnmpConnection, SshConnection}
import daldatix.collector.commands.hardcoded.HardcodedSnmpCommandsFactory.SnmpInterrogationOperation
import daldatix.collector.commands.hardcoded.HardcodedSshCommandsFactory.SshInterrogationOperation
import daldatix.collector.commands.remote.{HttpOperation, RemoteOperation, SnmpOperation, SshOperation}

trait ClientActors {
  def clientActor(operation: RemoteOperation): ActorRef
}

case class CollectorClientActors(actors: Map[ConnectionType, ActorRef] = Map()) extends ClientActors {
  /**
   * Map.apply throws NoSuchElementException when no actor is held for the type, and the default
   * empty map holds none.
   */
  override def clientActor(operation: RemoteOperation): ActorRef = operation match {
    case _: SshOperation | SshInterrogationOperation => actors(SshConnection)
    case _: SnmpOperation | SnmpInterrogationOperation => actors(SnmpConnection)
    case http: HttpOperation => actors(HttpConnectionType(http.protocol))
  }
}
