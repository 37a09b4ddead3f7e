/*
 * Defines the spray-json formats that turn the collector's API types into JSON and back. They are
 * gathered in one object that also provides Akka HTTP marshalling through SprayJsonSupport. Plain
 * case classes use derived jsonFormatN formats. Families of subtypes, such as credentials,
 * reporter messages, tasks, task results and metrics, use hand-written formats that add a string
 * "type" field on write, then switch on it on read and hand the other fields to a more specific
 * format. Formats nest: a Job holds Tasks, an UpdateCredentialSet task holds CredentialSets, and
 * those hold Credentials and Subnets.
 */
package com.daldatix

import akka.http.scaladsl.marshallers.sprayjson.SprayJsonSupport
import com.daldatix.collector.CollectorState.{Active, Idle}
import com.daldatix.collector._
import com.daldatix.collector.clients._
import com.daldatix.collector.taskmanager.ServerResponses.{DeviceInsertResponse, GetJobsResponse, JobResultResponse, MetricsSubmitResponse, MessageSubmitResponse}
import com.daldatix.collector.taskmanager._
import com.daldatix.dataobjects.net.Subnet
import com.daldatix.json.JsObjectFieldValidation
import com.daldatix.metrics.{ComplexMetric, DoubleMetric, Metric, MetricMessage}
import spray.json._

/**
 * Importing ApiJsonProtocols._ brings every implicit format below into scope. The hand-written
 * formats are implicit objects, created on first use, while the derived ones are vals set up in
 * declaration order. getFieldsWithValidation, used by MetricFormat, comes from the mixed-in
 * JsObjectFieldValidation.
 */
object ApiJsonProtocols extends SprayJsonSupport with DefaultJsonProtocol with JsObjectFieldValidation {
  /**
   * A subnet is a bare JSON string holding its CIDR signature, not an object, so a list of subnets
   * is an array of strings. Reading hands that string to Subnet.apply, which decides what input it
   * accepts.
   */
  implicit object SubnetFormat extends RootJsonFormat[Subnet] {
    override def write(obj: Subnet): JsValue =
      JsString(obj.getCidrSignature)

    override def read(json: JsValue): Subnet =
      Subnet(json.convertTo[String])
  }

  implicit object CollectorStateFormat extends RootJsonFormat[CollectorState] {
    override def write(obj: CollectorState): JsValue = {
      // Wraps the state name in an object, so Active is written as {"state":"Active"}.
      JsObject("state" -> JsString(obj.toString))
    }

    override def read(json: JsValue): CollectorState = {
      // Only the exact strings Active and Idle are recognised. Any other value raises a
      // MatchError, and a missing state key raises NoSuchElementException from the map lookup.
      json.asJsObject.fields("state") match {
        case JsString("Active") => Active
        case JsString("Idle") => Idle
      }
    }
  }

  /**
   * Given an explicit type because JobJsonFormat.read calls it by name. The jsonFormatN lines
   * derive case-class formats whose JSON keys are the constructor parameter names, and N must
   * equal that class's parameter count.
   */
  implicit val jobPriorityFormat: JsonFormat[JobPriority] = jsonFormat1(JobPriority.apply)
  implicit val metricsSubmitResponseFormat = jsonFormat3(MetricsSubmitResponse)
  implicit val deviceInfoFormat = jsonFormat4(DeviceInfo)
  implicit val collectorInfoFormat = jsonFormat3(CollectorInfo)
  implicit val collectorNetworkAssociationFormat = jsonFormat2(CollectorNetworkAssociation.apply)
  implicit val collectorFormat = jsonFormat2(Collector)
  /**
   * These credential formats write fields without a type tag. CredentialsFormat below adds and
   * strips the tag, so JSON typed only as Credentials must go through it.
   */
  implicit val sshKeyCredentialsFormat = jsonFormat4(SshKeyCredentials.apply)
  implicit val sshUsernamePassFormat = jsonFormat3(SshUsernamePasswordCredentials.apply)
  implicit val snmpV1Format = jsonFormat3(SnmpV1Credentials.apply)
  implicit val snmpV2cFormat = jsonFormat3(SnmpV2cCredentials.apply)
  implicit val snmpV3Format = jsonFormat6(SnmpV3Credentials.apply)
  implicit val apiKeyFormat = jsonFormat2(ApiKey.apply)
  implicit val basicAuthenticationFormat = jsonFormat3(HttpBasicAuthentication.apply)
  implicit val privilegedPasswordFormat = jsonFormat2(PrivilegedPasswordCredentials.apply)
  implicit val jobResultResponseFormat = jsonFormat1(JobResultResponse)
  implicit val deviceInsertResponseFormat = jsonFormat1(DeviceInsertResponse)
  implicit val messageSubmitResponseFormat = jsonFormat2(MessageSubmitResponse)

