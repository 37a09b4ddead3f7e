/*
 * Runs an AWK script over an operation's text output with the step's variables and the start time.
 * It then reads tags, and mid results that become dynamic variables, from the script's output. The
 * first failing stage's failure is the result.
 */
package daldatix.collector.commands.parsing.awk

import daldatix.collector.commands.parsing.{InterrogationParser, InterrogationParserResult}
import daldatix.collector.utils.CollectorFailure

class AwkInterrogationParser(awkParser: CollectorAwkParser, scriptName: String, awkCode: String) extends InterrogationParser[String] {
  override def parse(data: String, time: Long, variables: Map[String, String]): Either[CollectorFailure, InterrogationParserResult] = {
    for {
      output <- awkParser.runScript(scriptName, data, awkCode, variables, time).right
      tags <- awkParser.getTags(output).right
      dynamicVariables <- awkParser.getMidResults(output).right
    } yield InterrogationParserResult(tags, Map(), dynamicVariables)
  }
}
