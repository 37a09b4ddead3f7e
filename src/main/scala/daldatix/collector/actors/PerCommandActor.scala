/*
 * Runs one collector command against one device as a chain of CommandSteps messages the actor
 * sends to itself, carrying all progress in the message and in context.become rather than in
 * fields. receive captures the requester and start time, and runStep then takes the head step.
 * That step is either expanded by dynamic variables, sent as a formatted remote operation to a
 * client actor, or recorded as a formatting failure. waitForCommandResponse parses the reply,
 * substitutes variables into metric tags and re-enters runStep with the remaining steps. When no
 * steps remain, all results are reduced into one success or failure message for the requester, and
 * the actor stops itself.
 */
package daldatix.collector.actors

import java.util.UUID

import akka.actor.{PoisonPill, Actor, ActorLogging, ActorRef, ActorSystem, Props}
import com.daldatix.{DeviceInfo, EitherHelper}
import com.daldatix.metrics.Metric
import daldatix.collector.clients.ClientActors
import daldatix.collector.commands.parsing.{CollectorParserResult, InterrogationParserResult, MonitoringParserResult}
import daldatix.collector.commands.{CollectorInterrogationCommand, CollectorMonitoringCommand, CollectorCommandStep, CollectorCommand}
import daldatix.collector.commands.execution.{MonitoringCommandExecutionResult, InterrogationCommandExecutionResult}
import daldatix.collector.commands.remote.{SnmpTableOperation, SnmpScalarOperation, SnmpOperation, RemoteOperation, SshOperation}
import daldatix.collector.utils.{CollectorFailure, CommandFailure, ParsingFailure, CommandExecutionHelper, StringHelper}

/**
 * Reply from a client actor, whose output of type A is handed to the parser of the step currently
 * being waited on.
 */
case class OperationResponse[A](commandName: String, result: Either[CollectorFailure, A], variables: Map[String, String])

/**
 * Request to execute a remote operation.
 */
case class OperationRequest[A](commandName: String, operation: RemoteOperation, variables: Map[String, String])

/**
 * The command steps to be executed by the [[PerCommandActor]].
 */
case class CollectorCommandStepWithVariables[A](step: CollectorCommandStep[A], variables: Map[String, String] = Map.empty)

/**
 * A message to hold all the executed steps and the results.
 */
case class CommandSteps(stepsToExecute: List[CollectorCommandStepWithVariables[_ <: Any]], stepsResults: List[Either[CollectorFailure, CollectorParserResult]], dynamicVariables: Map[String, Set[String]], resultConsumer: ActorRef, time: Long, command: CollectorCommand)

object PerCommandActor {

  /**
   * The random UUID suffix keeps actor names distinct when the same device and command run more
   * than once at a time.
   */
  def name(deviceId: String, commandName: String) = s"per-command-actor-device:$deviceId-command:$commandName-${UUID.randomUUID()}"
  def props(device: DeviceInfo, clientActors: ClientActors): Props = Props(new PerCommandActor(device, clientActors))

}

/**
 * This actor executes a command by sending remote operations and parsing the responses.
 *
 * @param device the device to run the command against
 * @param clientActors the client actors used to execute remote operations
 */
class PerCommandActor(device: DeviceInfo, clientActors: ClientActors) extends Actor with ActorLogging {

  implicit val system: ActorSystem = context.system

  override def receive = {
    case ExecuteCommand(command) =>
      // Switching to runStep before the self-send makes sure the CommandSteps message is handled
      // by runStep and not by this initial receive.
      context.become(runStep)
      // sender() is captured here as resultConsumer because every later message comes from self or
      // a client actor. The start time is fixed once and passed to every parser call.
      self ! CommandSteps(command.steps.map { step => CollectorCommandStepWithVariables(step) }.toList, List(), Map.empty, sender(), System.currentTimeMillis(), command)
      log.info(s"Command ${command.meta.name} sent for execute for device ${device.fullName}")
  }

  /**
   * Avoid processing any additional message
   */
  def shuttingDown: Receive = Map.empty

