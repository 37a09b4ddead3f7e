package daldatix.collector.actors

/**
  * Message requesting the actor to initialize itself associated with a specific collector instance.
  */
case object InitializeCollector
