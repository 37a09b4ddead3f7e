package daldatix.collector.actors

import akka.actor.{Actor, ActorLogging, Props}
import akka.routing.RoundRobinPool
import com.daldatix.DeviceInfo
import com.daldatix.boot.config.Configuration
import daldatix.collector.clients.{CollectorSnmpClient, CredentialsManager}
import daldatix.collector.commands.hardcoded.HardcodedSnmpCommandsFactory

/**
  * This actor delegates execution of remote SNMP calls to round-robin pool of [[SnmpExecutor]]s.
  *
  * Its initial state is [[snmpNotFound]].
  *
  * Once it receives a request for [[HardcodedSnmpCommandsFactory.SnmpInterrogationOperation]] to execute,
  * it tries to see if SNMP is configured on the current device,
  * and responds with a successful [[OperationResponse]] denoting the result (encapsulated in a [[Right]] instance).
  *
  * If the SNMP configuration wasn't found on the device,
  * the actor remains on [[snmpNotFound]] state.
  *
  * Once SNMP configuration is found on the device, the actor transitions to [[snmpFound]] state to handle non interrogation requests.
  *
  * @param device             The device for which the snmp requests are executed.
  * @param credentialsManager A [[CredentialsManager]] instance.
  * @param config             A [[Configuration]] instance.
  */
class SnmpActor(device: DeviceInfo, credentialsManager: CredentialsManager, config: Configuration) extends Actor with ActorLogging {
  val concurrencyLevel = config.getInt("collector.clients.snmp.concurrency-level")

  // downstream router to handle concurrent communication
  val snmpExecutor = context.actorOf(RoundRobinPool(concurrencyLevel).props(SnmpExecutor.props(device, credentialsManager, config)), s"${SnmpExecutor.name}-${device.deviceId}")

  override def preStart(): Unit = {
    // Every message goes to snmpNotFound from the start. Receive itself matches nothing, so
    // without this switch all requests would be unhandled.
    context.become(snmpNotFound)
  }

  def snmpNotFound: Receive = {
    case OperationRequest(command, HardcodedSnmpCommandsFactory.SnmpInterrogationOperation, vars) =>
      val client = new CollectorSnmpClient(device, credentialsManager, config)
      val connection = client.testConnection
      // A failed test leaves the actor in snmpNotFound, so the next interrogation tries again.
      // Other requests stay unhandled until a test succeeds.
      if (connection)
        context.become(snmpFound)

      // The reply is always a Right. A false value means no SNMP was found, not an error.
      sender ! OperationResponse(command, Right(connection), vars)
  }

  // Interrogations are still answered here: the executors take SNMP operations only, and a device
  // is interrogated again after a client failure.
  def snmpFound: Receive = snmpNotFound orElse {
    // Forward keeps the original sender, so executors reply straight to the requester.
    case op: OperationRequest[_] => snmpExecutor forward op
  }

  override def receive: Receive = Map.empty
}

object SnmpActor {
  def props(device: DeviceInfo, credentialsManager: CredentialsManager, config: Configuration): Props = {
    Props(new SnmpActor(device, credentialsManager, config))
  }

  def name = "snmp-actor"
}