  /**
   * Asynchronously waiting for a command response and processing it
   */
  def waitForCommandResponse[A](stepWithVars: CollectorCommandStepWithVariables[A], commandSteps: CommandSteps): Receive = {
    // Parser failures are wrapped with the device IP and command name so the failure shows where
    // it came from.
    def parse(output: A, commandName: String) = stepWithVars.step.parser.parse(output, commandSteps.time, stepWithVars.variables).left.map { failure => ParsingFailure(s"[${device.ipAddress}] $commandName", output, failure) }

    val receive: Receive = {
      case OperationResponse(commandName, result: Either[CollectorFailure, A], variables) =>
        // The chain stops at the first Left, whether from the remote operation, the parser or the
        // substitution of variables into tags.
        val finalResult = for {
          output <- result.right
          parserResult <- parse(output, commandName).right
          resolvedParserResult <- resolveParserResult(parserResult, variables).right
        } yield resolvedParserResult

        // Only a successful result can seed dynamic variables, so after a failure the next step
        // runs once without expansion.
        val vars: Map[String, Set[String]] = finalResult match {
          case Right(parserResult) => parserResult.dynamicVariables
          case Left(failure) => Map.empty
        }

        context.become(runStep)
        // tail drops the step just answered, and the result is prepended, so stepsResults holds
        // the newest step first. vars replaces the previous dynamic variables rather than merging
        // with them.
        self ! CommandSteps(commandSteps.stepsToExecute.tail, finalResult :: commandSteps.stepsResults, vars, commandSteps.resultConsumer, commandSteps.time, commandSteps.command)
    }
    receive
  }

  /**
   * The logic of running a single step
   */
  def runStep: Receive = {
    // With steps left, the head is processed. An empty list means the command is finished.
    case commandSteps @ CommandSteps(stepsToExecute, stepsResults, _, resultConsumer, _, command) =>
      stepsToExecute.headOption match {
        case Some(stepWithVars) => processStep(commandSteps, stepWithVars)
        case None => processResults(stepsResults, resultConsumer, command)
      }
  }

  /**
   * summarize the result and send them
   */
  private def processResults(stepsResults: List[Either[CollectorFailure, CollectorParserResult]], resultConsumer: ActorRef, command: CollectorCommand) = {
    val results = createResults(command, stepsResults)
    resultConsumer ! results
    // The empty shuttingDown behaviour leaves any message that arrives before the PoisonPill
    // unhandled.
    context.become(shuttingDown, discardOld = true)
    self ! PoisonPill
  }

  /**
   * Manage dynamic variables and send operations
   */
  private def processStep(commandSteps: CommandSteps, stepWithVars: CollectorCommandStepWithVariables[_]) = {
    // Dynamic variables produced by one step expand the next step. If calculateCombinations yields
    // two variable maps, the head step is replaced by two copies, one per map. Clearing
    // dynamicVariables keeps those copies from being expanded again.
    if (commandSteps.dynamicVariables.nonEmpty) {
      val stepsWithVariables = createStepsWithVariables(stepWithVars.step, commandSteps.dynamicVariables)
      self ! commandSteps.copy(stepsToExecute = stepsWithVariables ++ commandSteps.stepsToExecute.tail, dynamicVariables = Map.empty)
    } else {
      createOperationToSend(stepWithVars.step.remote, stepWithVars.variables) match {
        case Right(op) =>
          // Only one request is outstanding at a time, because the actor waits for this response
          // before it takes the next step.
          clientActors.clientActor(op) ! OperationRequest(commandSteps.command.meta.name, op, stepWithVars.variables)
          context.become(waitForCommandResponse(stepWithVars, commandSteps))
        case Left(collectorFailure) =>
          // A step whose variables cannot be substituted is skipped with its failure recorded, and
          // the remaining steps still run.
          self ! commandSteps.copy(stepsToExecute = commandSteps.stepsToExecute.tail, stepsResults = Left(collectorFailure) :: commandSteps.stepsResults)
      }
    }
  }

