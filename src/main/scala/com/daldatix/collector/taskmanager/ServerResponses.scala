package com.daldatix.collector.taskmanager

/**
 * The task server's answers to the collector's requests.
 */
object ServerResponses {
  /**
   * The queued jobs; the server empties its queue when it answers.
   */
  case class GetJobsResponse(jobs: List[Job])

  case class JobResultResponse(jobId: String)

  case class DeviceInsertResponse(deviceId: String)

  case class MetricsSubmitResponse(collectorId: String, deviceId: String, count: Int)

  case class MessageSubmitResponse(collectorId: String, deviceId: String)
}
