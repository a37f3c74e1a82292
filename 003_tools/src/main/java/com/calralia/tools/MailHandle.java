package com.calralia.tools;

import com.calralia.tools.date.FormatDate;
import com.calralia.tools.file.TagFillerAdapter;
import com.calralia.tools.file.TemplateParser;
import com.calralia.tools.html.Participants;
import com.calralia.tools.tag.TagConvert;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Mails the members of an appointment or task a template filled with the values of the object
 * (SMTP through javax.mail).
 *
 * The template (HTML, UTF-8, TemplateParser syntax) names the columns of the object's row as its
 * tags, e.g. [field01], and [from] for the sender; dates are written for the language. Its
 * title element, as plain text, is the subject.
 */
public class MailHandle {

	private String host;

	private int port;

	private String language;

	private String from;

	private File template;

	public void setSmtp(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public void setTemplate(File template) {
		this.template = template;
	}

	/**
	 * Mails each member of the object (but the sender) the filled template.
	 * @param pc gives the members' addresses
	 * @param table the table of the object (id in intfield01)
	 * @param membertable its members (object_id, member_uid)
	 */
	public void sendPrefilledMessage(Participants pc, Connection con, String table, String membertable, String id) throws Exception {
		final HashMap values = new HashMap();
		// language must be set before this call.
		FormatDate fd = new FormatDate(language, "");
		PreparedStatement ps = con.prepareStatement(new StringBuffer("SELECT * FROM ").append(table).append(" WHERE intfield01 = ?").toString());
		ps.setLong(1, Long.parseLong(id));
		ResultSet rs = ps.executeQuery();
		// Only the first row is read. If there is no row, values holds only "from".
		if (rs.next()) {
			ResultSetMetaData md = rs.getMetaData();
			for (int i = 1; i <= md.getColumnCount(); i++) {
				// TIMESTAMP columns are written as dates for the language; all other columns as
				// strings.
				if (md.getColumnType(i) == java.sql.Types.TIMESTAMP)
					values.put(md.getColumnName(i), fd.formatDateFromPostgres(rs.getTimestamp(i), true));
				else
					values.put(md.getColumnName(i), rs.getString(i));
			}
		}
		rs.close();
		ps.close();
		// Put after the columns, so a column named "from" is replaced by the sender.
		values.put("from", from);

		ArrayList members = new ArrayList();
		ps = con.prepareStatement(new StringBuffer("SELECT member_uid FROM ").append(membertable).append(" WHERE object_id = ?").toString());
		ps.setLong(1, Long.parseLong(id));
		rs = ps.executeQuery();
		while (rs.next())
			members.add(rs.getString(1));
		rs.close();
		ps.close();

		ByteArrayOutputStream body = new ByteArrayOutputStream();
		TemplateParser tp = new TemplateParser("UTF-8", "UTF-8", template, body);
		tp.parse(new TagFillerAdapter() {
			public String replace(String tag) {
				// Tags that are not among the values are left to the adapter's default.
				if (values.containsKey(tag))
					return TagConvert.removeSpecialTags((String) values.get(tag));
				return super.replace(tag);
			}
		});
		tp.close();
		String text = body.toString("UTF-8");
		String subject = "";
		// The subject is taken only if </title> comes after <title>; +7 is the length of
		// "<title>".
		if (text.indexOf("<title>") != -1 && text.indexOf("</title>") > text.indexOf("<title>"))
			subject = text.substring(text.indexOf("<title>") + 7, text.indexOf("</title>")).trim()
				.replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");

		Properties props = new Properties();
		props.put("mail.smtp.host", host);
		props.put("mail.smtp.port", String.valueOf(port));
		// A new session for each call, with only host and port set.
		Session session = Session.getInstance(props);
		for (int i = 0; i < members.size(); i++) {
			String to = pc.getMail((String) members.get(i));
			// Members without an address, and the sender, get no mail.
			if (to == null || to.equals(from))
				continue;
			MimeMessage message = new MimeMessage(session);
			message.setFrom(new InternetAddress(from));
			message.setRecipient(Message.RecipientType.TO, new InternetAddress(to));
			message.setSubject(subject, "UTF-8");
			message.setContent(text, "text/html; charset=UTF-8");
			// One send per recipient. A failure throws, and the members after it get nothing.
			Transport.send(message);
		}
	}
}
