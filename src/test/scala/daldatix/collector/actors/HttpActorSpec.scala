/*
 * Tests the HTTP client actor against a local akka-http server. The server has an API-key path, a
 * basic-auth path and a slow path that counts concurrent requests. The tests cover filling
 * credentials into requests, falling back to the next credential, the failures returned, and
 * keeping to the configured concurrency level.
 */
package daldatix.collector.actors

import akka.http.scaladsl.Http
import akka.http.scaladsl.model.StatusCodes
import akka.http.scaladsl.server.Directives._
import akka.http.scaladsl.server.directives.Credentials.Provided
import com.daldatix.HttpConnection
import com.daldatix.collector.clients.{ApiKey, HttpBasicAuthentication}
import daldatix.collector.commands.remote.HttpOperation
import daldatix.collector.utils.{AuthenticationFailure, BadOperationFailure}

import scala.concurrent.{Await, Future}
import scala.concurrent.duration._

class HttpActorSpec extends ClientActorsSpec("http-actor-spec") {
  /**
   * One request at a time, which the last test checks through peak.
   */
  override def settings = "collector.clients.http.concurrency-level = 1"
  import system.dispatcher

  // The most requests the device has served at once on the slow path.
  private var inFlight, peak = 0
  /**
   * Accepts only user admin with password pw; any other login is refused with 401.
   */
  private def authenticated = authenticateBasic[String]("lab", { case p @ Provided("admin") if p.verify("pw") => Some("admin"); case _ => None })
  private val route =
    path("key") {
      // Only the exact key k1 in the X-Api-Key header is accepted; anything else gets 401.
      optionalHeaderValueByName("X-Api-Key") { key => if (key.contains("k1")) complete("key ok") else complete(StatusCodes.Unauthorized) }
    } ~ path("basic") {
      authenticated { _ => complete("basic ok") }
    } ~ path("slow") {
      authenticated { _ =>
        complete {
          synchronized { inFlight += 1; peak = peak max inFlight }
          // Holds each request for 500 ms and counts it while it is held, so overlapping requests
          // raise peak above 1.
          akka.pattern.after(500.millis, system.scheduler)(Future { synchronized(inFlight -= 1); "slow ok" })
        }
      }
    }
  /**
   * Binding port 0 picks a free port, read back for the operations' URLs.
   */
  private val port = Await.result(Http().bindAndHandle(route, "127.0.0.1", 0), 10.seconds).localAddress.getPort

  private def get(path: String, headers: Map[String, String] = Map()) = HttpOperation(s":$port/$path", "http", "GET", headers, None)

  "HttpActor" should "fill the API key into the operation's header template" in {
    // The header value is a template whose apiKey placeholder must be filled from the ApiKey
    // credential.
    run(clients(ApiKey("api", "k1")), get("key", Map("X-Api-Key" -> "${apiKey}"))) shouldBe Right("key ok")
  }

  it should "log in with basic authentication, trying the next credential when one is refused" in {
    // The first credential is refused and the second accepted, and no further message may follow
    // the single answer.
    run(clients(HttpBasicAuthentication("old", "admin", "old-pw"), HttpBasicAuthentication("new", "admin", "pw")), get("basic")) shouldBe Right("basic ok")
    expectNoMessage(1.second)
  }

  it should "answer a refused request and a missing resource with their failures" in {
    val http = clients(HttpBasicAuthentication("old", "admin", "old-pw"))
    // The failure's cause must carry the 401 status.
    run(http, get("basic")) should matchPattern { case Left(f @ AuthenticationFailure(HttpConnection, _)) if f.getCause.getMessage.contains("401") => }
    run(http, get("nothing")) should matchPattern { case Left(_: BadOperationFailure) => }
  }

  it should "keep to its concurrency level while refused credentials are retried" in {
    val http = clients(HttpBasicAuthentication("old", "admin", "old-pw"), HttpBasicAuthentication("new", "admin", "pw"))
    run(http, get("basic")) shouldBe Right("basic ok")
    // Two slow requests go out together; with a concurrency level of 1 they must not overlap, so
    // peak stays 1.
    for (_ <- 1 to 2) http.clientActor(get("slow")) ! OperationRequest("command", get("slow"), Map())
    receiveN(2, 30.seconds).map(_.asInstanceOf[OperationResponse[Any]].result) shouldBe Seq(Right("slow ok"), Right("slow ok"))
    peak shouldBe 1
  }
}
