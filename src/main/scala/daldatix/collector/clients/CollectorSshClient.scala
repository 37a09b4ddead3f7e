package daldatix.collector.clients

import com.daldatix.DeviceInfo
import com.daldatix.boot.config.Configuration
import daldatix.collector.utils.CollectorFailure

class CollectorSshClient(device: DeviceInfo, credentialsManager: CredentialsManager, config: Configuration) {
  def isConnected: Boolean = ??? // issue #4

  def execute(command: String): Either[CollectorFailure, String] = ??? // issue #4
}
