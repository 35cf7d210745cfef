/*
 * Builds a new JavaMail session on each call from the host and port properties and composes a
 * UTF-8 HTML message. It then connects with the account address as user and the OAuth token as the
 * password argument, so that XOAUTH2 sends the token. Every failure, from a malformed address to a
 * refused login, becomes false, and an opened transport is always closed before returning.
 */
package com.dravavan.dinnercall.helper;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * GMailSender - Sends an HTML e-mail from the user's Gmail account over SMTP, signing in with
 * XOAUTH2 (the account's OAuth token instead of a password). TLS is started when the server
 * offers STARTTLS.
 * <p>
 * The server comes from the system properties {@code dinnercall.smtp.host} (default
 * smtp.gmail.com) and {@code dinnercall.smtp.port} (default 587). It blocks, so it must be called
 * off the UI thread.
 */
public class GMailSender {

    /*Time allowed to connect and to wait for each answer, in milliseconds*/
    private static final String TIMEOUT = "30000";

    /**
     * Sends one message.
     *
     * @param subject     the subject
     * @param body        the HTML body
     * @param fromAccount the Gmail address that sends and signs in
     * @param oauthToken  the OAuth access token of that account
     * @param recipients  the recipient address, or several separated by commas
     * @return true when the server accepted the message, false on any failure
     */
    public boolean sendMail(String subject, String body, String fromAccount, String oauthToken, String recipients) {
        String host = System.getProperty("dinnercall.smtp.host", "smtp.gmail.com");
        String port = System.getProperty("dinnercall.smtp.port", "587");

        Properties props = new Properties();
        props.put("mail.transport.protocol", "smtp");
        props.put("mail.smtp.host", host);
        props.put("mail.smtp.port", port);
        props.put("mail.smtp.starttls.enable", "true");
        props.put("mail.smtp.auth", "true");
        // With XOAUTH2 as the only listed mechanism, the password argument given to connect is
        // sent as an OAuth token and never as a plain password.
        props.put("mail.smtp.auth.mechanisms", "XOAUTH2");
        // These are String values because getProperty, which JavaMail uses to read its settings,
        // returns null for values that are not Strings.
        props.put("mail.smtp.connectiontimeout", TIMEOUT);
        props.put("mail.smtp.timeout", TIMEOUT);
        props.put("mail.smtp.writetimeout", TIMEOUT);

        Transport transport = null;
        try {
            Session session = Session.getInstance(props);

            MimeMessage message = new MimeMessage(session);
            message.setFrom(new InternetAddress(fromAccount));
            // parse splits the comma-separated list into one TO address per entry; a malformed
            // entry throws, and the catch below turns that into false.
            message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(recipients));
            message.setSubject(subject, "UTF-8");
            message.setText(body, "UTF-8", "html");

            transport = session.getTransport("smtp");
            // The token goes in the password slot. A non-numeric port property makes parseInt
            // throw, which also ends in false.
            transport.connect(host, Integer.parseInt(port), fromAccount, oauthToken);
            // Sends to every TO address set above, and blocks until the server accepts or rejects
            // the message.
            transport.sendMessage(message, message.getAllRecipients());
            return true;
        } catch (Exception e) {
            // Address, connection, login and send failures all land here, so the caller cannot
            // tell them apart.
            return false;
        } finally {
            if (transport != null) {
                try {
                    transport.close();
                } catch (Exception e) {
                    // The message is already sent or has already failed.
                }
            }
        }
    }
}
