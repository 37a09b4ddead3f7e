/*
 * Turns a YAML text into an HttpOperation by parsing it, then reading the protocol, method,
 * headers, url and body keys in turn. The for-comprehension over right projections stops at the
 * first Left, so only the earliest failing step's error is returned. Absent keys fall back to
 * defaults: http, GET, no headers, an empty url and no body. Each key reader calls asYamlObject on
 * the parsed root and looks up its key there.
 */
package daldatix.collector.commands.dsl.remote

import akka.http.scaladsl.model.Uri
import com.daldatix.EitherHelper
import daldatix.collector.commands.dsl.YamlParser
import daldatix.collector.commands.remote.HttpOperation
import daldatix.collector.utils.{CollectorFailure, GenericFailure}
import net.jcazevedo.moultingyaml._

import scala.reflect.runtime.universe.{TypeTag, typeTag}
import scala.util.{Failure, Success, Try}

object HttpOperationDslCompiler {
  val OPERATION_NAME = "HTTP"

  private object Protocol {
    val HTTP = "http"
    val HTTPS = "https"
    /**
     * Used when the protocol key is absent.
     */
    val DEFAULT = HTTP
    /**
     * Checked against the lowercased input, so "HTTPS" is accepted and returned as "https".
     */
    val ALL = Set(HTTP, HTTPS)
  }

  private object Method {
    val GET = "GET"
    val POST = "POST"
    val PUT = "PUT"
    val DEFAULT = GET
    /**
     * Checked against the uppercased input, so "post" becomes "POST"; other verbs such as DELETE
     * are rejected.
     */
    val ALL = Set(GET, POST, PUT)
  }

  private val DSL_KEY_URL = "url"
  private val DSL_KEY_PROTOCOL = "protocol"
  private val DSL_KEY_METHOD = "method"
  private val DSL_KEY_HEADERS = "headers"
  private val DSL_KEY_BODY = "body"

}

class HttpOperationDslCompiler(yamlParser: YamlParser) extends RemoteOperationDslCompiler[String] {

  override def compile(dsl: String): Either[CollectorFailure, HttpOperation] = {
    for {
      yaml <- yamlParser.parse(dsl).right
      protocol <- parseProtocol(yaml).right
      method <- parseMethod(yaml).right
      headers <- parseHeaders(yaml).right
      url <- parseUrl(yaml).right
      body <- parseBody(yaml).right
    } yield new HttpOperation(url, protocol, method, headers, body)
  }

  override def outputType: TypeTag[String] = typeTag[String]

  private def parseProtocol(yaml: YamlValue): Either[CollectorFailure, String] = {
    yaml.asYamlObject.fields.get(YamlString(HttpOperationDslCompiler.DSL_KEY_PROTOCOL)) match {
      case Some(YamlString(protocol)) if HttpOperationDslCompiler.Protocol.ALL.contains(protocol.toLowerCase)  => Right(protocol.toLowerCase)
      // A value that is not a string or not a listed protocol, such as "ftp", fails with a message
      // naming the allowed values.
      case Some(_) => Left(GenericFailure("Parsing Error: " + HttpOperationDslCompiler.DSL_KEY_PROTOCOL +" should be " + HttpOperationDslCompiler.Protocol.ALL.mkString(" or ")))
      case None => Right(HttpOperationDslCompiler.Protocol.DEFAULT)
    }
  }

  private def parseMethod(yaml: YamlValue): Either[CollectorFailure, String] = {
    yaml.asYamlObject.fields.get(YamlString(HttpOperationDslCompiler.DSL_KEY_METHOD)) match {
      case Some(YamlString(method)) if HttpOperationDslCompiler.Method.ALL.contains(method.toUpperCase) => Right(method.toUpperCase)
      case Some(_) => Left(GenericFailure("Parsing Error: method should be " + HttpOperationDslCompiler.Method.ALL.mkString(" or ")))
      case None => Right(HttpOperationDslCompiler.Method.DEFAULT)
    }
  }

  private def parseHeaders(yaml: YamlValue): Either[CollectorFailure, Map[String, String]] =
    yaml.asYamlObject.fields.get(YamlString(HttpOperationDslCompiler.DSL_KEY_HEADERS)) match {
      case Some(YamlObject(fields)) =>
        // Each header value must be a YAML string; an unquoted number such as 8080 is not a
        // YamlString and yields a Left for that pair.
        val pairs = fields.map({
          case (YamlString(key), YamlString(value)) =>
            Right(key -> value)
          case (yamlKey, yamlValue) =>
            Left(GenericFailure("Parsing Error: Unknown headers key/value type: " + yamlKey + " -> " + yamlValue))
        })
        EitherHelper.reduce(pairs).right.map(_.toMap)
      // A headers value that is a list or a scalar is rejected as a whole.
      case Some(_) => Left(GenericFailure("Parsing Error: headers should be key/value format"))
      case None => Right(Map.empty)
    }

  private def parseUrl(yaml: YamlValue): Either[CollectorFailure, String] = {
    yaml.asYamlObject.fields.get(YamlString(HttpOperationDslCompiler.DSL_KEY_URL)) match {
      case Some(YamlString(url)) => validateUrl(url)
      case Some(_) => Left(GenericFailure("Parsing Error: url should be a string format"))
      // A missing url is not an error; it becomes an empty string.
      case None => Right("")
    }
  }

  private def parseBody(yaml: YamlValue): Either[CollectorFailure, Option[String]] = {
    yaml.asYamlObject.fields.get(YamlString(HttpOperationDslCompiler.DSL_KEY_BODY)) match {
      case Some(YamlString(body)) => Right(Some(body))
      case Some(_) => Left(GenericFailure("Parsing Error: " + HttpOperationDslCompiler.DSL_KEY_BODY +" should be a string format"))
      case None => Right(None)
    }
  }

  private def validateUrl(url: String): Either[CollectorFailure, String] = {
    // For a url such as ":8080/status", only "/status" is parsed, but the full original string is
    // returned. With no "/", indexOf gives -1 and substring throws inside the Try, so the result
    // is a parse failure.
    if(url.startsWith(":")){
      // Only really care about the path
      Try(Uri.apply(url.substring(url.indexOf("/")))) match {
        case Success(_) => Right(url)
        case Failure(t) => Left(GenericFailure("Failed to parse URL", Some(t)))
      }
    } else {
      // The whole string must parse as a URI; the parsed value is discarded and the input is
      // returned as written.
      Try(Uri.apply(url)) match {
        case Success(_) => Right(url)
        case Failure(t) => Left(GenericFailure("Failed to parse URL", Some(t)))
      }
    }
  }

}
