/*
 * Runs an AWK script over an operation's text output. It then reads metrics stamped with the
 * command's start time, and mid results that expand the next step as dynamic variables. Any
 * stage's failure is returned as is and stops the rest.
 */
package daldatix.collector.commands.parsing.awk

import daldatix.collector.commands.parsing.{MonitoringParser, MonitoringParserResult}
import daldatix.collector.utils.CollectorFailure

class AwkMonitoringParser(awkParser: CollectorAwkParser, scriptName: String, awkCode: String) extends MonitoringParser[String] {
  override def parse(data: String, time: Long, variables: Map[String, String]): Either[CollectorFailure, MonitoringParserResult] = {
    for {
      output <- awkParser.runScript(scriptName, data, awkCode, variables, time).right
      metrics <- awkParser.getMetrics(output, time).right
      dynamicVariables <- awkParser.getMidResults(output).right
    } yield MonitoringParserResult(metrics, dynamicVariables)
  }
}
