package daldatix.collector.actors

import java.util.UUID

import akka.actor.{Actor, ActorLogging, ActorRef, Props, actorRef2Scala}
import akka.http.scaladsl.model.headers.{Authorization, BasicHttpCredentials}
import akka.http.scaladsl.model.{HttpEntity, HttpHeader, HttpMethod, HttpMethods, HttpRequest, HttpResponse, RequestEntity, StatusCodes, Uri}
import akka.pattern._
import akka.stream.ActorMaterializer
import akka.util.ByteString
import com.daldatix.collector.clients.{ApiKey, HttpBasicAuthentication}
import com.daldatix.{DeviceInfo, EitherHelper, HttpConnectionType}
import daldatix.collector.clients.CredentialsManager
import daldatix.collector.commands.GlobalVariablesNames
import daldatix.collector.commands.remote.HttpOperation
import daldatix.collector.utils._

import scala.concurrent.duration._
import scala.concurrent.Future
import scala.util.control.NonFatal

class HttpExecutor(
  device:            DeviceInfo,
  credentialsManager: CredentialsManager,
  concurrencyLevel:   Int,
  connectionType:     HttpConnectionType,
  client: ActorRef)(implicit materializer: ActorMaterializer) extends Actor with ActorLogging {

  implicit val dispatcher = context.dispatcher
  implicit val system = context.system

  /**
   * Starts with concurrencyLevel credits, the maximum number of operations in flight at once.
   */
  override def receive: Receive = execute(concurrencyLevel)

  /**
   * Receives a new remote operation request and process it.
   * @param credits the number of requests it can accept. Once the limit is reached, incoming requests are rescheduled until at least one processed request completes.
   */
  def execute(credits: Int): Receive = {
    case OperationRequest(commandName, operation: HttpOperation, vars) if credits > 0 =>
      createRequestsByCredentials(commandName, operation, vars).right.map(_.toList) match {
        case Left(failure) =>
          sender ! OperationResponse(commandName, Left(AuthenticationFailure(connectionType, failure)), vars)
        case Right(Nil) =>
          sender ! OperationResponse(commandName, Left(CredentialsNotFoundFailure(connectionType)), vars)
        case Right(requests) =>
          // Each accepted operation holds one credit until its requestor is answered.
          context.become(execute(credits - 1))
          context.actorOf(PerHttpRequestActor.props(sender, self, client, requests, commandName, vars))
      }
    // With no credits left, the request is re-sent to self after one second. The original sender
    // is passed along so the eventual reply still reaches the requestor.
    case msg @ OperationRequest(_, _, _) if credits == 0 =>
      context.system.scheduler.scheduleOnce(1 second, self, msg)(dispatcher, sender)
    // The response is read off the actor; its outcome (or a failure to read it) comes back here as
    // an ExpandedResponse, so that a retry's child is started from the actor itself.
    case ExpandedResponse(response: HttpResponse, commandName, vars, requestor, restOfRequests) =>
      processResponse(response, commandName, vars)
        .recover { case NonFatal(e) => akka.actor.Status.Failure(e) }
        .map(ExpandedResponse(_, commandName, vars, requestor, restOfRequests)) pipeTo self
    // A failed response with more credential requests left starts a fresh per-request actor for
    // the rest, which keeps the operation's credit; only the final attempt answers the requestor.
    case ExpandedResponse(OperationResponse(_, Left(_), _), commandName, vars, requestor, restOfRequests) if restOfRequests.nonEmpty =>
      context.actorOf(PerHttpRequestActor.props(requestor, self, client, restOfRequests, commandName, vars))
    case ExpandedResponse(msg: OperationResponse[_], _, _, requestor, _) =>
      requestor ! msg
      context.become(execute(credits + 1))
    case ExpandedResponse(akka.actor.Status.Failure(e), commandName, vars, requestor, _) =>
      requestor ! OperationResponse(commandName, Left(ClientConnectionFailure(connectionType, e)), vars)
      context.become(execute(credits + 1))
  }

  /**
   * Uses the credentials stored in the credentials manager to create http requests
   */
  private def createRequestsByCredentials(commandName: String, httpOperation: HttpOperation, dynamicVariables: Map[String, String]): Either[CollectorFailure, Iterable[HttpRequest]] = {

    val credentialList = credentialsManager.getRelevantCredentials(device.ipAddress, connectionType)

    val reqsEithers = credentialList
      .map {
        case ApiKey(_, key) =>
          val updatedVars = dynamicVariables + (GlobalVariablesNames.IPAddr -> device.ipAddress, GlobalVariablesNames.ApiKey -> key)
          resolveHttpRequest(commandName, httpOperation, updatedVars)
        case HttpBasicAuthentication(_, user, pass) =>
          val updatedVars = dynamicVariables + (GlobalVariablesNames.IPAddr -> device.ipAddress)
          resolveHttpRequest(commandName, httpOperation, updatedVars, List(Authorization(BasicHttpCredentials(user, pass))))
        // Credential types other than ApiKey and basic auth throw inside receive, failing this
        // actor rather than replying.
        case other => throw new IllegalStateException(s"Credential type ${other.`type`} not supported for HTTP operations")
      }

    // Keep only the requests that resolved. If every credential failed to resolve, the failures
    // are reduced instead, so the caller gets a Left rather than an empty list.
    val list = reqsEithers.filter(_.isRight)
    if (list == Nil) EitherHelper.reduce(reqsEithers) else EitherHelper.reduce(list)

  }

  /**
   * Creates an http request out of the operation fields and variables.
   */
  private def resolveHttpRequest(commandName: String, httpOperation: HttpOperation, vars: Map[String, String], additionalHeaders: List[HttpHeader] = Nil)
  : Either[CollectorFailure, HttpRequest] = {

    /**
     * Validate and parse an header key-value pair
     */
    def header(key: String, value: String): Either[CollectorFailure, HttpHeader] =
      HttpHeader.parse(key, value) match {
        case HttpHeader.ParsingResult.Ok(h, _) => Right(h)
        case HttpHeader.ParsingResult.Error(error) =>
          Left(ParsingFailure(s"[${device.ipAddress}] $commandName", s"$key -> $value", GenericFailure(s"${error.detail}")))
      }

    /**
     * Parse an http request entity
     */
    def entity(body: Option[String]): RequestEntity =
      body match {
        case Some(b) => HttpEntity.apply(b)
        case None    => HttpEntity.Empty
      }

    /**
     * Parse an Http method.
     */
    def method(method: String): Either[CollectorFailure, HttpMethod] =
      // The method name is upper-cased first, so "get" resolves to GET.
      HttpMethods.getForKey(method.toUpperCase) match {
        case Some(m) => Right(m)
        case None    => Left(ParsingFailure(s"[${device.ipAddress}] $commandName", method, GenericFailure("Illegal method name")))
      }

    for {
      url <- StringHelper.format(httpOperation.url, vars).right.map(req => s"${httpOperation.protocol}://${device.ipAddress}$req").right
      headersMap <- EitherHelper.reduce(httpOperation.headers.map { case (k, v) => (StringHelper.format(k, vars), StringHelper.format(v, vars)) }).right
      headers <- EitherHelper.reduce(headersMap.map { case (k, v) => header(k, v) }).right.map(_.toList ++ additionalHeaders).right
      method <- method(httpOperation.method).right
    } yield HttpRequest(method, uri = Uri(url), headers = headers, entity(httpOperation.body))
  }

  /**
   * Converts the http response to operation response. Extracts the response body if the http status is 200.
   */
  private def processResponse(response: HttpResponse, commandName: String, vars: Map[String, String]): Future[OperationResponse[_]] = {
    val code = response.status

    // Only 200 counts as success. Other 2xx codes fall through to the generic failure below.
    if (code == StatusCodes.OK) {
      for {
        // The whole body is folded into memory and decoded as UTF-8.
        bytes <- response.entity.dataBytes.runFold(ByteString(""))(_ ++ _)
      } yield OperationResponse(commandName, Right(bytes.utf8String), vars)
    } else Future {
      // The body is not read, but must be drained to free the pooled connection.
      response.discardEntityBytes()
      code match {
        case errorCode @ (StatusCodes.BadRequest | StatusCodes.NotFound) =>
          OperationResponse(commandName, Left(BadOperationFailure(new Exception(s"Client error: ${errorCode.intValue} - ${errorCode.reason}. ${errorCode.defaultMessage}"))), vars)
        case errorCode @ (StatusCodes.Unauthorized | StatusCodes.Forbidden) =>
          OperationResponse(commandName, Left(AuthenticationFailure(connectionType, new Exception(s"Client error: ${errorCode.intValue} - ${errorCode.reason}. ${errorCode.defaultMessage}"))), vars)
        case errorCode @ StatusCodes.RequestTimeout =>
          OperationResponse(commandName, Left(TimeoutFailure(connectionType, new Exception(s"Client error: ${errorCode.intValue} - ${errorCode.reason}. ${errorCode.defaultMessage}"))), vars)
        case errorCode: StatusCodes.ServerError =>
          OperationResponse(commandName, Left(ClientConnectionFailure(connectionType, new Exception(s"Server error: ${errorCode.intValue} - ${errorCode.reason}. ${errorCode.defaultMessage}"))), vars)
        case errorCode =>
          OperationResponse(commandName, Left(GenericFailure(s"Operation failed", Some(new Exception(s"${errorCode.intValue} - ${errorCode
            .reason}. ${errorCode.defaultMessage}")))), vars)
      }
    }
  }

}

object HttpExecutor {
  def props(device: DeviceInfo, credentialsManager: CredentialsManager, concurrencyLevel: Int, connectionType: HttpConnectionType, httpClient: ActorRef)(implicit materializer: ActorMaterializer) =
    Props(new HttpExecutor(device, credentialsManager, concurrencyLevel, connectionType, httpClient))

  /**
   * The random UUID keeps actor names unique when an executor is recreated for the same device.
   */
  def name(protocol: String, deviceId: String) = s"$protocol-executor-$deviceId-${UUID.randomUUID}"
}
