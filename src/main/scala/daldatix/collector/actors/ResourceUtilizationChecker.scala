package daldatix.collector.actors

import akka.actor._
import com.daldatix.DeviceInfo
import com.daldatix.metrics.MetricMessage
import scala.concurrent.duration.FiniteDuration

/**
 * Example: a 60 s window and 10 s frequency fit 6 checks, so at least 5 samples. A frequency under
 * 1 ms throws on division by zero.
 */
class ResourceUtilizationChecker(device: DeviceInfo, deviceActor: ActorRef,
                                 checkFrequency: FiniteDuration, thresholds: Map[String, Double], windowSize: FiniteDuration) extends Actor with ActorLogging {

  /**
   * Needed implicitly by scheduler.scheduleOnce.
   */
  implicit val dispatcher = context.system.dispatcher

  // The minimum number of samples is one less than the number of checks that fit in the window.
  val resourceMetricsData = new ResourceMetricsData(windowSize, thresholds, (windowSize.toMillis / checkFrequency.toMillis) - 1)

  def receive = init()

  /**
   * The init method is called to perform bootstrap operations. Initially it is also the way the actor handles
   * incoming messages - but only the ones needed for initialization (e.g. recurring jobs and the start message).
   */
  def init(checkTaskOption: Option[Cancellable] = None): Receive = {
    case StartMonitorResourceUtilization =>
      // Without this a restart would leave two Check ticks running.
      checkTaskOption.foreach(_.cancel())

      context.become(checking(scheduleNextCheck()))
  }

  def init(checkTask: Cancellable): Receive = init(Some(checkTask))

  def scheduleNextCheck() = context.system.scheduler.scheduleOnce(checkFrequency, self, Check)

  /**
   * init comes last so a start message restarts from either state.
   */
  def checking(checkTask: Cancellable): Receive = checkingLogic(checkTask) orElse getResourceMetrics orElse init(checkTask)

  def suspended(checkTask: Cancellable): Receive = suspendedLogic(checkTask) orElse getResourceMetrics orElse init(checkTask)

  def checkingLogic(checkTask: Cancellable): Receive = {
    // The tick is one-shot, so every branch must schedule the next one or checking stops.
    case Check =>
      val stopMonitoring = resourceMetricsData.check()
      if (stopMonitoring) {
        // 1. Notify the device actor.
        deviceActor ! SuspendMonitoring
        // 2. Transfer to the suspend state.
        context.become(suspended(scheduleNextCheck()))
      } else {
        context.become(checking(scheduleNextCheck()))
      }
  }

  def suspendedLogic(checkTask: Cancellable): Receive = {
    case Check =>
      val stopMonitoring = resourceMetricsData.check()
      if (!stopMonitoring) {
        // 1. Notify the device actor.
        deviceActor ! ResumeMonitoring
        // 2. Transfer to the checking state.
        context.become(checking(scheduleNextCheck()))
      } else {
        context.become(suspended(scheduleNextCheck()))
      }
  }

  // This serves both the checking and suspended state.
  def getResourceMetrics: Receive = {
    case MetricMessage(metrics, _) =>
      resourceMetricsData.insertMetrics(metrics.toSet)
  }
}

object ResourceUtilizationChecker {
  def props(device: DeviceInfo, deviceActor: ActorRef, checkFrequency: FiniteDuration, thresholds: Map[String, Double], windowSize: FiniteDuration) =
    Props(new ResourceUtilizationChecker(device, deviceActor, checkFrequency, thresholds, windowSize))

  /**
   * The random suffix keeps the name unique if a checker for the same device is created again.
   */
  def name(deviceId: String) = s"resource-utilization-checker-$deviceId-${java.util.UUID.randomUUID()}"
}
