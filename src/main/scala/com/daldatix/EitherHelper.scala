package com.daldatix

object EitherHelper {
  /**
   * The first Left wins; otherwise all the Right values, in the order they were given.
   */
  def reduce[L, R](eithers: Iterable[Either[L, R]]): Either[L, Iterable[R]] = {
    eithers.collectFirst { case Left(l) => l } match {
      case Some(l) => Left(l)
      case None => Right(eithers.toList.collect { case Right(r) => r })
    }
  }

  /**
   * The same for a map whose keys and values were each computed: the first Left of a key or a value,
   * else the map of the Right values.
   */
  def reduce[L, K, V](map: Map[Either[L, K], Either[L, V]]): Either[L, Map[K, V]] =
    reduce(map.toList.map { case (k, v) => k.right.flatMap(key => v.right.map(key -> _)) }).right.map(_.toMap)
}
