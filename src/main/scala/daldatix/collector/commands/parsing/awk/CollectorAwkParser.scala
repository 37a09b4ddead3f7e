/*
 * Runs collector awk scripts through Jawk and parses their printed output into metrics, tags, mid
 * results and debug lines. runScript first replaces ${name} placeholders with the caller's
 * variables and prepends a header resource and a now() function, then runs the script over the
 * input and returns what it printed. The getters read that output: each re-joins wrapped lines,
 * keeps the lines carrying one prefix (DOUBLE_METRIC:, COMPLEX_METRIC:, VAR:, TAG: or DEBUG:) and
 * parses the text after it, mostly with commaSeparatedValsToMap. Failures come back as Left values
 * instead of thrown exceptions.
 */
package daldatix.collector.commands.parsing.awk

import java.io.{ByteArrayInputStream, ByteArrayOutputStream, PrintStream, StringReader}

import com.daldatix.EitherHelper
import com.daldatix.metrics.{ComplexMetric, DoubleMetric, Metric}
import daldatix.collector.knowledge.KnowledgeBase
import daldatix.collector.utils.{CollectorFailure, GenericFailure}
import org.slf4j.LoggerFactory
import org.sentrysoftware.jawk.Awk
import org.sentrysoftware.jawk.util.{AwkSettings, ScriptSource}
import spray.json.{JsArray, JsObject, JsValue, JsonParser}

import scala.util.control.NonFatal
import scala.util.matching.Regex

/**
  * Parser for collector's awk API.
  */
class CollectorAwkParser {

  import daldatix.collector.commands.parsing.awk.CollectorAwkParser._

  val logger = LoggerFactory.getLogger(getClass)

  /**
   * Placeholders and the header are handled before Jawk is invoked, so an unknown variable or a
   * missing header fails without running the script.
   */
  def runScript(scriptName: String, input: String, awkCode: String, variables: Map[String, String], time: Long): Either[CollectorFailure, String] = {
    for {
      code <- codeWithVariables(awkCode, variables, time).right
      output <- runScript(scriptName, input, code).right
    } yield output
  }

  /**
   * The for-comprehension stops at the first Left, so complex metrics are only parsed once every
   * double metric line has parsed. Both kinds get the same time stamp.
   */
  def getMetrics(output: String, time: Long): Either[CollectorFailure, Set[Metric]] = {
    for {
      doubleMetrics <- getDoubleMetrics(output, time).right
      complexMetrics <- getComplexMetrics(output, time).right
    } yield doubleMetrics ++ complexMetrics
  }

  /**
   * For example "TAG: host=a,env=b" gives Map(host -> a, env -> b). The maps from several TAG
   * lines are merged with ++, so for a key present in two of them, the map folded later wins.
   */
  def getTags(output: String): Either[CollectorFailure, Map[String, String]] = {
    val tagsLines: Seq[String] = removeEmptyLines(filterLinesByPrefix(output, TAGS_PREFIX))
    val errorOrTagsEithers = tagsLines map { line =>
      commaSeparatedValsToMap(line.trim.drop(TAGS_PREFIX.length), "=")
    }

    EitherHelper.reduce[CollectorFailure, Map[String, String]](errorOrTagsEithers).right map { tags =>
      tags.foldLeft(Map[String, String]())((t, map) => t ++ map)
    }
  }

  /**
   * The text after DEBUG: is returned as it is, not parsed. This method never returns Left, which
   * runScript relies on when it calls right.get.
   */
  def getDebugLines(output: String): Either[CollectorFailure, Seq[String]] = {
    val debugLines = removeEmptyLines(filterLinesByPrefix(output, DEBUG_PREFIX))
    val cleanLines = debugLines map { line =>
      line.trim.drop(DEBUG_PREFIX.length)
    }

    Right(cleanLines)
  }

