package daldatix.collector.actors

import com.daldatix.SnmpConnection
import com.daldatix.collector.clients.{SnmpV2cCredentials, SnmpV3Credentials}
import daldatix.collector.clients.snmp.{SnmpScalarResponse, SnmpTableResponse}
import daldatix.collector.commands.hardcoded.HardcodedSnmpCommandsFactory.{SnmpInterrogationOperation, sysObjectID}
import daldatix.collector.commands.remote.{SnmpScalarOperation, SnmpTableOperation}
import daldatix.collector.utils.ClientConnectionFailure
import org.snmp4j._
import org.snmp4j.mp.{MPv3, StatusInformation}
import org.snmp4j.security.SecurityProtocols.SecurityProtocolSet
import org.snmp4j.security._
import org.snmp4j.smi._
import org.snmp4j.transport.DefaultUdpTransportMapping

import scala.collection.JavaConverters._
import scala.collection.immutable.TreeMap

class SnmpActorSpec extends ClientActorsSpec("snmp-actor-spec") {
  override def settings = "collector.clients.snmp { default-timeout = 1s, max-retries = 0 }"

  private val ifEntry = "1.3.6.1.2.1.2.2.1"
  private val agent = new SnmpTestAgent("public",
    sysObjectID -> new OID("1.3.6.1.4.1.8072.3.2.10"),
    s"$ifEntry.2.1" -> new OctetString("lo"), s"$ifEntry.2.2" -> new OctetString("eth0"),
    s"$ifEntry.9.1" -> new TimeTicks(0), s"$ifEntry.9.2" -> new TimeTicks(4200),
    "1.3.6.1.2.1.4.1.0" -> new Integer32(2))

  override def afterAll(): Unit = {
    agent.close()
    super.afterAll()
  }

  "SnmpActor" should "find SNMP on the device, then get a value and read a table" in {
    val snmp = clients(SnmpV2cCredentials("v2c", "public", "private"))
    run(snmp, SnmpInterrogationOperation) shouldBe Right(true)
    run(snmp, SnmpScalarOperation(sysObjectID)) shouldBe Right(SnmpScalarResponse(sysObjectID, "1.3.6.1.4.1.8072.3.2.10"))
    // A device is interrogated again after a client failure.
    run(snmp, SnmpInterrogationOperation) shouldBe Right(true)
    run(snmp, SnmpTableOperation(ifEntry, Array(9))) shouldBe Right(SnmpTableResponse(ifEntry, List(List("1", "0"), List("2", "4200"))))
    run(snmp, SnmpTableOperation(ifEntry)).right.get.asInstanceOf[SnmpTableResponse].csv shouldBe "1,lo,0\n2,eth0,4200"
    run(snmp, SnmpScalarOperation("1.3.6.1.2.1.1.9.0")) should matchPattern { case Left(f @ ClientConnectionFailure(SnmpConnection, e: NoSuchElementException)) if f.getCause == e => }
  }

  it should "find no SNMP when the agent ignores the community" in {
    run(clients(SnmpV2cCredentials("v2c", "wrong", "")), SnmpInterrogationOperation) shouldBe Right(false)
  }

  it should "reach the agent over SNMPv3 as a user it knows" in {
    run(clients(SnmpV3Credentials("v3", "tester", "SHA", "auth-pass", "AES", "priv-pass")), SnmpInterrogationOperation) shouldBe Right(true)
  }
}

/**
 * An agent on 127.0.0.1:161 answering GET, GETNEXT and GETBULK from a sorted map, over SNMPv2c to
 * the community and over SNMPv3 to user tester.
 */
class SnmpTestAgent(community: String, values: (String, Variable)*) extends CommandResponder {
  private implicit val order: Ordering[OID] = Ordering.fromLessThan(_.compareTo(_) < 0)
  private val mib = TreeMap(values.map { case (oid, value) => new OID(oid) -> value }: _*)
  private val snmp = new Snmp(new DefaultUdpTransportMapping(new UdpAddress("127.0.0.1/161")))
  private val usm = new USM(new SecurityProtocols(SecurityProtocolSet.maxCompatibility), new OctetString(MPv3.createLocalEngineID()), 0)
  usm.addUser(new UsmUser(new OctetString("tester"), AuthSHA.ID, new OctetString("auth-pass"), PrivAES128.ID, new OctetString("priv-pass")))
  snmp.getMessageDispatcher.removeMessageProcessingModel(snmp.getMessageProcessingModel(MPv3.ID))
  snmp.getMessageDispatcher.addMessageProcessingModel(new MPv3(usm))
  snmp.addCommandResponder(this)
  snmp.listen()

  private def next(oid: OID) =
    mib.from(oid).find(_._1 != oid).fold(new VariableBinding(oid, Null.endOfMibView)) { case (o, v) => new VariableBinding(o, v) }

  override def processPdu[A <: Address](event: CommandResponderEvent[A]): Unit =
    if (Set(community, "tester").contains(new String(event.getSecurityName))) {
      val request = event.getPDU
      val oids = request.getVariableBindings.asScala.map(_.getOid).toList
      val answer = request.getType match {
        case PDU.GET => oids.map(oid => new VariableBinding(oid, mib.getOrElse(oid, Null.noSuchObject)))
        case PDU.GETNEXT => oids.map(next)
        case PDU.GETBULK => Iterator.iterate(oids.map(next))(_.map(b => next(b.getOid))).take(request.getMaxRepetitions).flatten.toList
      }
      // A copy keeps the request id and, over SNMPv3, the context the answer must name.
      val response = request.clone().asInstanceOf[PDU]
      response.setType(PDU.RESPONSE)
      response.setErrorIndex(0) // where a GETBULK holds its max repetitions
      response.setVariableBindings(answer.asJava)
      response.setRequestID(request.getRequestID)
      event.getMessageDispatcher.returnResponsePdu(event.getMessageProcessingModel, event.getSecurityModel, event.getSecurityName,
        event.getSecurityLevel, response, event.getMaxSizeResponsePDU, event.getStateReference, new StatusInformation())
    }

  def close(): Unit = snmp.close()
}
