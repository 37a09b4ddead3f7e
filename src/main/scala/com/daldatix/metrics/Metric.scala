package com.daldatix.metrics

import spray.json.JsValue

/**
 * A measured value with the tags that identify it; the tag "im.name" names the metric.
 */
trait Metric {
  def tags: Map[String, String]
  def timeStamp: Long

  def name: String = tags.getOrElse("im.name", "")

  def withTags(tags: Map[String, String]): Metric
}

case class DoubleMetric(tags: Map[String, String], value: Double, timeStamp: Long) extends Metric {
  override def withTags(tags: Map[String, String]): Metric = copy(tags = tags)
}

/**
 * The value is a JSON object, or an array of JSON objects.
 */
case class ComplexMetric(tags: Map[String, String], value: JsValue, timeStamp: Long) extends Metric {
  override def withTags(tags: Map[String, String]): Metric = copy(tags = tags)
}

/**
 * The tags are shared by all the metrics of the message, such as the device they were taken from.
 */
case class MetricMessage(metrics: List[Metric], tags: Map[String, String])
