package daldatix

import java.io.{PrintWriter, StringWriter}

package object collector {
  /**
   * The stack trace as text, for task results sent to the server.
   */
  def throwableToStackTrace(t: Throwable): Option[String] = Option(t).map { throwable =>
    val writer = new StringWriter
    throwable.printStackTrace(new PrintWriter(writer))
    writer.toString
  }
}
