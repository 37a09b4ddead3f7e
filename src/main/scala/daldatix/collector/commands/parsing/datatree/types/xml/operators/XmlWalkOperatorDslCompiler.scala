/*
 * Compiles one operator of an XML script from its YAML form, filling the script's variables into
 * the XPath first. The order of the cases decides which form wins.
 */
package daldatix.collector.commands.parsing.datatree.types.xml.operators

import daldatix.collector.commands.parsing.datatree.DataTreeWalkOperatorDslCompiler
import daldatix.collector.commands.parsing.datatree.types.xml.XmlChildExtractor
import daldatix.collector.utils.{CollectorFailure, GenericFailure, StringHelper, YamlHelper}
import net.jcazevedo.moultingyaml.{YamlNull, YamlString, YamlValue}
import org.w3c.dom.Node

/**
 * An XPath string is the text of its nodes; `{_name: xpath}` their names, `{_name: null}` the
 * node's own name. Paths may use the script's variables.
 */
class XmlWalkOperatorDslCompiler(childExtractor: XmlChildExtractor) extends DataTreeWalkOperatorDslCompiler[Node] {
  override def compile(yaml: YamlValue, vars: Map[String, String]): Either[CollectorFailure, XmlWalkOperator] = {
    (yaml, YamlHelper.getYamlValue(yaml, XmlWalkOperatorDslCompiler.KEYWORD_NAME)) match {
      // A plain string matches first, so the _name lookup only matters for other values. A failure
      // to fill the variables is returned as is.
      case (YamlString(xPath), _) => StringHelper.format(xPath, vars).right.map(XmlTextOperator(childExtractor, _))
      case (_, Some(YamlString(xPath))) => StringHelper.format(xPath, vars).right.map(path => XmlNameOpeartor(childExtractor, Some(path)))
      // An explicit null under _name selects the node's own name; a missing _name key gives None
      // and falls through to the failure.
      case (_, Some(YamlNull)) => Right(XmlNameOpeartor(childExtractor, None))
      // Any other value is rejected, such as a number or a map without _name.
      case _ => Left(GenericFailure(s"Unknown XML operator: $yaml"))
    }
  }
}

object XmlWalkOperatorDslCompiler {
  private val KEYWORD_NAME = "_name"
}
