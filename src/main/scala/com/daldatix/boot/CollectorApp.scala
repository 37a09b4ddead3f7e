package com.daldatix.boot

object CollectorApp {
  def main(args: Array[String]): Unit = ??? // issue #6
}
