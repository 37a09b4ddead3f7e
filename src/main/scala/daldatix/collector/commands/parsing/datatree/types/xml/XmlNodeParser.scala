/*
 * Parses XML text into a DOM document with a default DocumentBuilderFactory. The script compiler
 * reads nothing from its YAML and returns a new such parser each time, declaring String as the raw
 * input type.
 */
package daldatix.collector.commands.parsing.datatree.types.xml

import java.io.StringReader

import daldatix.collector.commands.parsing.datatree.{NodeParser, NodeParserDslCompiler}
import daldatix.collector.utils.{CollectorFailure, GenericFailure}
import javax.xml.parsers.DocumentBuilderFactory
import net.jcazevedo.moultingyaml.YamlValue
import org.w3c.dom.Node
import org.xml.sax.InputSource

import scala.reflect.runtime.universe.{TypeTag, typeTag}
import scala.util.control.NonFatal

/**
 * The root node is the DOM document, so scripts' paths start at its element.
 */
class XmlNodeParser extends NodeParser[String, Node] {
  override def parse(raw: String): Either[CollectorFailure, Node] = {
    try {
      // A new factory and builder are made on every parse, so calls share no parser state.
      // Malformed text, such as an unclosed tag, becomes a GenericFailure.
      Right(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(raw))))
    } catch {
      case NonFatal(e) => Left(GenericFailure("Failed to parse XML", Some(e)))
    }
  }
}

/**
 * XML has no settings in the script.
 */
class XmlNodeParserDslCompiler extends NodeParserDslCompiler[String, Node] {
  override def compile(yaml: YamlValue): Either[CollectorFailure, NodeParser[String, Node]] = Right(new XmlNodeParser)

  override def inputTypeTag: TypeTag[String] = typeTag[String]
}