  implicit object ConnectionTypeFormat extends RootJsonFormat[ConnectionType] {
    override def write(obj: ConnectionType): JsValue =
      // Uses the same {"type": name} shape as the option format below, but with no ALL case.
      JsObject("type" -> JsString(obj.name))

    override def read(json: JsValue): ConnectionType = {
      // Each pattern compares the string for equality against that connection object's name value.
      // An unknown name raises a MatchError.
      json.asJsObject.fields("type") match {
        case JsString(SshConnection.name) => SshConnection
        case JsString(SnmpConnection.name) => SnmpConnection
        case JsString(HttpConnection.name) => HttpConnection
        case JsString(HttpsConnection.name) => HttpsConnection
      }
    }
  }

  /**
   * This implicit has exactly the type Option[ConnectionType] and lives in this object, so it is
   * preferred over DefaultJsonProtocol's generic option format. None is written as {"type":"ALL"},
   * and ALL reads back as None.
   */
  implicit object ConnectionTypeOptionFormat extends RootJsonFormat[Option[ConnectionType]] {
    override def write(obj: Option[ConnectionType]): JsValue = obj match {
      case Some(connectionType) => JsObject("type" -> JsString(connectionType.name))
      case None => JsObject("type" -> JsString("ALL"))
    }

    override def read(json: JsValue): Option[ConnectionType] = {
      json.asJsObject.fields("type") match {
        case JsString(SshConnection.name) => Some(SshConnection)
        case JsString(SnmpConnection.name) => Some(SnmpConnection)
        case JsString(HttpConnection.name) => Some(HttpConnection)
        case JsString(HttpsConnection.name) => Some(HttpsConnection)
        case JsString("ALL") => None
      }
    }
  }

  /**
   * Tags each message with a type key naming its subclass. For example,
   * {"type":"GENERIC_MESSAGE","deviceInfo":{...},"message":"x"} reads as a GenericReporterMessage
   * built from the other two keys.
   */
  implicit object ReporterMessageFormat extends RootJsonFormat[ReporterMessage] {
    private val FIELD_TYPE = "type"

    override def read(json: JsValue): ReporterMessage = {
      // Built before the match so the specific formats never see the discriminator key.
      val messageSpecificFields = JsObject(json.asJsObject.fields - FIELD_TYPE)

      // A type string matching neither TYPE constant raises a MatchError.
      json.asJsObject.fields(FIELD_TYPE) match {
        case JsString(GenericReporterMessageFormat.TYPE) => messageSpecificFields.convertTo[GenericReporterMessage]
        case JsString(ClientConnectionFailureMessageFormat.TYPE) => messageSpecificFields.convertTo[ClientConnectionFailureMessage]
      }
    }

    override def write(obj: ReporterMessage): JsValue = obj match {
      case genericReporterMessage: GenericReporterMessage =>
        // The type key is added after the specific fields, so it replaces any type key those
        // fields might carry.
        JsObject(
          genericReporterMessage.toJson(
            GenericReporterMessageFormat).asJsObject.fields + (FIELD_TYPE -> JsString(GenericReporterMessageFormat.TYPE)))

      case clientConnectionFailureMessage: ClientConnectionFailureMessage =>
        JsObject(
          clientConnectionFailureMessage.toJson(
            ClientConnectionFailureMessageFormat).asJsObject.fields + (FIELD_TYPE -> JsString(ClientConnectionFailureMessageFormat.TYPE)))
    }
  }

  implicit object GenericReporterMessageFormat extends RootJsonFormat[GenericReporterMessage] {
    /**
     * This discriminator is shared with ReporterMessageFormat, so changing it changes the wire
     * format in both directions.
     */
    val TYPE = "GENERIC_MESSAGE"

    private val FIELD_DEVICE_INFO = "deviceInfo"
    private val FIELD_MESSAGE = "message"

    override def read(json: JsValue): GenericReporterMessage = {
      // getFields returns only the keys that are present, in the order asked. A missing key or a
      // non-string message leaves the Seq unmatched and throws a MatchError.
      json.asJsObject.getFields(FIELD_DEVICE_INFO, FIELD_MESSAGE) match {
        case Seq(deviceInfoJson, JsString(message)) => GenericReporterMessage(
          device = deviceInfoJson.convertTo[DeviceInfo],
          message = message
        )
      }
    }

    override def write(obj: GenericReporterMessage): JsValue = {
      JsObject(
        FIELD_DEVICE_INFO -> obj.device.toJson,
        FIELD_MESSAGE -> JsString(obj.message)
      )
    }
  }

