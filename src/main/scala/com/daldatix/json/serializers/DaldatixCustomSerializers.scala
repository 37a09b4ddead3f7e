package com.daldatix.json.serializers

import org.joda.time.DateTime
import org.joda.time.format.ISODateTimeFormat
import org.json4s._
import org.json4s.ext.JodaTimeSerializers

/**
 * Contains all custom serializers we have defined.
 */
object DaldatixCustomSerializers {
  /**
   * All serializers we use - includes joda's serializers plus ours.
   */
  val all = JodaTimeSerializers.all ++ List(DateTimeWithTimeZoneSerializer)
}

/**
 * Serializes and de-serializes joda's [[org.joda.time.DateTime]] type using the standard ISO format - including
 * time-zone.
 */
case object DateTimeWithTimeZoneSerializer extends CustomSerializer[DateTime](format => (
  {
    case JString(s) => Format.fromString(s)
    // A JSON null decodes to a null DateTime, not an error.
    case JNull => null
  },
  {
    case d: DateTime => JString(Format.toString(d))
  }))

/**
 * ISO 8601 formatting of date-times; parsing keeps the offset found in the text.
 */
object Format {
  /**
   * Printing always converts to UTC. A value parsed with a +02:00 offset is written back as the
   * same instant with a UTC offset.
   */
  val formatter = ISODateTimeFormat.dateTime().withZoneUTC()

  def fromString(iso8601String: String) = {
    // Keeps the offset from the text, so +02:00 stays +02:00 instead of being shifted to UTC.
    formatter.withOffsetParsed().parseDateTime(iso8601String)
  }

  def toString(dateTime: DateTime): String = {
    formatter.print(dateTime)
  }
}
