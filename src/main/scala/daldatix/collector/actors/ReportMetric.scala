/*
 * Carries a set of one device's collected metrics to its consumer actor.
 */
package daldatix.collector.actors

import com.daldatix.DeviceInfo
import com.daldatix.metrics._
import scala.concurrent.duration._

case class ReportMetric(device: DeviceInfo, metrics: Set[Metric]) extends ConsumerReportMessage
