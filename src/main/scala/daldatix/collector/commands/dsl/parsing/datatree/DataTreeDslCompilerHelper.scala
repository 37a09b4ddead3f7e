/*
 * Turns one named section of a YAML tree into a map from row keys to compiled operators. The
 * caller supplies both the operator compiler and the key converter, and any failure from either
 * comes back as a Left.
 */
package daldatix.collector.commands.dsl.parsing.datatree
import daldatix.collector.commands.parsing.datatree.RowKey
import net.jcazevedo.moultingyaml.{YamlObject, YamlString, YamlValue}
import daldatix.collector.utils.YamlHelper._
import daldatix.collector.utils.{CollectorFailure, GenericFailure}
import com.daldatix.EitherHelper._

object DataTreeDslCompilerHelper {
  private[datatree] def compileOperators[A](yaml: YamlValue, keyword: String, toOperator: YamlValue => Either[CollectorFailure, A], toRowKey: String => RowKey): Either[CollectorFailure, Map[RowKey, A]] = getYamlValue(yaml, keyword) match {
    case Some(YamlObject(fields)) =>
      reduce(fields map {
        // If toRowKey turns two string keys into the same RowKey, only one of those entries
        // survives toMap.
        case (YamlString(key), value) => toOperator(value).right.map{operator => toRowKey(key) -> operator}
        case (yamlKey, yamlValue) => Left(GenericFailure(s"The following operator entry under the section '$keyword' doesn't have a string key: $yamlKey -> $yamlValue"))
      }).right map { _.toMap }
    // A missing section is not an error; it compiles to an empty map.
    case None => Right(Map())
    case _ => Left(GenericFailure(s"The '$keyword' section isn't in a key/value format"))
  }
}
