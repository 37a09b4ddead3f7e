/*
 * Wires the generic data-tree script compiler for XML text. One child extractor serves both the
 * walk operators and the rows parser, so child paths and operator paths are both XPath. One
 * context compiler and one transformation compiler are shared by the metric and the interrogation
 * definition compilers.
 */
package daldatix.collector.commands.parsing.datatree.types.xml

import daldatix.collector.commands.dsl.YamlParser
import daldatix.collector.commands.dsl.parsing.datatree._
import daldatix.collector.commands.dsl.parsing.datatree.transformer.{DataTreeRowTransformOperatorCompiler, DataTreeRowTransformationMapDslCompiler}
import daldatix.collector.commands.parsing.datatree.RowsParser
import daldatix.collector.commands.parsing.datatree.types.xml.operators.XmlWalkOperatorDslCompiler
import org.w3c.dom.Node

/**
 * The compiler of data-tree scripts over XML text.
 */
object XmlDataTreeParserDslCompiler {
  val PARSER_NAME = "XML"

  def apply(yamlParser: YamlParser): DataTreeParserDslCompiler[String, Node] = {
    // Its extract method is the rows parser's child lookup, which makes a new XPath on each call.
    val childExtractor = new XmlChildExtractor
    val contextCompiler = new NodeContextDslCompiler[Node](new XmlWalkOperatorDslCompiler(childExtractor))
    val transformationCompiler = new DataTreeRowTransformationMapDslCompiler(new DataTreeRowTransformOperatorCompiler)

    new DataTreeParserDslCompiler[String, Node](
      yamlParser,
      new DataTreeDslVariablesCompiler,
      new DataTreeMetricDefinitionCompiler(contextCompiler, transformationCompiler),
      new DataTreeInterrogationDefinitionCompiler(contextCompiler, transformationCompiler),
      new XmlNodeParserDslCompiler,
      new RowsParser[Node](childExtractor.extract))
  }
}
