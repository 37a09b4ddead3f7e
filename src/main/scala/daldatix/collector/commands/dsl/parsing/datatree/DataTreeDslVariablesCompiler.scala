/*
 * Reads the '_vars' section of a YAML tree into a map from variable names to their string values.
 * A missing section gives an empty map, while a non-mapping section or any non-string key or value
 * gives a Left.
 */
package daldatix.collector.commands.dsl.parsing.datatree
import net.jcazevedo.moultingyaml.{YamlObject, YamlString, YamlValue}
import daldatix.collector.utils.YamlHelper._
import daldatix.collector.utils.{CollectorFailure, GenericFailure}

import com.daldatix.EitherHelper._

class DataTreeDslVariablesCompiler() {
  import DataTreeDslVariablesCompiler._

  /**
  * Compiles a map of variable names mapping to their string values
  */
  def compile(yaml: YamlValue): Either[CollectorFailure, Map[String, String]] =
    getYamlValue(yaml, KEYWORD_VARS) match {
      case None => Right(Map()) // No variables section
      case Some(YamlObject(fields)) =>
        // Convert all fields to variables
        val errorOrVariableEithers = fields map {
          // Only string-to-string pairs are accepted, so a nested object as a value falls to the
          // failure case below.
          case (YamlString(key), YamlString(value)) => Right(key -> value)
          case (yamlKey, yamlValue) => Left(GenericFailure(s"Unknown variable type: $yamlKey -> $yamlValue"))
        }
        reduce(errorOrVariableEithers).right map { _ toMap }
      case _ => Left(GenericFailure("The variables section isn't in a key/value format"))
    }
}

object DataTreeDslVariablesCompiler {
  /**
   * Top-level key of the section read as variables.
   */
  private[datatree] val KEYWORD_VARS = "_vars"
}
