/*
 * Walk operators over DOM nodes, the type the XML operator compiler returns.
 */
package daldatix.collector.commands.parsing.datatree.types.xml.operators

import daldatix.collector.commands.parsing.datatree.walk.DataTreeWalkOperator
import org.w3c.dom.Node

trait XmlWalkOperator extends DataTreeWalkOperator[Node]
