/*
 * Sends the first of a list of HTTP requests to a client actor, forwards the single reply it gets
 * to the requestor as an ExpandedResponse with the remaining requests, then stops.
 */
package daldatix.collector.actors

import akka.actor.{Actor, ActorLogging, ActorRef, Props}
import akka.http.scaladsl.model.HttpRequest

class PerHttpRequestActor(originalRequestor: ActorRef, requestor: ActorRef, client: ActorRef, requests: List[HttpRequest], commandName: String, vars: Map[String, String]) extends Actor with ActorLogging {

	override def preStart(): Unit = {
		context.become(waitForResponse)
		// Requests must be non-empty, since head on Nil throws here.
		client ! requests.head
	}
	
	def waitForResponse: Receive = {
		// Any message counts as the reply, whatever its type.
		case x =>
			// Passing requests.tail lets the requestor send the next request, so a list of three
			// leaves two.
			requestor ! ExpandedResponse(x, commandName, vars, originalRequestor, requests.tail)
			context.stop(self)
	}
	
	// Handles nothing; preStart switches to waitForResponse
	override def receive: Receive = Map.empty
	
}

object PerHttpRequestActor {
  def props(originalRequestor: ActorRef, requestor: ActorRef, client: ActorRef, requests: List[HttpRequest], commandName: String, vars: Map[String, String]): Props =
    Props(new PerHttpRequestActor(originalRequestor, requestor, client, requests, commandName, vars))
}

case class ExpandedResponse[A](response: A, commandName: String, vars: Map[String, String], requestor: ActorRef, rest: List[HttpRequest])
