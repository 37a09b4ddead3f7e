package daldatix.collector

import com.daldatix.collector.clients.{CredentialSet, SshUsernamePasswordCredentials}
import com.daldatix.dataobjects.net.Subnet
import org.apache.sshd.server.SshServer
import org.apache.sshd.server.auth.password.PasswordAuthenticator
import org.apache.sshd.server.channel.ChannelSession
import org.apache.sshd.server.command.CommandFactory
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider
import org.apache.sshd.server.session.ServerSession
import org.apache.sshd.server.shell.ProcessShellFactory

/**
 * A device for tests: an SSH server on 127.0.0.1 that runs each command in this machine's shell.
 */
object TestSshDevice {
  val user = "tester"
  val password = "tester-pw"

  /**
   * The password parameter lets a test hand out wrong credentials for the same user.
   */
  def credentials(password: String = password) =
    CredentialSet(1, "test", List(SshUsernamePasswordCredentials("ssh", user, password)), List(Subnet("127.0.0.1/32")))

  def start(): SshServer = {
    val server = SshServer.setUpDefaultServer()
    server.setHost("127.0.0.1")
    // Port 0 asks for a free port, which callers read back with getPort.
    server.setPort(0)
    // Generates a host key, so no key file has to exist.
    server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider())
    server.setPasswordAuthenticator(new PasswordAuthenticator {
      // Only the fixed user with this object's password is let in.
      override def authenticate(name: String, pw: String, session: ServerSession): Boolean = name == user && pw == password
    })
    // Through the shell, as sshd runs them: the commands use ';' and pipes.
    server.setCommandFactory(new CommandFactory {
      // sh -c gets the full command string, so pipes and separators in it work.
      override def createCommand(channel: ChannelSession, command: String) = new ProcessShellFactory(command, "/bin/sh", "-c", command).createShell(channel)
    })
    server.start()
    server
  }
}
