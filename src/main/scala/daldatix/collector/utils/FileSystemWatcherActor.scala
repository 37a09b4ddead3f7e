/*
 * Actor whose only job is to tie the watcher to its own lifetime: it starts watching the path when
 * started and stops the watcher when stopped.
 */
package daldatix.collector.utils

import akka.actor.Actor
import com.daldatix.filesystem.FileSystemWatcher

class FileSystemWatcherActor(watcher: FileSystemWatcher, path: String) extends Actor {
	// Accepts and ignores every message
	override def receive: Receive = {
		case _ =>
	}

	override def preStart(): Unit = watcher.watch(path)

	override def postStop(): Unit = watcher.stop()
}
