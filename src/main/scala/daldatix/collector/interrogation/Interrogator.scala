package daldatix.collector.interrogation

import java.util.UUID

import akka.actor.Status.Failure
import akka.actor._
import akka.pattern.AskTimeoutException
import akka.util.Timeout
import com.daldatix.DeviceInfo
import daldatix.collector.actors._
import daldatix.collector.clients.ClientActors
import daldatix.collector.commands.CollectorCommand
import daldatix.collector.commands.execution.InterrogationCommandExecutionResult
import daldatix.collector.knowledge.KnowledgeBase
import daldatix.collector.utils.{CommandFailure, DeviceInterrogationFailure, GenericFailure}

import scala.concurrent.ExecutionContextExecutor
import scala.concurrent.duration._

/**
 * Sent by the interrogator to the consumer with the outcome of interrogating the provided device.
 */
sealed trait InterrogatorResult

case class InterrogatorSuccessResult(tags: Map[String, String], successes: Set[CollectionCommandSuccess], failures: Set[CollectionCommandFailure]) extends InterrogatorResult

case class InterrogatorFailedResult(t: DeviceInterrogationFailure) extends InterrogatorResult

case object FireInterrogation

object Interrogator {
  /**
   * The random UUID keeps the name unique, so a new interrogator can be created for a device while
   * an older one for the same device is still alive.
   */
  def name(deviceId: String) = s"""interrogator-$deviceId-${UUID.randomUUID()}"""

  def props(knowledgeBase: KnowledgeBase, clients: ClientActors): Props =
    Props(new Interrogator(knowledgeBase, clients))
}

/**
 * This actor is responsible for interrogating a single device and determining its tags.
 */
class Interrogator(knowledgeBase: KnowledgeBase, clients: ClientActors) extends Actor with ActorLogging {

  import context._

  implicit val timeout = Timeout(120 seconds)

  val commandTimeout = 90 seconds

  /**
   * The actor always starts at the non-interrogating state.
   */
  override def receive: Receive = {
    case InterrogateDevice(device, _) =>
      // The sender is captured now because sender() will point to command actors by the time
      // results arrive.
      become(interrogating(device, sender()))
      self ! FireInterrogation
  }

  /**
   * Represents the state of the actor while shutting down. At this point the actor doesn't do anything and is just waiting to be stopped.
   */
  def shuttingDown: Receive = Map.empty

