package daldatix.collector.commands.dsl.remote

import daldatix.collector.commands.remote.RemoteOperation
import daldatix.collector.utils.CollectorFailure

import scala.reflect.runtime.universe.TypeTag

/**
 * Compiles an operation script into a remote operation whose output is of type A.
 */
trait RemoteOperationDslCompiler[A] {
  def compile(dsl: String): Either[CollectorFailure, RemoteOperation]

  def outputType: TypeTag[A]
}
