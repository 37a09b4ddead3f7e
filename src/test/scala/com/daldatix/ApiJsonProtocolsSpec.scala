/*
 * Checks that the spray-json formats in ApiJsonProtocols write and read back the messages
 * exchanged with the server. Each kind of job, task, task result, credential, metric and reporter
 * message must round-trip equal. The last test checks the failures raised by incomplete input.
 */
package com.daldatix

import com.daldatix.ApiJsonProtocols._
import com.daldatix.collector.{ClientConnectionFailureMessage, GenericReporterMessage, ReporterMessage}
import com.daldatix.collector.clients._
import com.daldatix.collector.taskmanager.ServerResponses.GetJobsResponse
import com.daldatix.collector.taskmanager._
import com.daldatix.dataobjects.net.Subnet
import com.daldatix.metrics.{ComplexMetric, DoubleMetric, MetricMessage}
import org.scalatest.{FlatSpec, Matchers}
import spray.json._

class ApiJsonProtocolsSpec extends FlatSpec with Matchers {
  /**
   * Goes through compact JSON text and parses it again, so a field that a writer drops or a reader
   * names differently shows up as an inequality.
   */
  private def roundTrip[T: JsonFormat](value: T): T = value.toJson.compactPrint.parseJson.convertTo[T]

  private val device = DeviceInfo("d1", "router", "10.0.0.1", Map("os" -> "Linux"))
  /**
   * Eight credentials of different classes and two subnets, so every format in the credential
   * hierarchy is exercised by one value.
   */
  private val credentialSet = CredentialSet(7, "lab", List(
    SshUsernamePasswordCredentials("ssh", "admin", "secret"),
    SshKeyCredentials("key", "admin", "-----KEY-----", "phrase"),
    SnmpV1Credentials("v1", "public", "private"),
    SnmpV2cCredentials("v2", "public", "private"),
    SnmpV3Credentials("v3", "user", "SHA", "authpass", "AES", "privpass"),
    ApiKey("api", "k-123"),
    HttpBasicAuthentication("basic", "user", "pass"),
    PrivilegedPasswordCredentials("enable", "enable-pass")
  ), List(Subnet("10.0.0.0/24"), Subnet("192.168.1.7/32")))

  "ApiJsonProtocols" should "read back a job holding each task kind, task ids included" in {
    // Six task kinds in one job, each with its own id, so a mixed-up task id or type tag would
    // fail the equality.
    val job = Job(List(
      AddDeviceTask(device, "t1"),
      RemoveDeviceTask(device, "t2"),
      SuspendMonitoringTask(device, None, "t3"),
      ResumeMonitoringTask(device, "t4"),
      RestartCollectorTask("c1", "t5"),
      UpdateCredentialSetTask("c1", List(credentialSet), "t6")
    ), JobPriority(3))

    roundTrip(GetJobsResponse(List(job))) shouldBe GetJobsResponse(List(job))
  }

  it should "read back a job result with a success and a failure" in {
    // Failures with a stack trace and without one cover both sides of the Option.
    val result = JobResult("c1", "j1", List(
      TaskSuccess("t1", "AddDevice", "added"),
      TaskFailure("t2", "RemoveDevice", "failed", Some("java.lang.Exception: gone")),
      TaskFailure("t3", "RemoveDevice", "failed", None)))

    roundTrip(result) shouldBe result
  }

  it should "read back a credential set of every credential kind" in {
    roundTrip(credentialSet) shouldBe credentialSet
  }

  it should "read back a metric message with a double and a complex metric" in {
    // The complex metric's value is raw JSON, which must come back as the same JsArray.
    val message = MetricMessage(List(
      DoubleMetric(Map("im.name" -> "cpu-usage"), 12.5, 1000L),
      ComplexMetric(Map("im.name" -> "interfaces"), JsArray(JsObject("name" -> JsString("eth0"))), 2000L)
    ), Map("deviceId" -> "d1"))

    roundTrip(message) shouldBe message
  }

  it should "read back both reporter messages, a failure of all connection types too" in {
    val messages: List[ReporterMessage] = List(
      GenericReporterMessage(device, "hello"),
      ClientConnectionFailureMessage(device, "Ssh Failed to communicate", Some(SshConnection)),
      ClientConnectionFailureMessage(device, "Can't find any tags", None))

    messages.map(roundTrip(_)) shouldBe messages
    // A failure with no connection type is written as a type object saying "ALL". The round trip
    // above shows it reads back as None.
    messages.last.toJson.asJsObject.fields("connectionType") shouldBe JsObject("type" -> JsString("ALL"))
  }

  it should "fail to read a message that misses a field" in {
    // Lacks the timestamp, so the metric reader refuses it with a DeserializationException.
    val metric = """{"type": "DoubleMetric", "tags": {}, "value": 1.0}""".parseJson
    a[DeserializationException] should be thrownBy metric.convertTo[com.daldatix.metrics.Metric]

    val task = """{"type": "AddDeviceTask", "taskId": "t1"}""".parseJson
    // A task with no device is expected to surface as a MatchError from the task reader.
    a[MatchError] should be thrownBy task.convertTo[Task]
  }
}
