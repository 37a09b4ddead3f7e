package daldatix.collector.commands.parsing.datatree.types.xml.operators

import daldatix.collector.commands.parsing.datatree.types.xml.XmlChildExtractor
import org.w3c.dom.Node

/**
 * The text of each node the XPath selects (an attribute's value, an element's text), trimmed of
 * the indentation of pretty-printed XML.
 */
case class XmlTextOperator(childExtractor: XmlChildExtractor, xPath: String) extends XmlWalkOperator {
  override def eval(node: Node): Set[String] = childExtractor.extract(node, xPath).map(_.getTextContent.trim)
}
