package com.daldatix.server.snmp

import java.io.IOException
import java.util.concurrent.TimeoutException

import org.snmp4j.smi.{Address, OID, TimeTicks, Variable, VariableBinding}
import org.snmp4j.util.{DefaultPDUFactory, TableUtils}
import org.snmp4j.{PDU, Snmp, Target}

import scala.annotation.tailrec
import scala.collection.JavaConverters._

class SNMPSession private[snmp] (snmp: Snmp, target: Target[_ <: Address]) {

  /**
   * The value as text: OIDs dotted without a leading dot, numbers (time ticks too) as digits.
   */
  def getSingleValue(oid: String): String = {
    val binding = request(PDU.GET, new OID(oid))
    if (binding.isException) throw new NoSuchElementException(s"$oid: ${binding.getVariable}")
    text(binding.getVariable)
  }

  /**
   * The oid names the table's entry (ifEntry, 1.3.6.1.2.1.2.2.1), and columns its column numbers.
   * A row is its index, then its values in column order (empty where the row has none).
   */
  def getTable(oid: String, columns: String*): List[List[String]] = {
    val entry = new OID(oid)
    val columnOids = if (columns.isEmpty) columnsOf(entry, entry) else columns.map(c => new OID(s"$oid.$c")).toList
    // SNMPv1 has no GETBULK.
    val pduType = if (target.getVersion == SNMPVersion.VERSION_1.code) PDU.GETNEXT else PDU.GETBULK
    // An absent table has no columns, which TableUtils refuses.
    if (columnOids.isEmpty) Nil
    else new TableUtils(snmp, new DefaultPDUFactory(pduType)).getTable(target, columnOids.toArray, null, null).asScala.toList.map { row =>
      if (row.isError) throw new IOException(s"Reading table $oid failed: ${row.getErrorMessage}")
      row.getIndex.toString :: row.getColumns.toList.map(b => if (b == null) "" else text(b.getVariable))
    }
  }

  def close(): Unit = snmp.close()

  /**
   * GETNEXT from the entry, then from past each column found, names every column in turn.
   */
  @tailrec private def columnsOf(entry: OID, from: OID, found: List[OID] = Nil): List[OID] = {
    val next = request(PDU.GETNEXT, from)
    if (next.isException || !next.getOid.startsWith(entry) || next.getOid.size <= entry.size + 1) found.reverse
    else {
      val column = new OID(next.getOid.getValue, 0, entry.size + 1)
      columnsOf(entry, column.nextPeer, column :: found)
    }
  }

  private def request(pduType: Int, oid: OID): VariableBinding = {
    val pdu = new DefaultPDUFactory(pduType).createPDU(target)
    pdu.add(new VariableBinding(oid))
    val response = snmp.send(pdu, target).getResponse
    if (response == null) throw new TimeoutException(s"No SNMP answer from ${target.getAddress} for $oid")
    // An SNMPv3 agent refusing a user it doesn't know answers with a report of its counters.
    if (response.getType == PDU.REPORT) throw new IOException(s"SNMP request for $oid refused: ${response.get(0)}")
    if (response.getErrorStatus != PDU.noError) throw new IOException(s"SNMP error for $oid: ${response.getErrorStatusText}")
    response.get(0)
  }

  private def text(value: Variable): String = value match {
    case ticks: TimeTicks => ticks.getValue.toString
    case other => other.toString
  }
}
