package daldatix.collector.clients

import com.daldatix.collector.clients._
import com.daldatix.dataobjects.net.Subnet
import com.daldatix.{HttpConnection, HttpsConnection, SnmpConnection, SshConnection}
import org.scalatest.{FlatSpec, Matchers}

class CredentialsManagerSpec extends FlatSpec with Matchers {
  private val ssh = SshUsernamePasswordCredentials("ssh", "admin", "pw")
  private val sshKey = SshKeyCredentials("key", "admin", "-----KEY-----", "")
  private val v2c = SnmpV2cCredentials("v2c", "public", "private")
  private val api = ApiKey("api", "k1")
  private val basic = HttpBasicAuthentication("basic", "admin", "pw")
  private val manager = new CredentialsManager
  manager.update(Seq(
    CredentialSet(1, "lab", List(ssh, v2c, api, PrivilegedPasswordCredentials("enable", "pw")), List(Subnet("10.0.0.0/24"))),
    CredentialSet(2, "host", List(basic, sshKey), List(Subnet("192.168.0.0/16"), Subnet("10.0.0.7/32")))))

  "CredentialsManager" should "offer the credentials of every set whose subnets hold the address, of the connection's kinds" in {
    manager.getRelevantCredentials("10.0.0.7", SshConnection) shouldBe List(ssh, sshKey)
    manager.getRelevantCredentials("10.0.0.7", HttpsConnection) shouldBe List(api, basic)
    manager.getRelevantCredentials("10.0.0.9", HttpConnection) shouldBe List(api)
    manager.getRelevantCredentials("10.0.0.9", SnmpConnection) shouldBe List(v2c)
    manager.hasCredentialsForDevice("10.0.1.7") shouldBe false
  }

  it should "replace a set sent again under its id and keep the others" in {
    val v3 = SnmpV3Credentials("v3", "user", "SHA", "auth-pass", "AES", "priv-pass")
    manager.update(Seq(CredentialSet(1, "lab", List(v3), List(Subnet("10.0.0.0/24")))))
    manager.getRelevantCredentials("10.0.0.7", SnmpConnection) shouldBe List(v3)
    manager.getRelevantCredentials("10.0.0.7", SshConnection) shouldBe List(sshKey)
  }
}
