package daldatix.collector.clients

import java.nio.charset.StandardCharsets.UTF_8

import com.daldatix.boot.config.Configuration
import com.daldatix.collector.clients.{Credentials, SshKeyCredentials, SshUsernamePasswordCredentials}
import com.daldatix.{DeviceInfo, SshConnection}
import com.jcraft.jsch.{ChannelExec, JSch, Session}
import com.typesafe.scalalogging.StrictLogging
import daldatix.collector.utils.{ClientConnectionFailure, CollectorFailure}

import scala.io.Source
import scala.util.control.NonFatal

/**
 * Logs in on creation with the first relevant SSH credential the device accepts, and keeps that
 * session for every command, logging in again once it has dropped: the executors keep their client
 * for life, so a device's re-interrogation could not recover otherwise.
 */
class CollectorSshClient(device: DeviceInfo, credentialsManager: CredentialsManager, config: Configuration) extends StrictLogging {
  private val port = config.getInt("collector.clients.ssh.port")
  private val timeout = config.getDuration("collector.clients.ssh.default-timeout").toMillis.toInt

  private var session: Option[Session] = connect()

  def isConnected: Boolean = session.exists(_.isConnected)

  /**
   * The command's standard output, whatever its exit status.
   */
  def execute(command: String): Either[CollectorFailure, String] = try {
    if (!isConnected) session = connect()
    val channel = session.getOrElse(throw new IllegalStateException(s"No SSH session to ${device.fullName}")).openChannel("exec").asInstanceOf[ChannelExec]
    try {
      // Standard error is dropped: JSch keeps it only when given a stream for it.
      channel.setCommand(command)
      val output = channel.getInputStream
      channel.connect(timeout)
      Right(Source.fromInputStream(output, UTF_8.name).mkString)
    } finally channel.disconnect()
  } catch {
    case NonFatal(e) => Left(ClientConnectionFailure(SshConnection, e))
  }

  def disconnect(): Unit = session.foreach(_.disconnect())

  private def connect(): Option[Session] =
    credentialsManager.getRelevantCredentials(device.ipAddress, SshConnection).toStream.flatMap(login).headOption

  private def login(credentials: Credentials): Option[Session] = try {
    val jsch = new JSch()
    val session = credentials match {
      case SshUsernamePasswordCredentials(_, user, password) =>
        val s = jsch.getSession(user, device.ipAddress, port)
        s.setPassword(password)
        s
      case SshKeyCredentials(name, user, privateKey, passphrase) =>
        jsch.addIdentity(name, privateKey.getBytes(UTF_8), null, passphrase.getBytes(UTF_8))
        jsch.getSession(user, device.ipAddress, port)
    }
    // The collector meets its devices here first and has no host keys of theirs to check against.
    session.setConfig("StrictHostKeyChecking", "no")
    session.setTimeout(timeout)
    session.connect(timeout)
    Some(session)
  } catch {
    case NonFatal(e) =>
      logger.info(s"SSH login to ${device.fullName} with credentials '${credentials.name}' failed: ${e.getMessage}")
      None
  }
}
