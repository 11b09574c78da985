/*
 * Test helper: a DNS server on this machine that answers over UDP from a fixed list of records, and
 * points dnsjava's dns.server setting at itself while open. Names it holds no record for are
 * NXDOMAIN.
 */
package com.ixvotec.autocontact.util

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import kotlin.concurrent.thread
import org.xbill.DNS.Flags
import org.xbill.DNS.Message
import org.xbill.DNS.Rcode
import org.xbill.DNS.Record
import org.xbill.DNS.ResolverConfig
import org.xbill.DNS.Section

class LocalDns(private val records: List<Record>) : AutoCloseable {
    private val socket = DatagramSocket(0, InetAddress.getLoopbackAddress())

    init {
        thread(isDaemon = true) {
            val buf = ByteArray(512)
            while (!socket.isClosed) {
                val packet = DatagramPacket(buf, buf.size)
                try { socket.receive(packet) } catch (e: Exception) { break }
                val query = Message(packet.data.copyOf(packet.length))
                val q = query.question
                val reply = Message(query.header.id)
                reply.header.setFlag(Flags.QR.toInt())
                reply.header.setFlag(Flags.AA.toInt())
                reply.addRecord(q, Section.QUESTION)
                records.filter { it.name == q.name && it.type == q.type }.forEach { reply.addRecord(it, Section.ANSWER) }
                if (records.none { it.name == q.name }) reply.header.rcode = Rcode.NXDOMAIN
                val out = reply.toWire()
                socket.send(DatagramPacket(out, out.size, packet.socketAddress))
            }
        }
        System.setProperty("dns.server", "127.0.0.1:${socket.localPort}")
        ResolverConfig.refresh()
    }

    override fun close() {
        socket.close()
        System.clearProperty("dns.server")
        ResolverConfig.refresh()
    }
}
