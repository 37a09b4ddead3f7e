package daldatix.collector.actors

import akka.actor.{Actor, ActorSystem, Props}
import akka.testkit.{ImplicitSender, TestKit}
import com.daldatix.DeviceInfo
import com.daldatix.metrics.DoubleMetric
import daldatix.collector.clients.ClientActors
import daldatix.collector.commands.dsl.parsing.AwkParserDslCompiler
import daldatix.collector.commands.execution.MonitoringCommandExecutionResult
import daldatix.collector.commands.remote.{RemoteOperation, SshOperation}
import daldatix.collector.commands.{CollectorMonitoringCommand, CollectorMonitoringCommandMetadata, CollectorMonitoringCommandStep}
import org.scalatest.{BeforeAndAfterAll, FlatSpecLike, Matchers}

import scala.concurrent.duration._

class PerCommandActorSpec extends TestKit(ActorSystem("PerCommandActorSpec")) with FlatSpecLike with Matchers with ImplicitSender with BeforeAndAfterAll {
  override def afterAll(): Unit = TestKit.shutdownActorSystem(system)

  // A device answering the command texts it knows
  val outputs = Map("ls /sys/class/net" -> "eth0\neth1\n", "cat eth0/rx" -> "10\n", "cat eth1/rx" -> "20\n")
  val ssh = system.actorOf(Props(new Actor {
    def receive = {
      case OperationRequest(name, SshOperation(command), variables) => sender() ! OperationResponse(name, Right(outputs(command)), variables)
    }
  }))
  val clientActors = new ClientActors {
    override def clientActor(operation: RemoteOperation) = ssh
  }

  "PerCommandActor" should "run a step once per value of the variables the step before gives" in {
    val awk = new AwkParserDslCompiler
    def step(command: String, script: String) = CollectorMonitoringCommandStep(SshOperation(command), awk.compileMonitoringParser("rx", script).right.get)
    val command = CollectorMonitoringCommand(CollectorMonitoringCommandMetadata("rx", "", Map()), Seq(
      step("ls /sys/class/net", """{ ifs = ifs sep $1; sep = "," } END { writeVar("if", ifs) }"""),
      step("cat ${if}/rx", """{ writeDoubleMetric("im.name=rx,if=${if}", $1) }""")))
    val device = DeviceInfo("d1", "device", "127.0.0.1")

    system.actorOf(PerCommandActor.props(device, clientActors)) ! ExecuteCommand(command)

    val result = expectMsgType[CollectionCommandSuccess](30.seconds)
    result.device shouldBe device
    result.commandResult.asInstanceOf[MonitoringCommandExecutionResult].metrics.map { case m: DoubleMetric => (m.tags, m.value) } shouldBe
      Set((Map("im.name" -> "rx", "if" -> "eth0"), 10.0), (Map("im.name" -> "rx", "if" -> "eth1"), 20.0))
  }
}
