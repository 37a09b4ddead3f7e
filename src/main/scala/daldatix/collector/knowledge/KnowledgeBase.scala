package daldatix.collector.knowledge

import com.daldatix.boot.config.Configuration
import daldatix.collector.clients.CredentialsManager
import daldatix.collector.commands.CollectorCommand

class KnowledgeBase(config: Configuration, credentialsManager: CredentialsManager) {
  def ready: Boolean = ??? // issue #5

  def getInterrogationCommands(tags: Map[String, String]): Set[CollectorCommand] = ??? // issue #5

  def getMonitoringCommands(tags: Map[String, String]): Set[CollectorCommand] = ??? // issue #5

  def reload(): Unit = ??? // issue #5
}

object KnowledgeBase {
  val BUILTIN_COMMANDS_FILE_TREE_ROOT = "/kb/parsers"
}
