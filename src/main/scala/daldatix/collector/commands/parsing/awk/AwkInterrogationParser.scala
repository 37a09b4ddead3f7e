package daldatix.collector.commands.parsing.awk

import daldatix.collector.commands.parsing.{InterrogationParser, InterrogationParserResult}
import daldatix.collector.utils.CollectorFailure

class AwkInterrogationParser(awkParser: CollectorAwkParser, scriptName: String, awkCode: String) extends InterrogationParser[String] {
  override def parse(data: String, time: Long, variables: Map[String, String]): Either[CollectorFailure, InterrogationParserResult] = ??? // issue #3
}
