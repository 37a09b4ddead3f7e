/*
 * Boots the collector: loads the settings, builds one actor system and creates the knowledge-base
 * watcher (only if a path is set), the server reporter, the device registry and the job manager.
 * They are created in that order because each later actor is given a reference to an earlier one.
 * The job manager is sent InitializeCollector last, which makes it schedule its polling of the
 * task server.
 */
package com.daldatix.boot

import akka.actor.{ActorSystem, Props}
import com.daldatix.boot.config.Configuration
import com.daldatix.collector.taskmanager.TaskManagerClient
import com.daldatix.filesystem.FileSystemWatcher
import com.typesafe.config.ConfigFactory
import daldatix.collector.actors.{DeviceRegistryActor, InitializeCollector, JobManager, ServerReporter}
import daldatix.collector.clients.CredentialsManager
import daldatix.collector.knowledge.KnowledgeBase
import daldatix.collector.utils.FileSystemWatcherActor

/**
 * Starts the collector, which takes its jobs from the task server from then on.
 */
object CollectorApp {
  def main(args: Array[String]): Unit = start(ConfigFactory.load())

  /**
   * Wires the collector from the given settings; it runs until the returned system terminates.
   */
  def start(config: Configuration): ActorSystem = {
    implicit val system = ActorSystem("collector", config)
    val credentialsManager = new CredentialsManager
    val knowledgeBase = new KnowledgeBase(config, credentialsManager)
    val knowledgeBasePath = config.getString("collector.knowledge-base.path")
    // An empty path means no watcher is created, so changes to the knowledge-base files never
    // trigger knowledgeBase.reload().
    if (knowledgeBasePath.nonEmpty)
      system.actorOf(Props(new FileSystemWatcherActor(new FileSystemWatcher(() => knowledgeBase.reload()), knowledgeBasePath)), "knowledge-base-watcher")

    val taskManagerClient = new TaskManagerClient(config)
    val reporter = system.actorOf(ServerReporter.props(taskManagerClient), ServerReporter.name)
    val registry = system.actorOf(DeviceRegistryActor.props(Environment(config), reporter, knowledgeBase, credentialsManager), DeviceRegistryActor.name)
    system.actorOf(JobManager.props(Environment(config), taskManagerClient, registry), JobManager.name) ! InitializeCollector
    system
  }
}
