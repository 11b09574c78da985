/*
 * Tests SMTP sending against a GreenMail server running in the same process, and address checks
 * against a local DNS server. Each test instance starts its own server on a free loopback port,
 * with one account. The config points at that port with TLS off.
 */
package com.ixvotec.autocontact.util

import com.icegreen.greenmail.configuration.GreenMailConfiguration
import com.icegreen.greenmail.util.GreenMail
import com.icegreen.greenmail.util.GreenMailUtil
import com.icegreen.greenmail.util.ServerSetup
import java.net.InetAddress
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.xbill.DNS.ARecord
import org.xbill.DNS.DClass
import org.xbill.DNS.MXRecord
import org.xbill.DNS.Name

class EmailTest {
    private val mail = GreenMail(ServerSetup(0, "127.0.0.1", "smtp").dynamicPort())
        .withConfiguration(GreenMailConfiguration.aConfig().withUser("me@mail.test", "me", "secret"))
        .also { it.start() }

    @After fun stop() = mail.stop()

    /**
     * The arguments are the host, port, login, password, from address and cc address, and only the
     * password can vary.
     */
    private fun config(pass: String = "secret") =
        SmtpConfig("127.0.0.1", mail.smtp.port, "me", pass, "me@mail.test", "boss@mail.test", useTls = false)

    @Test
    fun sendsOnePlainMailWithFromToCcSubjectAndBody() = runBlocking {
        assertTrue(sendEmailSmtp(config(), "ann@mail.test", "Hello", "See you soon"))
        // Two copies arrive, one for the to address and one for the cc address.
        assertTrue(mail.waitForIncomingEmail(5000, 2))
        val m = mail.receivedMessages.first()
        assertEquals("me@mail.test", m.from.single().toString())
        assertEquals("ann@mail.test", m.getRecipients(jakarta.mail.Message.RecipientType.TO).single().toString())
        assertEquals("boss@mail.test", m.getRecipients(jakarta.mail.Message.RecipientType.CC).single().toString())
        assertEquals("Hello", m.subject)
        assertEquals("See you soon", GreenMailUtil.getBody(m).trim())
    }

    @Test
    fun refusedLoginOrNoServerAnswersFalse() = runBlocking {
        assertFalse(sendEmailSmtp(config(pass = "wrong"), "ann@mail.test", "Hello", "Body"))
        // The config is built while the server runs, so it keeps the port that stop then closes.
        val cfg = config()
        mail.stop()
        assertFalse(sendEmailSmtp(cfg, "ann@mail.test", "Hello", "Body"))
    }

    @Test
    fun verifyAsksOnlyTheLocalDnsServer() = runBlocking {
        val local = InetAddress.getLoopbackAddress()
        // Closing this server at the end of the use block clears the DNS server setting again.
        LocalDns(
            listOf(
                MXRecord(Name.fromString("mail.test."), DClass.IN, 60, 10, Name.fromString("smtp.mail.test.")),
                ARecord(Name.fromString("web.test."), DClass.IN, 60, local),
                ARecord(Name.fromString("smtp.mail.test."), DClass.IN, 60, local),
            ),
        ).use {
            assertTrue(verifyEmail("ann@mail.test"))
            // The domain web.test has only an A record and still passes.
            assertTrue(verifyEmail("ann@web.test"))
            assertFalse(verifyEmail("ann@nowhere.test"))
            // The domain mail has no records at all, so it fails.
            assertFalse(verifyEmail("ann@mail"))
            // With MX lookup off, this address passes even though nowhere.test has no record.
            assertTrue(verifyEmail("ann@nowhere.test", useMx = false))
        }
    }
}
