package com.daldatix.filesystem

import java.nio.file.StandardWatchEventKinds.{ENTRY_CREATE, ENTRY_DELETE, ENTRY_MODIFY}
import java.nio.file._

import scala.collection.JavaConverters._

/**
 * Calls onChange, on its own daemon thread, after anything in the watched tree is created, changed
 * or deleted. A WatchService sees one directory, so every directory of the tree is registered, and
 * new ones as they appear.
 */
class FileSystemWatcher(onChange: () => Unit) {
  private val watchService = FileSystems.getDefault.newWatchService()

  def watch(path: String): Unit = {
    registerTree(Paths.get(path))

    val thread = new Thread(new Runnable {
      override def run(): Unit = try {
        while (true) {
          val key = watchService.take()
          val dir = key.watchable.asInstanceOf[Path]
          key.pollEvents.asScala.foreach { event =>
            val changed = dir.resolve(event.context.asInstanceOf[Path])
            if (event.kind == ENTRY_CREATE && Files.isDirectory(changed)) registerTree(changed)
          }
          key.reset()
          // One call for all the events taken together
          onChange()
        }
      } catch {
        // stop() closes the service, which ends the wait
        case _: ClosedWatchServiceException =>
      }
    }, s"file-system-watcher-$path")
    thread.setDaemon(true)
    thread.start()
  }

  def stop(): Unit = watchService.close()

  private def registerTree(root: Path): Unit = {
    val paths = Files.walk(root)
    try paths.iterator.asScala.filter(Files.isDirectory(_)).foreach(_.register(watchService, ENTRY_CREATE, ENTRY_DELETE, ENTRY_MODIFY))
    finally paths.close()
  }
}
