/*
 * Opens an SNMP session to the device by trying its relevant credentials in turn, runs one scalar
 * or table read, and returns the response or a failure as an Either. Each execute call gets a
 * fresh session from tryGetSession and closes it in finally, so no session outlives a call.
 * testConnection reads sysObjectID through execute and reports only whether that worked. Timeout
 * and retry values come from configuration.
 */
package daldatix.collector.clients

import com.daldatix.boot.config.Configuration
import com.daldatix.collector.clients._
import com.daldatix.server.snmp.{SNMPV1Credentials, SNMPV2cCredentials, SNMPV3Credentials, _}
import com.daldatix.{DeviceInfo, SnmpConnection}
import com.typesafe.scalalogging.StrictLogging
import daldatix.collector.clients.snmp.{SnmpResponse, SnmpScalarResponse, SnmpTableResponse}
import daldatix.collector.commands.hardcoded.HardcodedSnmpCommandsFactory
import daldatix.collector.commands.remote.{SnmpOperation, SnmpScalarOperation, SnmpTableOperation}
import daldatix.collector.utils.{ClientConnectionFailure, CollectorFailure, CredentialsNotFoundFailure}

import scala.annotation.tailrec
import scala.util.control.NonFatal
import scala.util.{Failure, Success, Try}

class CollectorSnmpClient(device: DeviceInfo, credentialsManager: CredentialsManager, config: Configuration) extends StrictLogging {
  /**
   * The configured duration is turned into milliseconds before it reaches the v1 and v2c
   * credentials.
   */
  private val timeout = config.getDuration("collector.clients.snmp.default-timeout").toMillis
  private val retries = config.getInt("collector.clients.snmp.max-retries")

  /**
   * The first credential whose type maps to a version decides the result, either a session or a
   * ClientConnectionFailure, and the later ones are not tried. A credential is skipped only when
   * its type maps to no version; an empty list gives CredentialsNotFoundFailure.
   */
  @tailrec private def tryGetSession(ipAddr: String, relevantCredentials: List[Credentials] = credentialsManager.getRelevantCredentials(device.ipAddress, SnmpConnection)): Either[CollectorFailure, SNMPSession] = {
    def toSnmpVersion(credentials: Credentials): Option[SNMPVersion] = {
      credentials.`type` match {
        case Credentials.SNMPV1 => Some(SNMPVersion.VERSION_1)
        case Credentials.SNMPV2c => Some(SNMPVersion.VERSION_2C)
        case Credentials.SNMPV3 => Some(SNMPVersion.VERSION_3)
        case _ => None
      }
    }

    relevantCredentials match {
      case Nil => Left(CredentialsNotFoundFailure(SnmpConnection))
      case credentials :: credTail =>

        // To avoid the case where the credentials type is not in sync with the version, we use this match and throw if anything other
        // than a perfect match
        val version = toSnmpVersion(credentials)
        val snmpCredentials = credentials match {
          case c: SnmpV1Credentials => new SNMPV1Credentials(c.readCommunity, c.writeCommunity, retries, timeout)
          case c: SnmpV2cCredentials => new SNMPV2cCredentials(c.readCommunity, c.writeCommunity, retries, timeout)
          // V3 credentials are built without the retries and timeout.
          case c: SnmpV3Credentials => new SNMPV3Credentials(c.securityName, c.authProtocol, c.authPassphrase, c.privProtocol, c.privPassphrase)
          // This throws outside any Try, so the exception leaves execute as well.
          case _ => throw new IllegalStateException(s"Credentials type ${credentials.`type`} is not supported for SNMP operations")
        }

        version.map(ver => {
          Try(new SNMPClient().getSession(ipAddr, CollectorSnmpClient.PORT, ver, snmpCredentials)) match {
            case Success(s) => Right(s)
            case Failure(t) => Left(ClientConnectionFailure(SnmpConnection, t))
          }
        }) match {
          case Some(either) => either
          // Tail call, so a long credential list cannot overflow the stack.
          case None => tryGetSession(ipAddr, credTail)
        }
    }
  }

  def execute[A <: SnmpResponse](op: SnmpOperation): Either[CollectorFailure, A] = {
    val snmpSession = tryGetSession(device.ipAddress) match {
      case Right(s) => s
      case Left(f) => return Left(f)
    }

    try {
      // The cast is checked only against SnmpResponse, so A must match the operation kind.
      Right((op match {
        case soo: SnmpScalarOperation => SnmpScalarResponse(soo.oid, snmpSession.getSingleValue(soo.oid))
        case sto: SnmpTableOperation => SnmpTableResponse(sto.oid, snmpSession.getTable(sto.oid, sto.columns.map(oi => oi.toString): _*))
      }).asInstanceOf[A])
    } catch {
      // Only non-fatal read errors become a failure; fatal ones propagate.
      case NonFatal(e) => return Left(ClientConnectionFailure(SnmpConnection, e))
    } finally {
      // Runs on success, failure and early return alike.
      snmpSession.close()
    }
  }

  def testConnection: Boolean = {
    execute(SnmpScalarOperation(HardcodedSnmpCommandsFactory.sysObjectID)) match {
      case Right(_) => true
      case Left(_) => false
    }
  }
}

object CollectorSnmpClient {
  /**
   * Standard SNMP agent port, used for every session.
   */
  val PORT = 161
}
