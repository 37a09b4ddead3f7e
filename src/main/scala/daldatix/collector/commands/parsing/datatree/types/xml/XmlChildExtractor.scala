package daldatix.collector.commands.parsing.datatree.types.xml

import org.w3c.dom.Node

class XmlChildExtractor {
  def extract(node: Node, xPath: String): Set[Node] = ??? // issue #3
}
