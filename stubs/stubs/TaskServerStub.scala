// A stand-in for the task server, for running and testing the collector without the real one: it
// serves the collector's side of the server's API, also takes `POST /collectors/{id}/jobs` with a
// Job to queue it, prints every request it gets and keeps what the collector sent.
package stubs

import java.util.concurrent.ConcurrentLinkedQueue

import akka.actor.ActorSystem
import akka.http.scaladsl.Http
import akka.http.scaladsl.server.Directives._
import akka.stream.ActorMaterializer
import com.daldatix.ApiJsonProtocols._
import com.daldatix.DeviceInfo
import com.daldatix.collector.ReporterMessage
import com.daldatix.collector.taskmanager.ServerResponses._
import com.daldatix.collector.taskmanager.{Job, JobResult}
import com.daldatix.metrics.MetricMessage

import scala.collection.JavaConverters._
import scala.concurrent.Await
import scala.concurrent.duration._

class TaskServerStub(port: Int) {
  implicit val system = ActorSystem("task-server-stub")
  implicit val materializer = ActorMaterializer()

  private val jobs = new ConcurrentLinkedQueue[Job]()
  private val reports = new ConcurrentLinkedQueue[AnyRef]()

  /**
   * What the collector sent, read: job results, devices, metric messages and reporter messages.
   */
  def received: List[AnyRef] = reports.asScala.toList

  def queue(job: Job): Unit = jobs.add(job)

  private def keep(report: AnyRef) = reports.add(report)

  val route =
    // A strict entity can be read twice: once to print, once to read.
    toStrictEntity(10.seconds) {
      (extractRequest & entity(as[String])) { (request, body) =>
        println(s"${request.method.value} ${request.uri.path} $body")
        pathPrefix("collectors" / Segment) { collectorId =>
          path("jobs") {
            get {
              val queued = Iterator.continually(jobs.poll()).takeWhile(_ != null).toList
              complete(GetJobsResponse(queued))
            } ~
            post {
              entity(as[Job]) { job => queue(job); complete(job) }
            }
          } ~
          post {
            path("jobs" / Segment / "result") { jobId =>
              entity(as[JobResult]) { result => keep(result); complete(JobResultResponse(jobId)) }
            } ~
            path("devices") {
              entity(as[DeviceInfo]) { device => keep(device); complete(DeviceInsertResponse(device.deviceId)) }
            } ~
            path("metrics") {
              entity(as[MetricMessage]) { message =>
                keep(message)
                complete(MetricsSubmitResponse(collectorId, message.tags.getOrElse("deviceId", ""), message.metrics.size))
              }
            } ~
            path("messages") {
              entity(as[ReporterMessage]) { message => keep(message); complete(MessageSubmitResponse(collectorId, message.device.deviceId)) }
            }
          }
        }
      }
    }

  /**
   * The port it serves on, which port 0 leaves to the system to choose.
   */
  val boundPort = Await.result(Http().bindAndHandle(route, "127.0.0.1", port), 10.seconds).localAddress.getPort

  def stop(): Unit = Await.result(system.terminate(), 10.seconds)
}

object TaskServerStub {
  /**
   * Takes the port, 8090 by default, and serves until stopped.
   */
  def main(args: Array[String]): Unit = {
    val server = new TaskServerStub(args.headOption.fold(8090)(_.toInt))
    println(s"Task server stand-in on http://127.0.0.1:${server.boundPort}")
  }
}
