/*
 * Runs an AWK script read from the file named by args(0) over input streamed from the file named
 * by args(1). A bundled header script, loaded from the classpath, is prepended to the user script
 * before running.
 */
package daldatix.collector.jawktester

import java.io.{FileInputStream, StringReader}

import org.sentrysoftware.jawk.Awk
import org.sentrysoftware.jawk.util.{AwkSettings, ScriptSource}

import scala.io.Source

object JawkMain {
	def main(args: Array[String]): Unit = {
		val settings = new AwkSettings
		settings.setInput(new FileInputStream(args(1)))

		val headerText = {
			val stream = getClass.getResourceAsStream("/kb/parsers/daldatix.hawk")
			Source.fromInputStream(stream).getLines().mkString("\n")
		}

		val scriptText = {
			Source.fromFile(args(0)).getLines().mkString("\n")
		}

		// A newline joins the header and the script so their boundary lines don't merge. Both are
		// parsed as one source, so the script can use whatever the header defines.
		settings.addScriptSource(new ScriptSource("script", new StringReader(headerText + "\n" + scriptText), false))

		val awkParser = new Awk()
		awkParser.invoke(settings)
	}
}