  /**
   * For example "VAR: disks = sda, sdb" gives disks -> Set(sda, sdb). Text after a second '=' is
   * dropped by split. "VAR:x=" splits to a single element, so keyValue(1) throws and the line
   * becomes a failure. For a repeated name, toMap keeps the last pair.
   */
  def getMidResults(output: String): Either[CollectorFailure, Map[String, Set[String]]] = {
    val midResultLines = filterLinesByPrefix(output, MID_RESULT_PREFIX)
    val result: Either[CollectorFailure, Iterable[(String, Set[String])]] = EitherHelper.reduce(midResultLines.map(line => {
      try {
        val keyValue = line.trim.drop(MID_RESULT_PREFIX.length).split("=").toList
        val name = keyValue.head.trim
        val value = if (keyValue(1).contains(",")) {
          keyValue(1).split(",").toList.map(_.trim).toSet
        } else {
          Set(keyValue(1).trim)
        }

        Right((name, value))
      } catch {
        case e: Exception =>
          Left(GenericFailure(s"parsing error: $line is not in key value format", Some(e)))
      }
    }))

    result.right.map(pairs => pairs.toMap)
  }

  private def codeWithVariables(awkCode: String, variables: Map[String, String], time: Long): Either[CollectorFailure, String] = {
    def replacePlaceholders(code: String) = {
      // Lets the replacement function break out on an unknown name. It is caught just below and
      // turned into a Left.
      case class VariableDoesntExistException(variable: String) extends Exception {}

      try {
        // The non-greedy pattern matches each ${...} on its own, so "${a}/${b}" replaces both.
        // Line breaks are stripped from values, so a value stays on one line of the awk code. Only
        // the script is scanned, because the header is added afterwards.
        Right(VARIABLES_REGEX.replaceAllIn(awkCode, (m: Regex.Match) => {
          val variableName = m.group(1)
          // the value is quoted so that '$' and '\' in it are inserted literally
          Regex.quoteReplacement(variables.getOrElse(variableName, throw VariableDoesntExistException(variableName)).replaceAll("\r?\n", ""))
        }))
      } catch {
        case e: VariableDoesntExistException =>
          Left(GenericFailure(s"No such variable '${e.variable}' in '$code'"))
      }
    }

    def addHeader(code: String) = {
      // getResourceAsStream gives null when the header resource is not on the classpath.
      val stream: java.io.InputStream = getClass.getResourceAsStream(KnowledgeBase.BUILTIN_COMMANDS_FILE_TREE_ROOT + "/daldatix.hawk")
      if (stream == null) {
        Left(GenericFailure("Can't find AWK header file"))
      } else {
        try {
          val header = scala.io.Source.fromInputStream(stream).mkString
          // time is in milliseconds and the division is integer, so a time of 5500 makes now()
          // return 5.
          val now = s"function now() { return ${time / 1000} }"

          // Header, now() and script are joined with nothing between them.
          Right(header + now + code)
        } catch {
          case NonFatal(e) => Left(GenericFailure("Can't read AWK header file", Some(e)))
        } finally stream.close()
      }
    }

    for {
      withPlaceholderValues <- replacePlaceholders(awkCode).right
      withHeader <- addHeader(withPlaceholderValues).right
    } yield withHeader
  }

  private def runScript(scriptName: String, input: String, awkCode: String): Either[CollectorFailure, String] = {
    val settings = new AwkSettings()
    val outputStream = new ByteArrayOutputStream

    // The input is encoded with the platform default charset, while the output is decoded as
    // UTF-8.
    settings.setInput(new ByteArrayInputStream(input.getBytes))
    settings.addScriptSource(new ScriptSource(scriptName, new StringReader(awkCode), false))
    settings.setOutputStream(new PrintStream(outputStream, true, "utf-8"))

    val awkParser = new Awk

    try {
      awkParser.invoke(settings)
      val result = outputStream.toString("utf-8")

      // Only when debug logging is on is each DEBUG line logged, prefixed with the script name.
      if (logger.isDebugEnabled()) getDebugLines(result).right.get.foreach(line => logger.debug(s"$scriptName: $line"))

      Right(result)
    } catch {
      case NonFatal(e) =>
        // replace the line numbers in the error message with the code lines around them
        val regex = s"""$scriptName:([0-9]+)""".r("awkline")
        // Some awk failures carry no message; the exception's name stands in for it.
        val msg = Option(e.getMessage()).getOrElse(e.toString)
        // The list holds the header lines as well, so it lines up with the line numbers Jawk
        // reports.
        val awkCodeAsLines = awkCode.linesIterator.toList
        // For example "myscript:3" in the message is replaced by the second line (index 1) and the
        // third line (index 2) of the final script. lift yields an empty string for an index out
        // of range.
        val adjustedMsg = regex.replaceAllIn(msg, m => {
          // Jawk counts the lines of the final script, header included, from 1; an error at its end
          // may name a line past it.
          Regex.quoteReplacement(s"""\nprevious line: ${awkCodeAsLines.lift(m.group("awkline").toInt - 2).getOrElse("")}\nerror line: ${awkCodeAsLines.lift(m.group("awkline").toInt - 1).getOrElse("")}\n""")
        })

        Left(GenericFailure(s"Failed to execute AWK: ${adjustedMsg}", Some(e)))
    }
  }

