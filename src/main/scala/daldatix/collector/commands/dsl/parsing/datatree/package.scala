/*
 * Reserved section keywords of the datatree DSL, visible only within this package.
 */
package daldatix.collector.commands.dsl.parsing

package object datatree {
  private[datatree] val KEYWORD_VALUE_DOUBLE = "_value.double"
  private[datatree] val KEYWORD_VALUE_COMPLEX = "_value.complex"
  private[datatree] val KEYWORD_TAGS = "_tags"
}
