package daldatix.collector.actors

import java.util.concurrent.TimeUnit

import com.codahale.metrics.{Histogram, MetricRegistry, SlidingTimeWindowReservoir}
import com.daldatix.metrics.{DoubleMetric, Metric}

import scala.collection.mutable
import scala.concurrent.duration._
import scala.collection.JavaConversions._

object ResourceMetricsData {

  object Resources {
    val CPU = "cpu"
    val MEMORY = "memory"
    val DISK = "disk"
  }

  val ResourceMetricNames = Map(
    Resources.CPU -> "cpu-usage",
    Resources.MEMORY -> "memory-usage",
    Resources.DISK -> "disk-usage-percentage"
  )

}

/**
 * Keeps track of metric values for resources and returns true when average values are above given thresholds
 *
 * @param windowSize Sliding time window size to use to calculate average value
 * @param thresholds Thresholds per resource
 * @param minimumSamples Minimum samples in sliding window before a resource counts as above its threshold
 */
class ResourceMetricsData(windowSize: FiniteDuration, thresholds: Map[String, Double], minimumSamples: Long) {

  val registry = new MetricRegistry()

  val metricsThresholds = mutable.Map[String, Double]()

  def insertMetrics(metrics: Set[Metric]): Unit = {
    metrics foreach {
      case doubleMetric: DoubleMetric => {
        ResourceMetricsData.ResourceMetricNames foreach {
          case (resourceKey, resourceMetricName) if doubleMetric.name == resourceMetricName => {
            val key = resourceKey + "-" + doubleMetric.tags.hashCode()
            // Create metric if it doesn't already exist
            if(!registry.getNames.contains(key)) {
              createMetricData(resourceKey, key)
              // thresholds must contain every resource key, or this throws after the histogram is
              // registered.
              metricsThresholds.put(key, thresholds(resourceKey))
            }

            registry.histogram(key).update(doubleMetric.value)
          }
          case _ =>
        }
      }
      case _ =>
    }
  }

  def check(): Boolean = registry.getHistograms.toMap.map {
    // Empty registry yields false; any histogram with enough samples and a higher mean makes it
    // true.
    case (key, histogram) => (histogram.getSnapshot.size() >= minimumSamples) & (histogram.getSnapshot.getMean > metricsThresholds(key))
  }.foldLeft(false)(_ | _)

  private def createMetricData(resourceName: String, resourceKey: String): Histogram = {
    // Window is truncated to whole seconds, so 1500 milliseconds gives one second.
    registry.register(resourceKey, new Histogram(new SlidingTimeWindowReservoir(windowSize.toSeconds, TimeUnit.SECONDS)))
  }

  /**
   * Lets Histogram.update accept Double values by rounding, so 42.6 is recorded as 43 and means
   * use rounded samples.
   */
  private implicit def Double2Long(double: Double): Long = math.round(double)
}
