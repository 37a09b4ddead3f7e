/*
 * Replaces ${name} placeholders in a string with values from a map. format reports an unknown name
 * as a failure, while formatUnchecked leaves any unresolved placeholder in the output as written.
 */
package daldatix.collector.utils

import org.apache.commons.lang.text.StrLookup
import org.apache.commons.lang.text.StrSubstitutor
import collection.JavaConversions._

object StringHelper {
	private val FORMAT_PREFIX = "${"
	private val FORMAT_SUFFIX = "}"
	/**
	 * Doubling the dollar escapes a placeholder: "$${x}" comes out as the literal "${x}".
	 */
	private val FORMAT_ESCAPE = '$'

	def format(string: String, vars: Map[String, String]): Either[CollectorFailure, String] = {
		// Thrown by the lookup to abort substitution on an unknown variable
		case class VariableDoesntExistException(variable: String) extends Exception

		val lookup = new StrLookup {
			override def lookup(key: String): String = {
				vars.get(key) match {
					case Some(value) => value
					case None        => throw VariableDoesntExistException(key)
				}
			}
		}

		val sub = new StrSubstitutor(lookup, FORMAT_PREFIX, FORMAT_SUFFIX, FORMAT_ESCAPE)

		try {
			Right(sub.replace(string))
		} catch {
			// The lookup throws from inside replace, so substitution stops at the first unknown
			// name. For example, "${a}-${b}" with only a defined gives a Left naming 'b'.
			case e: VariableDoesntExistException => Left(GenericFailure(s"No such variable '${e.variable}' in '$string'"))
		}
	}

	def formatUnchecked(string: String, vars: Map[String, String]): String = {
		// The Scala map reaches StrSubstitutor as a Java map through the JavaConversions implicit
		// conversion.
		val sub = new StrSubstitutor(vars, FORMAT_PREFIX, FORMAT_SUFFIX, FORMAT_ESCAPE)

		sub.replace(string)
	}
}