  implicit object ClientConnectionFailureMessageFormat extends RootJsonFormat[ClientConnectionFailureMessage] {
    val TYPE = "CLIENT_CONNECTION_FAILURE_MESSAGE"

    private val FIELD_DEVICE_INFO = "deviceInfo"
    private val FIELD_MESSAGE = "message"
    /**
     * The connection type nests its own type key inside this field, so it never clashes with the
     * outer discriminator. For example, "connectionType":{"type":"ALL"} reads back as None.
     */
    private val FIELD_CONNECTION_TYPE = "connectionType"

    override def read(json: JsValue): ClientConnectionFailureMessage = {
      json.asJsObject.getFields(FIELD_DEVICE_INFO, FIELD_MESSAGE, FIELD_CONNECTION_TYPE) match {
        case Seq(deviceInfoJson, JsString(message), connectionTypeJson) => ClientConnectionFailureMessage(
          device = deviceInfoJson.convertTo[DeviceInfo],
          message = message,
          connectionType = connectionTypeJson.convertTo[Option[ConnectionType]]
        )
      }
    }

    override def write(obj: ClientConnectionFailureMessage): JsValue = {
      JsObject(
        FIELD_DEVICE_INFO -> obj.device.toJson,
        FIELD_MESSAGE -> JsString(obj.message),
        FIELD_CONNECTION_TYPE -> obj.connectionType.toJson
      )
    }
  }

  implicit object CredentialsFormat extends RootJsonFormat[Credentials] {
    override def write(obj: Credentials): JsValue = {
      val fields = obj match {
        case c: SshUsernamePasswordCredentials => c.toJson.asJsObject.fields
        case c: SshKeyCredentials => c.toJson.asJsObject.fields
        case c: SnmpV1Credentials => c.toJson.asJsObject.fields
        case c: SnmpV2cCredentials => c.toJson.asJsObject.fields
        case c: SnmpV3Credentials => c.toJson.asJsObject.fields
        case c: ApiKey => c.toJson.asJsObject.fields
        case c: HttpBasicAuthentication => c.toJson.asJsObject.fields
        case c : PrivilegedPasswordCredentials => c.toJson.asJsObject.fields
      }

      // Every credential is written as its own fields plus a type key taken from obj.`type`.
      // Because it is added last, it overwrites any field of the same name.
      JsObject(fields + ("type" -> JsString(obj.`type`)))
    }

    override def read(json: JsValue): Credentials = {
      // Every field except "type", which is the shape the specific credential formats write.
      val fieldsWithoutType = JsObject(json.asJsObject.fields - "type")
      // The accepted strings are the Credentials companion's constants. A value matching none of
      // them raises a MatchError, and a missing type key raises NoSuchElementException.
      json.asJsObject.fields("type") match {
        case JsString(Credentials.SshUserPassword) => fieldsWithoutType.convertTo[SshUsernamePasswordCredentials]
        case JsString(Credentials.SshPublicKey) => fieldsWithoutType.convertTo[SshKeyCredentials]
        case JsString(Credentials.SNMPV1) => fieldsWithoutType.convertTo[SnmpV1Credentials]
        case JsString(Credentials.SNMPV2c) => fieldsWithoutType.convertTo[SnmpV2cCredentials]
        case JsString(Credentials.SNMPV3) => fieldsWithoutType.convertTo[SnmpV3Credentials]
        case JsString(Credentials.SimpleApiKey) => fieldsWithoutType.convertTo[ApiKey]
        case JsString(Credentials.PrivilegedPassword) => fieldsWithoutType.convertTo[PrivilegedPasswordCredentials]
        case JsString(Credentials.BasicAuthentication) => fieldsWithoutType.convertTo[HttpBasicAuthentication]
      }
    }
  }

