/*
 * Yields the names of an XML node, or of the nodes the extractor finds under it for a given path.
 */
package daldatix.collector.commands.parsing.datatree.types.xml.operators

import daldatix.collector.commands.parsing.datatree.types.xml.XmlChildExtractor
import org.w3c.dom.Node

case class XmlNameOpeartor(childExtractor: XmlChildExtractor, xPath: Option[String]) extends XmlWalkOperator {
  override def eval(node: Node): Set[String] = {
    val nodes = xPath match {
      case Some(path) =>
        childExtractor.extract(node, path)

      case None =>
        Set(node)
    }

    // Being a set, repeated names collapse into one entry.
    nodes.map(_.getNodeName)
  }
}
