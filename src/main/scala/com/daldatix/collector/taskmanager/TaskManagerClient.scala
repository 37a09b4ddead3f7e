/*
 * Talks to the task server over HTTP through akka-http, turning each call into a Future of the
 * server's decoded answer. The public calls build on post, which writes the body as compact JSON.
 * Post builds on send, which runs a single request and decodes a successful response with the
 * unmarshaller found implicitly. A non-success status fails the Future instead of decoding, so
 * callers see the method, the URI and the status.
 */
package com.daldatix.collector.taskmanager

import akka.actor.ActorSystem
import akka.http.scaladsl.Http
import akka.http.scaladsl.model.{ContentTypes, HttpEntity, HttpMethods, HttpRequest}
import akka.http.scaladsl.unmarshalling.{FromEntityUnmarshaller, Unmarshal}
import akka.stream.ActorMaterializer
import com.daldatix.ApiJsonProtocols._
import com.daldatix.DeviceInfo
import com.daldatix.boot.config.Configuration
import com.daldatix.collector.ReporterMessage
import com.daldatix.collector.taskmanager.ServerResponses._
import com.daldatix.metrics.MetricMessage
import spray.json._

import scala.concurrent.Future

/**
 * The collector's client of the task server, whose resources for this collector are under
 * `{collector.server.url}/collectors/{collector.id}`.
 */
class TaskManagerClient(config: Configuration)(implicit system: ActorSystem) {
  import system.dispatcher

  /**
   * Needed by Unmarshal and by discardEntityBytes to run the response streams.
   */
  private implicit val materializer = ActorMaterializer()
  /**
   * Read once, at construction; with url U and id c1, every path resolves under U/collectors/c1.
   */
  private val baseUrl = s"${config.getString("collector.server.url")}/collectors/${config.getString("collector.id")}"

  /**
   * The server hands each queued job out once.
   */
  def getJobs(): Future[GetJobsResponse] = send[GetJobsResponse](HttpRequest(uri = s"$baseUrl/jobs"))

  def submitJobResult(jobResult: JobResult): Future[JobResultResponse] = post[JobResult, JobResultResponse](s"/jobs/${jobResult.jobId}/result", jobResult)

  def insertDevice(device: DeviceInfo): Future[DeviceInsertResponse] = post[DeviceInfo, DeviceInsertResponse]("/devices", device)

  def submitMetrics(message: MetricMessage): Future[MetricsSubmitResponse] = post[MetricMessage, MetricsSubmitResponse]("/metrics", message)

  def submitMessage(message: ReporterMessage): Future[MessageSubmitResponse] = post[ReporterMessage, MessageSubmitResponse]("/messages", message)

  private def post[A: JsonWriter, B: FromEntityUnmarshaller](path: String, body: A): Future[B] =
    send[B](HttpRequest(HttpMethods.POST, s"$baseUrl$path", entity = HttpEntity(ContentTypes.`application/json`, body.toJson.compactPrint)))

  private def send[B: FromEntityUnmarshaller](request: HttpRequest): Future[B] =
    Http().singleRequest(request).flatMap { response =>
      // An error page would otherwise fail as a body of the wrong content type, hiding the status.
      if (response.status.isSuccess) Unmarshal(response.entity).to[B]
      else {
        // The unread body must be drained, or its connection stays held.
        response.discardEntityBytes()
        Future.failed(new IllegalStateException(s"${request.method.value} ${request.uri} answered ${response.status}"))
      }
    }
}