  private def getComplexMetrics(output: String, time: Long): Either[CollectorFailure, Set[ComplexMetric]] = {

    val complexMetricsLines = filterLinesByPrefix(output, COMPLEX_METRIC_PREFIX)
    // (.*) takes everything to the end of the line as JSON, so value must be the last field, as in
    // COMPLEX_METRIC: name=disks,value=[{"a":1}].
    val complexValueRegex = """value\s*=\s*(.*)""".r

    val errorOrMetricEithers = complexMetricsLines.filterNot(_.matches("\\s*")) map { line =>
      val cleanLine = line.trim.drop(COMPLEX_METRIC_PREFIX.length)

      val maybeMatch = complexValueRegex.findFirstMatchIn(cleanLine)

      maybeMatch match {
        case None => Left(GenericFailure(s"Illegal complex-metric line: $line"))
        case Some(m) =>
          val valueString = m.group(1)
          val fullValueString = m.group(0)
          try {
            val v = JsonParser(valueString)
            validateComplexMetricJsonValue(v).right flatMap { value =>
              // The tags come from the line with the matched value=... text removed.
              commaSeparatedValsToMap(cleanLine.replace(fullValueString, ""), "=").right map { tags =>
                ComplexMetric(tags, value, time)
              }
            }
          } catch {
            case NonFatal(e) => Left(GenericFailure(s"Parsing error while parsing a complex-metric in line: $line", Some(e)))
          }
      }
    }

    EitherHelper.reduce(errorOrMetricEithers).right map { metrics => metrics.toSet }
  }

  /**
   * Accepts an object, or an array whose elements are all objects; an empty array passes. A valid
   * value is returned unchanged.
   */
  private def validateComplexMetricJsonValue(value: JsValue): Either[CollectorFailure, JsValue] = {
    def validateArray(elements: Vector[JsValue]): Either[CollectorFailure, Iterable[JsObject]] = {
      val errorOrJsonEithers = elements map {
        case elem: JsObject => Right(elem)
        case elem => Left(GenericFailure(s"Complex-metric JSON value is not in key-value format: ${elem.toString()}"))
      }

      EitherHelper.reduce(errorOrJsonEithers)
    }

    value match {
      case array: JsArray => validateArray(array.elements).right map { _ => array }
      case obj: JsObject => Right(obj)
      case _ => Left(GenericFailure(s"Complex-metric JSON value is not in key-value format: ${value.toString()}"))
    }
  }

  /**
   * For example "DOUBLE_METRIC: name=cpu,value=0.5" gives tags Map(name -> cpu) and value 0.5.
   */
  private def getDoubleMetrics(output: String, time: Long): Either[CollectorFailure, Set[DoubleMetric]] = {
    val doubleMetricsLines = filterLinesByPrefix(output, DOUBLE_METRIC_PREFIX)

    val errorOrMetricEithers = doubleMetricsLines.filterNot(_.matches("\\s*")) map { line =>
      commaSeparatedValsToMap(line.trim.drop(DOUBLE_METRIC_PREFIX.length), "=") match {
        case Right(map) =>
          try {
            val value = map("value").toDouble
            val tags = map - "value"
            Right(DoubleMetric(tags, value, time))
          } catch {
            // NumberFormatException comes from a value that is not a number,
            // NoSuchElementException from a line with no value key.
            case e: NumberFormatException => Left(GenericFailure(s"Can't convert value to double. value: ${map("value")}"))
            case e: NoSuchElementException => Left(GenericFailure(s"Can't find value in '$output'"))
          }
        case Left(failure) => Left(failure)
      }
    }

    EitherHelper.reduce(errorOrMetricEithers).right map { metrics => metrics.toSet }
  }

