package daldatix.collector.commands.parsing.datatree.types.xml

import javax.xml.xpath.{XPathConstants, XPathFactory}
import org.w3c.dom.{Node, NodeList}

class XmlChildExtractor {
  /**
   * The nodes the XPath selects, relative to the node. A new XPath each call: they aren't
   * thread-safe and one parser serves every device.
   */
  def extract(node: Node, xPath: String): Set[Node] = {
    val nodes = XPathFactory.newInstance().newXPath().evaluate(xPath, node, XPathConstants.NODESET).asInstanceOf[NodeList]
    (0 until nodes.getLength).map(nodes.item).toSet
  }
}
