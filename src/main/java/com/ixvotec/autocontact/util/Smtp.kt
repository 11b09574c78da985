/*
 * Sends one plain-text mail over SMTP with the stored settings. Login is used only when a user is
 * set, STARTTLS only when useTls is on, and a blank cc adds no copy. Any failure answers false.
 */
package com.ixvotec.autocontact.util

import java.util.Properties
import javax.mail.Authenticator
import javax.mail.Message
import javax.mail.PasswordAuthentication
import javax.mail.Session
import javax.mail.Transport
import javax.mail.internet.InternetAddress
import javax.mail.internet.MimeMessage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

data class SmtpConfig(
    val server: String,
    val port: Int,
    val user: String,
    val pass: String,
    val from: String,
    val cc: String,
    val useTls: Boolean,
)

/**
 * Runs on the IO dispatcher and answers true only once Transport.send has returned; any Exception
 * on the way, including a malformed address, answers false.
 */
suspend fun sendEmailSmtp(cfg: SmtpConfig, to: String, subject: String, body: String): Boolean =
    withContext(Dispatchers.IO) {
        try {
            val props = Properties().apply {
                put("mail.smtp.host", cfg.server)
                put("mail.smtp.port", cfg.port.toString())
                // Login is asked for only when user is not blank: a user of "" gives "false", so
                // the authenticator below is not used.
                put("mail.smtp.auth", cfg.user.isNotBlank().toString())
                put("mail.smtp.starttls.enable", cfg.useTls.toString())
                // With useTls on, STARTTLS is also required, so a server that does not offer it
                // fails the send instead of going on in plain text.
                put("mail.smtp.starttls.required", cfg.useTls.toString())
                // Both values are milliseconds: 15 s to connect and 20 s to wait on a read.
                put("mail.smtp.connectiontimeout", "15000")
                put("mail.smtp.timeout", "20000")
            }
            val auth = object : Authenticator() {
                override fun getPasswordAuthentication() = PasswordAuthentication(cfg.user, cfg.pass)
            }
            val msg = MimeMessage(Session.getInstance(props, auth)).apply {
                setFrom(InternetAddress(cfg.from))
                // The to string may hold several comma-separated addresses.
                setRecipients(Message.RecipientType.TO, InternetAddress.parse(to))
                if (cfg.cc.isNotBlank()) setRecipients(Message.RecipientType.CC, InternetAddress.parse(cfg.cc))
                setSubject(subject, "UTF-8")
                setText(body, "UTF-8")
            }
            Transport.send(msg)
            true
        } catch (e: Exception) {
            false
        }
    }
