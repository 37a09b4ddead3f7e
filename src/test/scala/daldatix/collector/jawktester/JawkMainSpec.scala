/*
 * Runs JawkMain on a script file and an input file with standard output captured, and checks that
 * the collector's header helpers print TAG, DOUBLE_METRIC and DEBUG lines in order. The metric is
 * the mean of the second column: (10 + 15) / 2 = 12.5.
 */
package daldatix.collector.jawktester

import java.io.{ByteArrayOutputStream, PrintStream}
import java.nio.file.Files

import org.scalatest.{FlatSpec, Matchers}

class JawkMainSpec extends FlatSpec with Matchers {
  "JawkMain" should "run a script with the collector's header over an input file" in {
    def file(text: String) = Files.write(Files.createTempFile("jawk", ".txt"), text.getBytes).toString
    val script = file("""{ writeTag("if", $1); total += $2 } END { writeDoubleMetric("im.name=rx", total / NR); writeDebug(NR " lines") }""")
    val input = file("eth0 10\neth1 15\n")

    val output = new ByteArrayOutputStream
    val stdout = System.out
    System.setOut(new PrintStream(output, true))
    // The finally block puts the real standard output back even if main throws.
    try JawkMain.main(Array(script, input)) finally System.setOut(stdout)

    output.toString.linesIterator.toList shouldBe List("TAG: if=\"eth0\"", "TAG: if=\"eth1\"", "DOUBLE_METRIC: im.name=rx,value=12.5", "DEBUG: 2 lines")
  }
}