  /**
   * Either pass on the failure or combine the successful execution of all the steps.
   */
  private def createResults(command: CollectorCommand, stepsResults: Seq[Either[CollectorFailure, CollectorParserResult]]): CollectionCommandResultMessage = {
    EitherHelper.reduce(stepsResults) match {
      case Right(finalResults) =>
        val result = command match {
          case interrogationCommand: CollectorInterrogationCommand =>
            // Tags from all results are merged into one map, and on a duplicate key the result
            // folded later wins.
            val tags = finalResults.foldLeft(Map.empty[String, String])((m, r) => m ++ r.asInstanceOf[InterrogationParserResult].relevantTags)
            log.info(s"Command ${interrogationCommand.meta.name} ran as interrogation, returned ${tags.size} tags")
            InterrogationCommandExecutionResult(tags)
          case monitoringCommand: CollectorMonitoringCommand =>
            val metrics = finalResults.foldLeft(Set.empty[Metric])((s, r) => s ++ r.asInstanceOf[MonitoringParserResult].metrics)
            // Metrics are counted per "im.name" tag, and a missing tag shows as an empty name. For
            // example, three cpu metrics and two mem metrics log as "cpu (3), mem (2)".
            val metricCounts = metrics.groupBy(_.tags.get("im.name")).map(tup => s"${tup._1.getOrElse("")} (${tup._2.size})").mkString(", ")
            log.info(s"Command ${monitoringCommand.meta.name} ran as monitoring, returned ${metrics.size} metrics: $metricCounts")
            MonitoringCommandExecutionResult(metrics)
        }
        CollectionCommandSuccess(device, command, result)
      // Any step failure makes the whole command a failure, wrapped with the command name.
      case Left(failure) => CollectionCommandFailure(device, command, CommandFailure(command.meta.name, failure))
    }
  }

  /**
   * Get a map of dynamic variables and calculates all the possible combinations of the variables.
   * For each combination it creates a CollectorCommandStepWithVariables.
   */
  private def createStepsWithVariables[A](step: CollectorCommandStep[A], dynamicVariables: Map[String, Set[String]]): List[CollectorCommandStepWithVariables[A]] = {
    // Each variable combination becomes one step with the same definition and its own variable
    // map.
    CommandExecutionHelper.calculateCombinations(dynamicVariables).map(varsCombination => CollectorCommandStepWithVariables[A](step, varsCombination)).toList
  }

  /**
   * Variables maybe in the operation so we need to resolve it before sending it
   */
  private def createOperationToSend(remoteOperation: RemoteOperation, variables: Map[String, String]): Either[CollectorFailure, RemoteOperation] = {
    // Only the SSH command text and the SNMP oid are formatted, and SNMP columns and output mode
    // are carried over unchanged. Any other operation is sent as is.
    remoteOperation match {
      case SshOperation(command) => StringHelper.format(command, variables).right.map { commandWithVars => SshOperation(commandWithVars) }
      case snmpOperation: SnmpOperation =>
        StringHelper.format(snmpOperation.oid, variables).right.map { oidWithVars =>
          snmpOperation match {
            case scalarOperation: SnmpScalarOperation => SnmpScalarOperation(oidWithVars, scalarOperation.outputMode)
            case tableOperation: SnmpTableOperation => SnmpTableOperation(oidWithVars, tableOperation.columns, tableOperation.outputMode)
          }
        }
      case operation => Right(operation)
    }
  }

  /**
   * Resolve the result after all the variables were replaced with actual values
   */
  private def resolveParserResult[A](result: CollectorParserResult, variables: Map[String, String]): Either[CollectorFailure, CollectorParserResult] = {
    result match {
      case monitoringParserResult: MonitoringParserResult =>
        val metrics = monitoringParserResult.metrics
        val dynamicVariables = monitoringParserResult.dynamicVariables

        // Each tag value of each metric is formatted with the step's variables, and a single
        // failed substitution fails the whole parser result. The dynamic variables are kept
        // unchanged on the rebuilt result.
        EitherHelper.reduce(metrics.map { metric =>
          EitherHelper.reduce(
            metric.tags.map {
              case (k, v) => StringHelper.format(v, variables).right.map {
                r => (k, r)
              }
            }
          ).right.map { _.toMap }.right.map { metric.withTags(_) }
        }).right.map { _.toSet }.right.map { new MonitoringParserResult(_, dynamicVariables) }
      // Other result types, such as interrogation results, are passed through without
      // substitution.
      case _ => Right(result)
    }
  }

}
