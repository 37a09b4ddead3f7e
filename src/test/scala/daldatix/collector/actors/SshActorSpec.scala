package daldatix.collector.actors

import java.security.KeyPairGenerator
import java.util.{Base64, Collections}

import com.daldatix.collector.clients.{SshKeyCredentials, SshUsernamePasswordCredentials}
import daldatix.collector.commands.hardcoded.HardcodedSshCommandsFactory.SshInterrogationOperation
import daldatix.collector.commands.remote.SshOperation
import org.apache.sshd.server.SshServer
import org.apache.sshd.server.auth.password.PasswordAuthenticator
import org.apache.sshd.server.auth.pubkey.KeySetPublickeyAuthenticator
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider
import org.apache.sshd.server.session.ServerSession
import org.apache.sshd.server.shell.ProcessShellCommandFactory

import scala.collection.JavaConverters._

class SshActorSpec extends ClientActorsSpec("ssh-actor-spec") {
  private val keys = KeyPairGenerator.getInstance("RSA").generateKeyPair()
  private val privateKey = s"-----BEGIN PRIVATE KEY-----\n${Base64.getMimeEncoder.encodeToString(keys.getPrivate.getEncoded)}\n-----END PRIVATE KEY-----\n"

  private val server = SshServer.setUpDefaultServer()
  server.setHost("127.0.0.1")
  server.setPort(0)
  server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider())
  server.setPasswordAuthenticator(new PasswordAuthenticator {
    override def authenticate(user: String, password: String, session: ServerSession) = user == "tester" && password == "secret"
  })
  server.setPublickeyAuthenticator(new KeySetPublickeyAuthenticator("tester", Collections.singleton(keys.getPublic)))
  server.setCommandFactory(new ProcessShellCommandFactory())
  server.start()

  // One executor, so each command runs on the client that ran the one before.
  override def settings = s"collector.clients.ssh.port = ${server.getPort}\ncollector.clients.ssh.concurrency-level = 1"

  override def afterAll(): Unit = {
    server.stop()
    super.afterAll()
  }

  "SshActor" should "find SSH with the first credential that logs in, then run commands" in {
    val ssh = clients(SshUsernamePasswordCredentials("old", "tester", "old-secret"), SshUsernamePasswordCredentials("new", "tester", "secret"))
    run(ssh, SshInterrogationOperation) shouldBe Right(true)
    run(ssh, SshOperation("echo hello")) shouldBe Right("hello\n")
    // A device is interrogated again after a client failure.
    run(ssh, SshInterrogationOperation) shouldBe Right(true)
  }

  it should "log in with a private key" in {
    val ssh = clients(SshKeyCredentials("key", "tester", privateKey, ""))
    run(ssh, SshInterrogationOperation) shouldBe Right(true)
    run(ssh, SshOperation("echo key")) shouldBe Right("key\n")
  }

  it should "log in again once the device has closed its session" in {
    val ssh = clients(SshUsernamePasswordCredentials("new", "tester", "secret"))
    run(ssh, SshInterrogationOperation) shouldBe Right(true)
    run(ssh, SshOperation("echo before")) shouldBe Right("before\n")
    server.getActiveSessions.asScala.foreach(_.close(true).await())
    run(ssh, SshOperation("echo after")) shouldBe Right("after\n")
  }

  it should "find no SSH when every credential is refused" in {
    run(clients(SshUsernamePasswordCredentials("old", "tester", "old-secret")), SshInterrogationOperation) shouldBe Right(false)
  }
}