  implicit object CredentialsDataFormat extends RootJsonFormat[CredentialSet] {
    override def write(obj: CredentialSet): JsValue =
      JsObject(
        "id" -> JsNumber(obj.id),
        "name" -> JsString(obj.name),
        "subnets" -> obj.subnets.toJson,
        "credentials" -> obj.credentials.toJson
      )

    override def read(json: JsValue): CredentialSet =
      json.asJsObject().getFields("id", "name", "subnets", "credentials") match {
        case Seq(JsNumber(id), JsString(name), JsArray(subnets), JsArray(credentials)) =>
          // The constructor takes credentials before subnets, the reverse of the JSON key order.
          // id.longValue drops any fraction, so 7.9 becomes 7.
          CredentialSet(id.longValue, name, credentials.map(_.convertTo[Credentials]).toList, subnets.map(_.convertTo[Subnet]).toList)
      }
  }

  implicit object CredentialsDataListFormat extends RootJsonFormat[List[CredentialSet]] {
    override def write(obj: List[CredentialSet]): JsValue = {
      // A list of credential sets is wrapped in {"credentialsSets":[...]}. UpdateCredentialSet
      // tasks instead carry a bare array, so the two shapes cannot be swapped.
      JsObject("credentialsSets" -> JsArray(obj.map(item => item.toJson).toVector))
    }

    override def read(json: JsValue): List[CredentialSet] = {
      json.asJsObject().getFields("credentialsSets") match {
        case Seq(JsArray(credentialSets)) =>
          credentialSets.map(_.convertTo[CredentialSet]).toList
      }
    }
  }

  implicit object GetJobsResponseFormat extends RootJsonFormat[GetJobsResponse] {
    /**
     * JobJsonFormat is passed explicitly for each job, both when writing and when reading.
     */
    def write(jobsResponse: GetJobsResponse) = {
      JsObject(
        "jobs" -> JsArray(jobsResponse.jobs.map(_.toJson(JobJsonFormat)).toVector)
      )
    }
    def read(value: JsValue) = {
      value.asJsObject.getFields("jobs") match {
        case Seq(JsArray(jobs)) =>
          GetJobsResponse(jobs.map(_.convertTo[Job](JobJsonFormat)).toList)
      }
    }
  }

  /**
   * TaskSuccess and TaskFailure are told apart by a type key holding the class name. Any other
   * subtype on either side throws DeserializationException through deserializationError.
   */
  implicit object TaskResultJsonFormat extends RootJsonFormat[TaskResult] {
    override def write(taskResult: TaskResult): JsValue = taskResult match {

      case taskSuccess: TaskSuccess => JsObject(
        "type" -> JsString("TaskSuccess"),
        "taskId" -> JsString(taskSuccess.taskId),
        "taskName" -> JsString(taskSuccess.taskName),
        "message" -> JsString(taskSuccess.message))

      case taskFailure: TaskFailure =>
        // Flattens the optional throwable text to a string, with None written as the literal text
        // None.
        val throwable = taskFailure.throwable match {
          case Some(s) => s
          case None => "None"
        }
        JsObject(
        "type" -> JsString("TaskFailure"),
        "taskId" -> JsString(taskFailure.taskId),
        "taskName" -> JsString(taskFailure.taskName),
        "message" -> JsString(taskFailure.message),
        "throwable" -> JsString(throwable))

      case unknown: Any => deserializationError(s"Expected TaskResult , but got $unknown")
    }

    override def read(json: JsValue): TaskResult = {
      json.asJsObject.fields("type") match {
        case JsString("TaskSuccess") =>
          json.asJsObject.getFields("taskId", "taskName", "message") match {
            // logOutput is never written, so every TaskSuccess read back has logOutput = None.
            case Seq(JsString(taskId), JsString(taskName), JsString(message)) =>TaskSuccess(taskId, taskName, message, logOutput = None)
          }

        case JsString("TaskFailure") =>
          json.asJsObject.getFields("taskId", "taskName", "message", "throwable") match {
            case Seq(JsString(taskId), JsString(taskName), JsString(message), JsString(throwable)) => {
              // The literal None reads back as no throwable, so a Some holding exactly that text
              // also returns as None.
              val maybeThrowable = throwable match {
                case "None" => None
                case _ => Some(throwable)
              }
              TaskFailure(taskId, taskName, message, maybeThrowable)
            }
          }
        case unknown: Any => deserializationError(s"Expected TaskResult as JsObject, but got $unknown")
      }
    }
  }

