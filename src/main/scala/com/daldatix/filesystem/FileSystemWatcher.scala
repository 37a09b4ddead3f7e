package com.daldatix.filesystem

class FileSystemWatcher(onChange: () => Unit) {
  def watch(path: String): Unit = ??? // issue #5

  def stop(): Unit = ??? // issue #5
}
