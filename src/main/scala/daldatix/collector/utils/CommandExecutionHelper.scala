package daldatix.collector.utils

object CommandExecutionHelper {
  /**
   * Builds every map that picks exactly one value for each key of the given map.
   */
  def calculateCombinations(map: Map[String, Set[String]]): Set[Map[String, String]] = map.headOption match {
    case Some((key, values)) => for (
      value <- values;
      combination <- calculateCombinations(map.tail)
    ) yield combination ++ Map(key -> value)
    // Base case is one empty map, not none. An empty value set for any key empties the whole
    // result.
    case None                => Set(Map())
  }
}