  implicit object JobResultJsonFormat extends RootJsonFormat[JobResult] {
    /**
     * Tasks are written through the implicit TaskResultJsonFormat and read by calling it directly,
     * so both sides use the same tagged shape.
     */
    def write(jobResult: JobResult): JsValue =
      JsObject(
        "collectorId" -> JsString(jobResult.collectorId),
        "jobId" -> JsString(jobResult.jobId),
        "tasks" -> JsArray(jobResult.tasks.map(_.toJson).toVector)
      )

    def read(value: JsValue): JobResult = {
      value.asJsObject.getFields("collectorId", "jobId", "tasks") match {
        case Seq(JsString(collectorId), JsString(jobId), JsArray(tasks)) => {
          val list: List[TaskResult] = tasks.map { v: JsValue =>
            TaskResultJsonFormat.read(v)
          }.toList
          JobResult(collectorId, jobId, list)
        }
      }
    }
  }

  implicit object TaskJsonFormat extends RootJsonFormat[Task] {
    /**
     * Every device-level task has the same three keys, deviceInfo, type and taskId, and differs
     * only in the type string.
     */
    def writeDeviceTask(deviceTask: DeviceTask, taskType: String) = {
      JsObject(
        "deviceInfo" -> deviceTask.deviceInfo.toJson,
        "type" -> JsString(taskType),
        "taskId" -> JsString(deviceTask.taskId)
      )
    }

    /**
     * Collector-level tasks carry collectorId instead of deviceInfo, in the same three-key shape.
     */
    def writeCollectorTask(collectorTask: CollectorTask, taskType: String) = {
      JsObject(
        "collectorId" -> JsString(collectorTask.collectorId),
        "type" -> JsString(taskType),
        "taskId" -> JsString(collectorTask.taskId)
      )
    }

    def write(t: Task): JsValue = t match {
      case addDeviceTask: AddDeviceTask => writeDeviceTask(addDeviceTask, "AddDeviceTask")
      case removeDeviceTask: RemoveDeviceTask => writeDeviceTask(removeDeviceTask, "RemoveDeviceTask")
      // The type names for the suspend, resume, restart and update tasks drop the Task suffix that
      // AddDeviceTask and RemoveDeviceTask keep. read must match these strings exactly.
      case suspendMonitoring: SuspendMonitoringTask => writeDeviceTask(suspendMonitoring, "SuspendMonitoring")
      case resumeMonitoring: ResumeMonitoringTask => writeDeviceTask(resumeMonitoring, "ResumeMonitoring")
      case restartCollector: RestartCollectorTask => writeCollectorTask(restartCollector, "RestartCollector")
      // credentialsData is written as a bare array of CredentialSet objects through
      // CredentialsDataFormat, not wrapped as CredentialsDataListFormat would do.
      case updateCredentialSetTask: UpdateCredentialSetTask => JsObject(
        "collectorId" -> JsString(updateCredentialSetTask.collectorId),
        "type" -> JsString("UpdateCredentialSet"),
        "taskId" -> JsString(updateCredentialSetTask.taskId),
        "credentials" -> JsArray(updateCredentialSetTask.credentialsData.map(item => item.toJson).toVector)
      )

      case unknown: Any => deserializationError(s"Expected Task , but got $unknown")
    }

    def read(value: JsValue): Task = {
      value.asJsObject.fields("type") match {
        case JsString("AddDeviceTask") =>
          value.asJsObject.getFields("deviceInfo", "taskId")  match {
            case Seq(deviceInfoJsObject, JsString(taskId)) => AddDeviceTask(deviceInfoJsObject.convertTo[DeviceInfo], taskId)
          }

        case JsString("RemoveDeviceTask") =>
          value.asJsObject.getFields("deviceInfo", "taskId")  match {
            case Seq(deviceInfoJsObject, JsString(taskId)) => RemoveDeviceTask(deviceInfoJsObject.convertTo[DeviceInfo], taskId)
          }

        case JsString("SuspendMonitoring") =>
          value.asJsObject.getFields("deviceInfo", "taskId")  match {
            // SuspendMonitoringTask's second argument is not part of the JSON, so it is always
            // rebuilt as None.
            case Seq(deviceInfoJsObject, JsString(taskId)) => SuspendMonitoringTask(deviceInfoJsObject.convertTo[DeviceInfo], None, taskId)
          }

        case JsString("ResumeMonitoring") =>
          value.asJsObject.getFields("deviceInfo", "taskId")  match {
            case Seq(deviceInfoJsObject, JsString(taskId)) => ResumeMonitoringTask(deviceInfoJsObject.convertTo[DeviceInfo], taskId)
          }

        case JsString("RestartCollector") =>
          value.asJsObject.getFields("collectorId", "taskId") match {
            case Seq(JsString(collectorId), JsString(taskId)) => RestartCollectorTask(collectorId = collectorId, taskId = taskId)
          }
        case JsString("UpdateCredentialSet") =>
          value.asJsObject.getFields("collectorId", "taskId", "credentials") match {
            // Each array element is read as a single CredentialSet object.
            case Seq(JsString(collectorId), JsString(taskId), JsArray(credentialSet)) =>
              UpdateCredentialSetTask(collectorId = collectorId, credentialsData = credentialSet.map(single => {
                CredentialsDataFormat.read(single)
              }), taskId = taskId)
          }
        // Any type string not listed above throws DeserializationException. A missing type key
        // fails earlier with NoSuchElementException.
        case unknown: Any => deserializationError(s"Expected Map as JsObject, but got $unknown")
      }
    }
  }

