package daldatix.collector.errors

import akka.actor._
import com.daldatix.{ConnectionType, DeviceInfo}
import com.daldatix.collector.ClientConnectionFailureMessage
import daldatix.collector.actors.InterrogateDevice
import daldatix.collector.utils._

sealed trait HandleError

case class HandleInterrogationCommandError(device: DeviceInfo, cause: CollectorFailure, consumer: ActorRef)

case class HandleMonitoringCommandError(device: DeviceInfo, cause: CollectorFailure, consumer: ActorRef)

case class HandleGeneralError(device: DeviceInfo, failure: CollectorFailure, consumer: ActorRef)

/**
 * This actor receives the application's Collecting Failures and handles them (logs, notifies, etc.)
 *
 * @param reporter The ServerReporter to be notified when a Client Connection Failure occurred
 */
class CollectorErrorHandler(reporter: ActorRef) extends Actor with ActorLogging {

	import context._

	/**
	 * Messages other than these three do not match and go to Akka's unhandled handling.
	 */
	override def receive: Receive = {
		case HandleInterrogationCommandError(device, cause, consumer) => handleInterrogationError(device, cause, consumer)
		case HandleMonitoringCommandError(device, cause, consumer) => handleMonitoringError(device, cause, consumer)
		case HandleGeneralError(device, failure, consumer) => handleGeneralError(device, failure, consumer)
	}

	def handleGeneralError(device: DeviceInfo, failure: CollectorFailure, consumer: ActorRef): Unit = {
		// A Device Interrogation Failure is reported and the device is interrogated again
		failure match {
			// No connection type is known here, so the report carries None.
			case _: DeviceInterrogationFailure => treatClientFailure(device, failure, consumer)
			case other => logError(other)
		}
	}

	def handleMonitoringError(device: DeviceInfo, cause: CollectorFailure, consumer: ActorRef): Unit = {
		// Upon Monitoring: a Client Failure is reported and the device is interrogated again
		cause match {
			case failure: ClientFailure => treatClientFailure(device, cause, consumer, failure.connectionType)
			case other => logError(other)
		}
	}

	def handleInterrogationError(device: DeviceInfo, cause: CollectorFailure, consumer: ActorRef): Unit = {
		cause match {
			// Upon Interrogation: a Client Failure is reported and the device is interrogated again
			case failure: ClientFailure => treatClientFailure(device, cause, consumer, failure.connectionType)

			// A Bad Operation Failure needs no error log
			case _: BadOperationFailure => doNothing()

			case other => logError(other)
		}
	}

	def logError(failure: CollectorFailure): Unit = {
		// Passing the failure as the cause makes Akka log its stack trace with the message.
		log.error(failure, failure.getMessage)
	}

	/**
	 * Both sends are fire-and-forget, so the reporter and the parent (the actor that created this
	 * handler) may handle them in either order. The device is re-interrogated on every call, with
	 * no limit or delay.
	 */
	def treatClientFailure(device: DeviceInfo, cause: CollectorFailure, consumer: ActorRef, connectionType: Option[ConnectionType] = None): Unit = {
		reporter ! ClientConnectionFailureMessage(device, cause.getMessage, connectionType)
		parent ! InterrogateDevice(device, consumer)
	}

	/**
	 * Wraps a bare ConnectionType in Some and forwards it to the Option overload.
	 */
	def treatClientFailure(device: DeviceInfo, cause: CollectorFailure, consumer: ActorRef, connectionType: ConnectionType): Unit =
		treatClientFailure(device, cause, consumer, Some(connectionType))

	def doNothing(): Unit = {}
}

object CollectorErrorHandler {
	def props(reporter: ActorRef) = Props(new CollectorErrorHandler(reporter))
	/**
	 * Fixed name, so a parent can create only one such child.
	 */
	def name = "collector-error-handler"
}
