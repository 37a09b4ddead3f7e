/*
 * Tests DeviceRegistryActor against the local SSH device. Each test starts its own registry with
 * half-second monitoring, a fresh knowledge base and a probe as reporter. The tests cover failing
 * interrogation, failing monitoring, suspension for resource use, and restart.
 */
package daldatix.collector.actors

import akka.actor.{ActorRef, ActorSystem}
import akka.testkit.{ImplicitSender, TestKit, TestProbe}
import com.daldatix.boot.Environment
import com.daldatix.collector.ClientConnectionFailureMessage
import com.daldatix.collector.taskmanager.{AddDeviceTask, RestartCollectorTask, TaskSuccess}
import com.daldatix.{DeviceInfo, SshConnection}
import com.typesafe.config.ConfigFactory
import daldatix.collector.TestSshDevice
import daldatix.collector.clients.CredentialsManager
import daldatix.collector.knowledge.KnowledgeBase
import org.scalatest.{BeforeAndAfterAll, Matchers, WordSpecLike}

import scala.concurrent.duration._

class DeviceRegistryActorSpec extends TestKit(ActorSystem("DeviceRegistryActorSpec")) with ImplicitSender with WordSpecLike with Matchers with BeforeAndAfterAll {
  private val sshDevice = TestSshDevice.start()
  private val device = DeviceInfo("d1", "test device", "127.0.0.1")
  /**
   * Interrogation over SSH can take many seconds, so each wait allows a minute.
   */
  private val long = 60.seconds

  override def afterAll(): Unit = {
    TestKit.shutdownActorSystem(system)
    sshDevice.stop(true)
  }

  /**
   * A registry of devices monitored every half second, reporting to the probe it's given with.
   */
  private def startRegistry(sshPort: Int = sshDevice.getPort, password: String = TestSshDevice.password, settings: String = ""): (ActorRef, TestProbe) = {
    // Resource thresholds of 101 keep suspension out of the tests unless the settings override
    // them.
    val config = ConfigFactory.parseString(
      s"""collector.monitoring.interval = 500ms
         |collector.clients.ssh.port = $sshPort
         |collector.resource-utilization.thresholds {cpu = 101, memory = 101, disk = 101}
         |$settings""".stripMargin).withFallback(ConfigFactory.load())
    val credentials = new CredentialsManager
    credentials.update(List(TestSshDevice.credentials(password)))
    val reporter = TestProbe()
    (system.actorOf(DeviceRegistryActor.props(Environment(config), reporter.ref, new KnowledgeBase(config, credentials), credentials)), reporter)
  }

  /**
   * Adding replies to the sender with DeviceAdded, which carries the tags found by interrogation.
   */
  private def addDevice(registry: ActorRef): DeviceInfo = {
    registry ! AddDeviceTask(device, "add")
    expectMsgType[DeviceAdded](long).device
  }

  "A device registry" should {
    "report a device it can't interrogate as not added, and interrogate it again" in {
      // A wrong password makes SSH login fail, so interrogation finds no tags.
      val (registry, reporter) = startRegistry(password = "wrong")
      registry ! AddDeviceTask(device, "add")
      expectMsgType[DeviceAddingFailed](long).deviceId shouldBe "d1"
      // A report for each failed interrogation, the first and the one after it
      reporter.expectMsgType[ClientConnectionFailureMessage](long).message should include("Can't find any tags")
      // The second report shows the registry tried the device again after the first failure.
      reporter.expectMsgType[ClientConnectionFailureMessage](long)
      system.stop(registry)
    }

    "report a device's failing monitoring, and interrogate it again" in {
      // A server of its own, so stopping it leaves the shared device up for the other tests.
      val ownDevice = TestSshDevice.start()
      val (registry, reporter) = startRegistry(ownDevice.getPort)
      addDevice(registry).tags should contain("ssh" -> "true")
      reporter.expectMsgType[ReportMetric](long)

      ownDevice.stop(true)
      // First the monitoring failure names SSH; the later interrogation failure names no
      // connection type.
      reporter.fishForMessage(long) { case message: ClientConnectionFailureMessage => message.connectionType.contains(SshConnection); case _ => false }
      // With SSH gone, the next interrogation finds no tags.
      reporter.fishForMessage(long) { case message: ClientConnectionFailureMessage => message.connectionType.isEmpty; case _ => false }
      system.stop(registry)
    }

    "suspend a device's monitoring while its resource use is above a threshold, and resume it after" in {
      // A memory threshold of 0 is passed by any memory use, so each check suspends monitoring.
      val (registry, reporter) = startRegistry(settings =
        "collector.monitoring.interval = 1s, collector.resource-utilization {check-frequency = 2s, window-size = 8s, thresholds.memory = 0}")
      addDevice(registry)
      // Records the arrival time of each metric report over 25 seconds.
      val arrivals = reporter.receiveWhile(25.seconds) { case _: ReportMetric => System.currentTimeMillis() }
      // Reports come every second, but not until the samples leave the window once the check
      // suspends them.
      arrivals.sliding(2).map { case Seq(a, b) => b - a }.max should be > 4000L
      system.stop(registry)
    }

    "restart by interrogating and monitoring every device afresh" in {
      val (registry, reporter) = startRegistry()
      addDevice(registry)
      reporter.expectMsgType[ReportMetric](long)
      // The sender of a metric report is the device's actor, watched to see it stop on restart.
      val oldDeviceActor = reporter.lastSender
      watch(oldDeviceActor)

      registry ! RestartCollectorTask("c1", "restart")
      expectMsg(TaskSuccess("restart", "RestartCollector", "Collector restarted"))
      expectTerminated(oldDeviceActor, long)
      // A report from a different sender shows a new device actor was made.
      reporter.fishForMessage(long) { case _: ReportMetric => reporter.lastSender != oldDeviceActor; case _ => false }
      system.stop(registry)
    }
  }
}
