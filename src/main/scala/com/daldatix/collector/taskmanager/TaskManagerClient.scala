package com.daldatix.collector.taskmanager

class TaskManagerClient {
  // issue #6
}
