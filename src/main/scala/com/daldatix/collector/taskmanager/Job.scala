package com.daldatix.collector.taskmanager

/**
 * A higher level runs first.
 */
case class JobPriority(level: Int)

case class Job(tasks: List[Task], priority: JobPriority)

case class JobResult(collectorId: String, jobId: String, tasks: List[TaskResult])