  /**
   * Parses the first key=value pair, then calls itself on the rest of the input. An empty rest
   * ends the recursion; a non-empty rest without the delimiter is a failure.
   */
  private def commaSeparatedValsToMap(input: String, delim: String): Either[CollectorFailure, Map[String, String]] = {
    if (input == "") {
      return Right(Map.empty[String, String])
    }
    if (!input.contains(delim)) {
      return Left(GenericFailure(s"Missing '$delim' in '$input'"))
    }

    // Returns the value and the number of characters consumed, counting the closing comma. A quote
    // toggles canFinish, so commas inside quotes stay in the value; quotes are counted but
    // dropped. A backslash is kept and only affects a following quote, which is then kept
    // literally.
    def extractNextValue(in: String, canFinish: Boolean = true, escapingMode: Boolean = false): Either[CollectorFailure, (String, Int)] = {
      if (in.isEmpty) {
        if (canFinish) {
          Right("", 0)
        } else {
          Left(GenericFailure(s"""Parsing error: missing '"': $input"""))
        }
      } else {
        in.charAt(0) match {
          case '"' if !escapingMode =>
            for {
              valueAndLength <- extractNextValue(in.drop(1), !canFinish).right
            } yield (valueAndLength match {
              case (value, len) => (value, 1 + len)
            })

          case ',' if canFinish => Right("", 1)

          case '\\' =>
            for {
              valueAndLength <- extractNextValue(in.drop(1), canFinish, escapingMode = true).right
            } yield (valueAndLength match {
              case (value, len) => ("\\" + value, 1 + len)
            })

          case c =>
            for {
              valueAndLength <- extractNextValue(in.drop(1), canFinish).right
            } yield (valueAndLength match {
              case (value, len) => (c.toString() + value, 1 + len)
            })
        }
      }
    }

    def parseKey(input: String): Either[CollectorFailure, String] = {
      val key = input.substring(0, input.indexOf(delim))
      if (key.contains(",")) {
        Left(GenericFailure(s"Wrong key format: '$key' in input '$input'"))
      } else {
        Right(key)
      }
    }

    // Trace for host=a,cpu="1,2": the value of host is "a" with length 2 (with the comma), leaving
    // cpu="1,2". Its value is 1,2 with length 5, the rest is empty, and the result is Map(host ->
    // a, cpu -> 1,2).
    extractNextValue(input.substring(input.indexOf(delim) + delim.length())) match {
      case Right((value, valueLength)) =>
        for {
          key <- parseKey(input).right
          // The untrimmed key length is used so the offset matches the input exactly.
          recursive <- commaSeparatedValsToMap(input.substring(key.length + delim.length + valueLength), delim).right
        } yield recursive + (key.trim -> value.trim)
      case Left(message) => Left(message)
    }
  }

  /**
   * Lines without a known prefix at column 0 are appended to the previous line with no separator,
   * which re-joins output wrapped by awk. For example "DOUBLE_METRIC: a=1," followed by "value=2"
   * becomes one line. The check does not trim, so indented prefixed lines are joined as well.
   */
  private def removeRedundantNewLines(input: String): String = {
    val lines = removeEmptyLines(input.split("\n"))
    lines.foldLeft("")((s, l) => {
      if (isStartsWithKnownPrefix(l))
        s + "\n" + l
      else
        s + l
    })
  }

  private def isStartsWithKnownPrefix(l: String): Boolean =
    l.startsWith(DOUBLE_METRIC_PREFIX) ||
      l.startsWith(COMPLEX_METRIC_PREFIX) ||
      l.startsWith(MID_RESULT_PREFIX) ||
      l.startsWith(TAGS_PREFIX) ||
      l.startsWith(DEBUG_PREFIX)

  /**
   * Unlike the joining step, the prefix is matched here after trimming.
   */
  private def filterLinesByPrefix(output: String, prefix: String): List[String] = {
    removeRedundantNewLines(output).split("\n").filter(_.trim.startsWith(prefix)).toList
  }

  private def removeEmptyLines(lines: Seq[String]) = lines.filterNot(_.matches("\\s*"))

}

object CollectorAwkParser {
  private val DOUBLE_METRIC_PREFIX = "DOUBLE_METRIC:"
  private val COMPLEX_METRIC_PREFIX = "COMPLEX_METRIC:"
  private val MID_RESULT_PREFIX = "VAR:"
  private val TAGS_PREFIX = "TAG:"
  private val DEBUG_PREFIX = "DEBUG:"

  /**
   * Group 1 is the text between ${ and the first following }.
   */
  private val VARIABLES_REGEX = "\\$\\{(.*?)\\}".r
}
