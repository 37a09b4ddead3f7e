/*
 * Runs the whole collector against a stub task server and a local SSH device. It drives one device
 * through credentials, adding, suspension, resumption and removal, and checks the job results and
 * metrics the server receives at each step.
 */
package com.daldatix.boot

import com.daldatix.DeviceInfo
import com.daldatix.collector.taskmanager._
import com.daldatix.metrics.MetricMessage
import com.typesafe.config.ConfigFactory
import daldatix.collector.TestSshDevice
import org.scalatest.concurrent.Eventually
import org.scalatest.time.{Millis, Seconds, Span}
import org.scalatest.{BeforeAndAfterAll, FlatSpec, Matchers}
import stubs.TaskServerStub

import scala.concurrent.Await
import scala.concurrent.duration._

class CollectorAppSpec extends FlatSpec with Matchers with Eventually with BeforeAndAfterAll {
  /**
   * Polls every 200 ms for up to a minute, since interrogation and the first monitoring round take
   * several seconds.
   */
  implicit override val patienceConfig = PatienceConfig(Span(60, Seconds), Span(200, Millis))

  private val sshDevice = TestSshDevice.start()
  private val server = new TaskServerStub(0)
  /**
   * Port 0 lets the stub bind a free port, which the server URL then uses. Thresholds of 101 keep
   * the resource check from suspending monitoring in this test.
   */
  private val collector = CollectorApp.start(ConfigFactory.parseString(
    s"""collector.id = c1
       |collector.server.url = "http://127.0.0.1:${server.boundPort}"
       |collector.server.poll-interval = 200ms
       |collector.monitoring.interval = 1s
       |collector.clients.ssh.port = ${sshDevice.getPort}
       |collector.resource-utilization.thresholds {cpu = 101, memory = 101, disk = 101}
       |""".stripMargin).withFallback(ConfigFactory.load()))

  /**
   * The collector is stopped before the server and the SSH device it still talks to.
   */
  override def afterAll(): Unit = {
    Await.result(collector.terminate(), 30.seconds)
    server.stop()
    sshDevice.stop(true)
  }

  private val device = DeviceInfo("d1", "test device", "127.0.0.1")

  /**
   * Polls until a JobResult with this task's id arrives; the get throws while it is absent, which
   * makes eventually retry.
   */
  private def run(task: Task): TaskResult = {
    server.queue(Job(List(task), JobPriority(1)))
    eventually(server.received.collect { case JobResult(_, _, results) => results }.flatten.find(_.taskId == task.taskId).get)
  }

  /**
   * Counts only metrics tagged for device d1.
   */
  private def metrics = server.received.collect { case MetricMessage(ms, tags) if tags.get("deviceId").contains("d1") => ms }.flatten

  /**
   * How many metrics the server gets in a few intervals, once those under way have come.
   */
  private def metricsWhileWaiting(): Int = {
    // The first pause lets metrics already under way arrive. The second spans about three
    // monitoring intervals of one second.
    Thread.sleep(2000)
    val before = metrics.size
    Thread.sleep(3000)
    metrics.size - before
  }

  "The collector" should "add a device with the server's credentials, monitor it, and suspend, resume and remove it as its jobs say" in {
    // Credentials come first, since adding the device needs them to interrogate it over SSH.
    run(UpdateCredentialSetTask("c1", List(TestSshDevice.credentials()), "credentials")) shouldBe a[TaskSuccess]
    run(AddDeviceTask(device, "add")) shouldBe TaskSuccess("add", "AddDevice", "Device test device (127.0.0.1) was added successfully")
    val added = server.received.collect { case d: DeviceInfo => d }
    added.map(_.deviceId) shouldBe List("d1")
    // These tags come from the collector's own interrogation of the device, not from the task.
    added.head.tags should contain allOf ("ssh" -> "true", "os" -> "Linux")
    eventually(metrics.map(_.name).toSet should contain allOf ("cpu-usage", "memory-usage", "disk-usage-percentage"))

    run(SuspendMonitoringTask(device, None, "suspend")) shouldBe a[TaskSuccess]
    metricsWhileWaiting() shouldBe 0
    run(ResumeMonitoringTask(device, "resume")) shouldBe a[TaskSuccess]
    metricsWhileWaiting() should be > 0

    run(RemoveDeviceTask(device, "remove")) shouldBe TaskSuccess("remove", "RemoveDevice", "Device d1 was removed")
    metricsWhileWaiting() shouldBe 0
  }
}