  implicit object JobJsonFormat extends RootJsonFormat[Job] {
    def write(job: Job): JsObject =
      // Priority is written with the derived JobPriority format, and each task with
      // TaskJsonFormat's tagged shape.
      JsObject(
        "priority" -> job.priority.toJson,
        "tasks" -> JsArray(job.tasks.map(_.toJson).toVector)
      )

    def read(value: JsValue) : Job = {
      value.asJsObject.getFields("priority", "tasks") match {
        case Seq(jobPriority: JsValue, JsArray(tasks)) => {
          val list: List[Task] = tasks.map { v: JsValue =>
            TaskJsonFormat.read(v)
          }.toList
          // The Job constructor takes the task list first and the priority second, the reverse of
          // the JSON key order.
          new Job(list, jobPriorityFormat.read(jobPriority))
        }
      }
    }
  }

  implicit object MetricFormat extends RootJsonFormat[Metric] {
    /**
     * Metrics are tagged DoubleMetric or ComplexMetric. A ComplexMetric's value is an arbitrary
     * JsValue copied into the output as it is, while a DoubleMetric's value is a number.
     */
    override def write(metric: Metric): JsValue = metric match {
      case dm: DoubleMetric => JsObject(
        "type"  -> JsString("DoubleMetric"),
        "tags" -> dm.tags.toJson,
        "value" -> JsNumber(dm.value),
        "timestamp" -> JsNumber(dm.timeStamp)
      )

      case cm: ComplexMetric => JsObject(
        "type" -> JsString("ComplexMetric"),
        "tags" -> cm.tags.toJson,
        "value" -> cm.value,
        "timestamp" -> JsNumber(cm.timeStamp)
      )
    }

    override def read(json: JsValue): Metric = {
      // Any type other than the two names below raises a MatchError.
      json.asJsObject.fields("type") match {
        case JsString("DoubleMetric") =>
          // The Seq returned here must hold the three values in the order asked for this case to
          // match. tags must be an object of string values to convert to Map[String, String].
          json.asJsObject.getFieldsWithValidation("tags", "value", "timestamp") match {
            // value and timestamp arrive as BigDecimal. toLong drops the fraction, so a timestamp
            // of 1.5 reads as 1.
            case Seq(tags, JsNumber(value), JsNumber(timestamp)) => DoubleMetric(tags.convertTo[Map[String, String]], value.toDouble, timestamp.toLong)
          }

        case JsString("ComplexMetric") =>
          json.asJsObject.getFieldsWithValidation("tags", "value", "timestamp") match {
            case Seq(tags, value, JsNumber(timestamp)) => ComplexMetric(tags.convertTo[Map[String, String]], value, timestamp.toLong)
          }
      }
    }
  }

  implicit object MetricMessageFormat extends RootJsonFormat[MetricMessage] {
    override def write(obj: MetricMessage): JsValue =
      JsObject(
        "metrics" -> JsArray(obj.metrics.map(item => item.toJson).toVector),
        "tags" -> obj.tags.toJson
      )

    override def read(json: JsValue): MetricMessage =
      // Fields are requested as tags then metrics, the reverse of write. getFields returns them in
      // request order, so the key order in the incoming JSON does not matter.
      json.asJsObject().getFields("tags", "metrics") match {
        case Seq(tags, JsArray(metrics)) =>
          // Each metric element is decoded through MetricFormat by its type key, and the
          // message-level tags must be a string-to-string object.
          MetricMessage(metrics.map(_.convertTo[Metric]).toList, tags.convertTo[Map[String, String]])
      }
  }
}
