/*
 * Plain data for a collector: its state (Active or Idle), its name and the subnet it is associated
 * with.
 */
package com.daldatix.collector

sealed trait CollectorState

object CollectorState {
  case object Active extends CollectorState
  case object Idle extends CollectorState
}

case class Collector(id: String, state: CollectorState)

case class CollectorInfo(id: String, name: String, state: CollectorState)

case class CollectorNetworkAssociation(collectorId: String, subnet: String)
