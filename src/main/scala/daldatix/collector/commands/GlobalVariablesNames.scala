package daldatix.collector.commands

/**
 * Variables that every HTTP operation template may use, filled by the HTTP executor.
 */
object GlobalVariablesNames {
  val IPAddr = "ipAddress"
  val ApiKey = "apiKey"
}
