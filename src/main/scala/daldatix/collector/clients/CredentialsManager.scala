package daldatix.collector.clients

import com.daldatix.collector.clients.{CredentialSet, Credentials}
import com.daldatix.{ConnectionType, HttpConnection, HttpsConnection, SnmpConnection, SshConnection}

/**
 * Holds the credential sets the task server sends. Read by every client actor of every device and
 * updated by the registry, so the sets are swapped whole under a lock.
 */
class CredentialsManager {
  @volatile private var credentialSets = List[CredentialSet]()

  /**
   * A set replaces the one with its id, keeping its place; a new one goes last. Credentials are
   * tried in this order.
   */
  def update(sets: Seq[CredentialSet]): Unit = synchronized {
    val (replacing, added) = sets.partition(set => credentialSets.exists(_.id == set.id))
    credentialSets = credentialSets.map(old => replacing.find(_.id == old.id).getOrElse(old)) ++ added
  }

  def hasCredentialsForDevice(ipAddress: String): Boolean = setsFor(ipAddress).exists(_.credentials.nonEmpty)

  def getRelevantCredentials(ipAddress: String, connectionType: ConnectionType): List[Credentials] = {
    val kinds = CredentialsManager.kinds(connectionType)
    setsFor(ipAddress).flatMap(_.credentials).filter(c => kinds.contains(c.`type`))
  }

  private def setsFor(ipAddress: String) = credentialSets.filter(_.subnets.exists(_.contains(ipAddress)))
}

object CredentialsManager {
  private val http = Set(Credentials.SimpleApiKey, Credentials.BasicAuthentication)

  private val kinds: Map[ConnectionType, Set[String]] = Map(
    SshConnection -> Set(Credentials.SshUserPassword, Credentials.SshPublicKey),
    SnmpConnection -> Set(Credentials.SNMPV1, Credentials.SNMPV2c, Credentials.SNMPV3),
    HttpConnection -> http,
    HttpsConnection -> http)
}
