/*
 * Defines a sealed hierarchy of exceptions for collector errors, so every subclass is declared
 * here and matches over them can be checked for exhaustiveness. Client failures also carry the
 * connection type, while parsing and command failures wrap another collector failure as their
 * cause, letting errors nest while keeping the Throwable cause chain.
 */
package daldatix.collector.utils

import com.daldatix.{ ConnectionType, DeviceInfo }

/**
 * An absent cause becomes null through orNull, which Exception treats as having no cause.
 */
sealed abstract class CollectorFailure(message: String, cause: Option[Throwable] = None)
  extends Exception(message, cause.orNull)

sealed abstract class ClientFailure(val connectionType: ConnectionType, message: String, cause: Option[Throwable] = None)
  extends CollectorFailure(message, cause)

case class GenericFailure(message: String, cause: Option[Throwable] = None)
  extends CollectorFailure(message, cause)

/**
 * The whole parser input is embedded in the message through its string form, so large inputs give
 * long messages.
 */
case class ParsingFailure(command: String, parserInput: Any, cause: CollectorFailure)
  extends CollectorFailure(s"Command [$command] parser failed with input:\n$parserInput", Some(cause))

case class BadOperationFailure(cause: Throwable)
  extends CollectorFailure("Bad operation", Some(cause))

case class CommandFailure(commandName: String, cause: CollectorFailure)
  extends CollectorFailure(s"Command '$commandName' failed to execute", Some(cause))

/**
 * Of the client failures, only this one carries no cause.
 */
case class CredentialsNotFoundFailure(override val connectionType: ConnectionType)
  extends ClientFailure(connectionType, s"Failed to find working ${connectionType.name} credentials")

case class ClientConnectionFailure(override val connectionType: ConnectionType, cause: Throwable)
  extends ClientFailure(connectionType, s"${connectionType.name} Failed to communicate", Some(cause))

case class TimeoutFailure(override val connectionType: ConnectionType, cause: Throwable)
  extends ClientFailure(connectionType, "Timeout failure", Some(cause))

case class AuthenticationFailure(override val connectionType: ConnectionType, cause: Throwable)
  extends ClientFailure(connectionType, "Authentication failure", Some(cause))

case class DeviceInterrogationFailure(device: DeviceInfo, cause: Option[Throwable] = None)
    extends CollectorFailure(s"Can't find any tags for device ${device.fullName}", cause)
