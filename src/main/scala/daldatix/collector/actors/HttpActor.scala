package daldatix.collector.actors

import akka.actor.{Actor, ActorLogging, Props}
import akka.http.scaladsl.Http
import akka.http.scaladsl.model.HttpRequest
import akka.pattern.pipe
import akka.stream.ActorMaterializer
import com.daldatix.{DeviceInfo, HttpConnectionType}
import com.daldatix.boot.config.Configuration
import daldatix.collector.clients.CredentialsManager

/**
 * The device's HTTP (or HTTPS) client. Operations go to an [[HttpExecutor]], which builds a request
 * per credential and sends them back here, through [[PerHttpRequestActor]]s, to be run.
 */
class HttpActor(device: DeviceInfo, credentialsManager: CredentialsManager, config: Configuration, protocol: String)(implicit materializer: ActorMaterializer) extends Actor with ActorLogging {
  import context.dispatcher

  val httpExecutor = context.actorOf(
    HttpExecutor.props(device, credentialsManager, config.getInt("collector.clients.http.concurrency-level"), HttpConnectionType(protocol), self),
    HttpExecutor.name(protocol, device.deviceId))

  override def receive: Receive = {
    case op: OperationRequest[_] => httpExecutor forward op
    // A failed request reaches the sender as Status.Failure, which the executor reports.
    case request: HttpRequest => Http(context.system).singleRequest(request) pipeTo sender()
  }
}

object HttpActor {
  def props(device: DeviceInfo, credentialsManager: CredentialsManager, config: Configuration, protocol: String)(implicit materializer: ActorMaterializer): Props =
    Props(new HttpActor(device, credentialsManager, config, protocol))

  def name(protocol: String) = s"$protocol-actor"
}
