package daldatix.collector.clients

import akka.actor.ActorRef
import com.daldatix.ConnectionType
import daldatix.collector.commands.remote.RemoteOperation

trait ClientActors {
  def clientActor(operation: RemoteOperation): ActorRef
}

case class CollectorClientActors(actors: Map[ConnectionType, ActorRef] = Map()) extends ClientActors {
  override def clientActor(operation: RemoteOperation): ActorRef = ??? // issue #4
}
