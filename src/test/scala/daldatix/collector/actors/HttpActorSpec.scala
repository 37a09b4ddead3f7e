package daldatix.collector.actors

import akka.http.scaladsl.Http
import akka.http.scaladsl.model.StatusCodes
import akka.http.scaladsl.server.Directives._
import akka.http.scaladsl.server.directives.Credentials.Provided
import com.daldatix.HttpConnection
import com.daldatix.collector.clients.{ApiKey, HttpBasicAuthentication}
import daldatix.collector.commands.remote.HttpOperation
import daldatix.collector.utils.{AuthenticationFailure, BadOperationFailure}

import scala.concurrent.Await
import scala.concurrent.duration._

class HttpActorSpec extends ClientActorsSpec("http-actor-spec") {
  private val route =
    path("key") {
      optionalHeaderValueByName("X-Api-Key") { key => if (key.contains("k1")) complete("key ok") else complete(StatusCodes.Unauthorized) }
    } ~ path("basic") {
      authenticateBasic[String]("lab", { case p @ Provided("admin") if p.verify("pw") => Some("admin"); case _ => None }) { _ => complete("basic ok") }
    }
  private val port = Await.result(Http().bindAndHandle(route, "127.0.0.1", 0), 10.seconds).localAddress.getPort

  private def get(path: String, headers: Map[String, String] = Map()) = HttpOperation(s":$port/$path", "http", "GET", headers, None)

  "HttpActor" should "fill the API key into the operation's header template" in {
    run(clients(ApiKey("api", "k1")), get("key", Map("X-Api-Key" -> "${apiKey}"))) shouldBe Right("key ok")
  }

  it should "log in with basic authentication, trying the next credential when one is refused" in {
    run(clients(HttpBasicAuthentication("old", "admin", "old-pw"), HttpBasicAuthentication("new", "admin", "pw")), get("basic")) shouldBe Right("basic ok")
    expectNoMessage(1.second)
  }

  it should "answer a refused request and a missing resource with their failures" in {
    val http = clients(HttpBasicAuthentication("old", "admin", "old-pw"))
    run(http, get("basic")) should matchPattern { case Left(f @ AuthenticationFailure(HttpConnection, _)) if f.getCause.getMessage.contains("401") => }
    run(http, get("nothing")) should matchPattern { case Left(_: BadOperationFailure) => }
  }
}
