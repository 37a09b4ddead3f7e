/*
 * Creates, for one device, four child actors (SSH, SNMP, HTTP and HTTPS) under the given
 * `ActorRefFactory`. They share its credentials manager and configuration. It returns them as
 * `CollectorClientActors`, keyed by connection type. HTTP and HTTPS use the same `HttpActor` props
 * and differ only in the protocol string.
 */
package daldatix.collector.clients

import java.util.UUID

import akka.actor.{ ActorRef, ActorRefFactory }
import akka.stream.ActorMaterializer
import com.daldatix.{ DeviceInfo, HttpConnection, HttpsConnection, SnmpConnection, SshConnection }
import com.daldatix.boot.config.Configuration
import daldatix.collector.actors.{ HttpActor, SnmpActor, SshActor }

class ClientActorsFactory(context: ActorRefFactory, credentialsManager: CredentialsManager, config: Configuration) {

  /**
   * The implicit materializer is passed on only to the two HTTP actors.
   */
  def create(deviceInfo: DeviceInfo)(implicit materializer: ActorMaterializer): ClientActors = {
    val sshActor = context.actorOf(SshActor.props(deviceInfo, credentialsManager, config), actorName(SshActor.name, deviceInfo))
    val snmpActor = context.actorOf(SnmpActor.props(deviceInfo, credentialsManager, config), actorName(SnmpActor.name, deviceInfo))
    val httpActor = createHttpActor("http", deviceInfo)
    val httpsActor = createHttpActor("https", deviceInfo)

    CollectorClientActors(Map(
      SshConnection → sshActor,
      SnmpConnection → snmpActor,
      HttpConnection → httpActor,
      HttpsConnection → httpsActor))
  }

  /**
   * The random UUID keeps sibling names unique, so calling `create` twice for one device does not
   * make `actorOf` reject a duplicate name.
   */
  private def actorName(baseName: String, deviceInfo: DeviceInfo) = s"$baseName-device-${deviceInfo.deviceId}-${UUID.randomUUID}"

  private def createHttpActor(protocol: String, deviceInfo: DeviceInfo)(implicit materializer: ActorMaterializer): ActorRef = {
    context.actorOf(HttpActor.props(deviceInfo, credentialsManager, config, protocol), actorName(HttpActor.name(protocol), deviceInfo))
  }
}
