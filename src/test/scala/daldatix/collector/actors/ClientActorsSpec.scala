package daldatix.collector.actors

import akka.actor.ActorSystem
import akka.stream.ActorMaterializer
import akka.testkit.{ImplicitSender, TestKit}
import com.daldatix.DeviceInfo
import com.daldatix.collector.clients.{CredentialSet, Credentials}
import com.daldatix.dataobjects.net.Subnet
import com.typesafe.config.ConfigFactory
import daldatix.collector.clients.{ClientActors, ClientActorsFactory, CredentialsManager}
import daldatix.collector.commands.remote.RemoteOperation
import daldatix.collector.utils.CollectorFailure
import org.scalatest.{BeforeAndAfterAll, FlatSpecLike, Matchers}

import scala.concurrent.duration._

/**
 * Runs operations on a device at 127.0.0.1 as the program does: through the client actors
 * ClientActorsFactory makes for it, each operation sent to the one clientActor picks.
 */
abstract class ClientActorsSpec(name: String) extends TestKit(ActorSystem(name)) with ImplicitSender with FlatSpecLike with Matchers with BeforeAndAfterAll {
  /**
   * Subclasses override this; it is laid over the loaded defaults.
   */
  def settings: String = ""

  /**
   * Lazy, so it is built on first use from the subclass's settings.
   */
  lazy val config = ConfigFactory.parseString(settings).withFallback(ConfigFactory.load())

  implicit val materializer = ActorMaterializer()

  def clients(credentials: Credentials*): ClientActors = {
    val manager = new CredentialsManager
    manager.update(Seq(CredentialSet(1, "lab", credentials.toList, List(Subnet("127.0.0.1/32")))))
    new ClientActorsFactory(system, manager, config).create(DeviceInfo("d1", "device", "127.0.0.1"))
  }

  def run(clients: ClientActors, operation: RemoteOperation): Either[CollectorFailure, Any] = {
    // The reply comes back to the test actor through ImplicitSender; no variables are passed.
    clients.clientActor(operation) ! OperationRequest("command", operation, Map())
    expectMsgType[OperationResponse[Any]](30.seconds).result
  }

  override def afterAll(): Unit = shutdown(system)
}
