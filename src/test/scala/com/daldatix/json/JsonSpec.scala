/*
 * Checks that Json encodes a case class holding a Joda DateTime and decodes it back equal. It also
 * checks that the date serializer keeps the offset it reads but writes the time in UTC.
 */
package com.daldatix.json

import com.daldatix.json.serializers.DateTimeWithTimeZoneSerializer
import org.joda.time.{DateTime, DateTimeZone}
import org.json4s.{DefaultFormats, Formats}
import org.scalatest.{FlatSpec, Matchers}

case class Reading(name: String, at: DateTime, values: List[Double])

class JsonSpec extends FlatSpec with Matchers {
  /**
   * Adds the time-zone serializer to json4s's defaults, which both tests rely on.
   */
  implicit val formats: Formats = DefaultFormats + DateTimeWithTimeZoneSerializer

  "Json" should "encode a case class and decode it back" in {
    val reading = Reading("cpu", new DateTime(2026, 12, 14, 10, 0, DateTimeZone.UTC), List(1.5, 2.0))

    Json.decode[Reading](Json.encode(reading)) shouldBe reading
  }

  "DateTimeWithTimeZoneSerializer" should "keep the offset it reads and write the time in UTC" in {
    val read = Json.decode[Reading]("""{"name": "cpu", "at": "2026-12-14T12:00:00.000+02:00", "values": []}""")

    read.at.getZone shouldBe DateTimeZone.forOffsetHours(2)
    // 12:00 at +02:00 is 10:00 in UTC.
    Json.encode(read) should include("\"2026-12-14T10:00:00.000Z\"")
  }
}
