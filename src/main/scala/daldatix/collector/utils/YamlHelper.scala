/*
 * Looks up a string key in a YAML mapping, giving None when the value isn't a mapping or lacks
 * that key.
 */
package daldatix.collector.utils

import net.jcazevedo.moultingyaml._

/**
 * Helper functions for moultingyaml values.
 */
object YamlHelper {
	def getYamlValue(yaml: YamlValue, key: String): Option[YamlValue] = {
		yaml match {
			case YamlObject(map) => map.get(YamlString(key))
			case _ => None
		}
	}
}
