package com.calralia.stubs;

import com.icegreen.greenmail.mail.MailAddress;
import com.icegreen.greenmail.mail.MovingMessage;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.user.MessageDeliveryHandler;
import com.icegreen.greenmail.user.UserException;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

/**
 * Stand-in for the mail host: GreenMail's SMTP server on localhost, which keeps the mails it
 * receives in memory; it delivers nothing. ./run.sh starts it on port 10025 and it prints each
 * mail; the tests start it in-process and read the mails back.
 */
public class MailServer {

	/**
	 * @param port the port on localhost, 0 for any free one (getSmtp().getPort() tells which)
	 */
	public static GreenMail start(int port) {
		ServerSetup setup = new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP);
		GreenMail mail = new GreenMail(port == 0 ? setup.dynamicPort() : setup);
		mail.start();
		return mail;
	}

	/**
	 * Argument: the port (10025).
	 */
	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 10025;
		GreenMail mail = start(port);
		final MessageDeliveryHandler deliver = mail.getUserManager().getMessageDeliveryHandler();
		// each mail as it arrives, once for each recipient
		mail.getUserManager().setMessageDeliveryHandler(new MessageDeliveryHandler() {
			public GreenMailUser handle(MovingMessage moving, MailAddress to) throws MessagingException, UserException {
				MimeMessage message = moving.getMessage();
				System.out.println("Mail to " + to + ": " + message.getSubject() + "\n" + GreenMailUtil.getBody(message));
				return deliver.handle(moving, to);
			}
		});
		System.out.println("Mail stand-in listening on localhost:" + port);
	}
}