  /**
   * Represents the state of the actor while it is attempting to interrogate the device.
   *
   * @param device     the device to interrogate
   * @param consumer   whoever sent the interrogation request
   * @param running    map of commands to cancellables. Used to track which commands are running
   * @param completed  the commands that have completed. We need to track these so that we won't re-run them
   * @param tags       the tags that were collected so far
   * @param successes  the successful command executions
   * @param failures   the failed command executions
   * @param timeout    the cancellable for the timeout message
   * @param firstRun   whether or not this is the first time we're at this state. Used to modify the log messages
   */
  def interrogating(device: DeviceInfo, consumer: ActorRef, running: Map[CollectorCommand, Cancellable] = Map(), completed: Set[CollectorCommand] = Set(), tags: Map[String, String] = Map(), successes: Set[CollectionCommandSuccess] = Set(), failures: Set[CollectionCommandFailure] = Set(), timeout: Option[Cancellable] = None, firstRun: Boolean = true): Receive = {

    // For making sure all tags are collected,
    // we go command by command and try to execute it.
    // We can determine if we are finished if all commands
    // have a result. The result can either be a success or failure,
    // but we need a result for each and every one.
    case FireInterrogation =>
      if (firstRun) log.info(s"Start interrogating device ${device.fullName}")

      // get all the interrogation commands that we haven't done yet
      val commands = knowledgeBase.getInterrogationCommands(tags).diff(completed ++ running.keySet)

      // Finish only when nothing is left to start and nothing is still running. If commands is
      // empty but some are still running, the actor does nothing and waits for their results.
      if (commands.isEmpty && running.isEmpty) {
        // No commands are left or running, so if there aren't any tags, consider it a failure.
        // If there are tags, consider the interrogation successful.
        val updatedDevice = device.copy(tags = tags)
        // Successful commands that produced no tags still count as a failed interrogation.
        if (tags.isEmpty)
          handleInterrogationFailed(updatedDevice, DeviceInterrogationFailure(updatedDevice), consumer)
        else
          handleInterrogationSuccess(updatedDevice, successes, failures, consumer)
      } else if (commands.nonEmpty) {
        // for each command spin up a command actor and add it to the running list
        val newRunning = commands.map(c => {
          // Child names include the command name. This works because diff never returns a command
          // that is already running or completed, so no command is spawned twice.
          val executor = actorOf(PerCommandActor.props(device, clients), PerCommandActor.name(device.deviceId, c.meta.name))
          executor ! ExecuteCommand(c)

          // The timeout is sent as an ordinary CollectionCommandFailure, so it goes through the
          // same failure case as a real failure. Whichever message arrives first removes the
          // command from running, and the guard then leaves the later message unmatched.
          val cancellable = system.scheduler.scheduleOnce(commandTimeout, self, CollectionCommandFailure(device, c, CommandFailure(c.meta.name, GenericFailure("Timeout for command"))))

          c -> cancellable
        }).toMap

        become(interrogating(device, consumer, running ++ newRunning, completed, tags, successes, failures, firstRun = false))
      }

    case s@CollectionCommandSuccess(_, command, r) if running.contains(s.job) =>
      // Cancel the timeout message, remove the command from the list of running ones, add the command to the list of completed ones, add the returned tags to the existing tags and fire the next interrogation.
      running(command).cancel()
      // Interrogation commands must return an InterrogationCommandExecutionResult; any other
      // result type throws here.
      val newTags = r.asInstanceOf[InterrogationCommandExecutionResult].tags
      // Tags are merged so that later values overwrite earlier keys. The new tags may also make
      // getInterrogationCommands return further commands on the next FireInterrogation.
      become(interrogating(s.device, consumer, running - command, completed + command, tags ++ newTags, successes + s, failures, firstRun = false))
      // This is sent after become, so the next FireInterrogation sees the updated state.
      self ! FireInterrogation
      log.info(s"Command ${command.meta.name}: Tags found: ${newTags} for device ${device.fullName}")

    case f@CollectionCommandFailure(_, command, _) if running.contains(f.job) =>
      // Cancel the timeout message, remove the command from the list of running ones, add the command to the list of completed ones and fire the next interrogation.
      running(command).cancel()
      become(interrogating(f.device, consumer, running - command, completed + command, tags, successes, failures + f, firstRun = false))
      self ! FireInterrogation
      log.info(s"Command ${command.meta.name}: failed for device ${device.fullName}")

    case Failure(t) =>
      // An unexpected failure occurred. The running commands and their timeouts are dropped, so
      // none reaches a later interrogation, and the consumer is told that the interrogation failed.
      running.values.foreach(_.cancel())
      children.foreach(stop)
      handleInterrogationFailed(device, DeviceInterrogationFailure(device, Some(t)), consumer)
  }

  /**
   * We call this function when the device interrogation has completed unsuccessfully.
   */
  private def handleInterrogationFailed(device: DeviceInfo, t: DeviceInterrogationFailure, consumer: ActorRef) = {
    t match {
      case DeviceInterrogationFailure(_, Some(_: AskTimeoutException)) => log.info(s"Interrogation timeout for device ${device.fullName}")
      case _ => log.info(s"Interrogation failed for device ${device.fullName}")
    }

    // On failure the actor returns to receive and can accept another InterrogateDevice. On success
    // it stops instead.
    become(receive)
    consumer ! InterrogatorFailedResult(t)
  }

  /**
   * We call this function when the device interrogation has completed successfully.
   *
   * @param device    the device that we interrogated with updated tags
   * @param successes the successful command executions
   * @param fails     the failed command executions
   * @param consumer  the consumer who requested the interrogation
   */
  private def handleInterrogationSuccess(device: DeviceInfo, successes: Set[CollectionCommandSuccess], fails: Set[CollectionCommandFailure], consumer: ActorRef) = {
    // Report success and shut down
    log.info(s"Interrogation success for device ${device.fullName}")
    log.info(s"Tags found for device ${device.fullName}: ${device.tags}")
    consumer ! InterrogatorSuccessResult(device.tags, successes, fails)
    become(shuttingDown)
    // Messages already queued before the PoisonPill reach shuttingDown, which matches nothing, so
    // they go unhandled.
    self ! PoisonPill
  }
}
