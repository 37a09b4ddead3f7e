package daldatix.collector.clients

import com.daldatix.ConnectionType
import com.daldatix.collector.clients.{CredentialSet, Credentials}

class CredentialsManager {
  def update(credentialSets: Seq[CredentialSet]): Unit = ??? // issue #4

  def hasCredentialsForDevice(ipAddress: String): Boolean = ??? // issue #4

  def getRelevantCredentials(ipAddress: String, connectionType: ConnectionType): List[Credentials] = ??? // issue #4
}
