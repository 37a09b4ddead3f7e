/*
 * Parses YAML text into a moultingyaml value, turning any non-fatal parse error into a
 * GenericFailure that keeps the cause.
 */
package daldatix.collector.commands.dsl

import daldatix.collector.utils.{CollectorFailure, GenericFailure}
import net.jcazevedo.moultingyaml._

import scala.util.control.NonFatal

class YamlParser {
  def parse(text: String): Either[CollectorFailure, YamlValue] = {
    try {
      Right(text.parseYaml)
    } catch {
      case NonFatal(e) => Left(GenericFailure("Failed to parse YAML", Some(e)))
    }
  }
}
