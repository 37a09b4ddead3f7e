/*
 * Holds up to three optional JSON values, ordered from most recent to oldest.
 */
package com.daldatix

import org.json4s.JsonAST.JValue

case class Snapshot(mostRecent: Option[JValue], middle: Option[JValue], oldest: Option[JValue])
