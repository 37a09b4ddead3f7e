package daldatix.collector.commands.parsing

package object datatree {
  /**
   * One set of values found in a data tree, each under the key it fills.
   */
  type Row = Map[RowKey, String]
}
