/*
 * Holds one vCard property's values and parameters and renders them as text. getValue joins the
 * values with ';' and decodes the result through MimeUtility, using the QUOTED-PRINTABLE or
 * ENCODING parameter and the CHARSET parameter. getParameters renders the parameters as ";KEY" or
 * ";KEY=VALUE" text, which callers search for substrings such as WORK. Both methods reuse one
 * StringBuffer and clear it first.
 */
package com.calralia.tools.vcard;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.mail.MessagingException;
import javax.mail.internet.MimeUtility;

public class VCardElement {
	ArrayList values;
	HashMap parameters;
	
	/**
	 * Scratch buffer shared by getValue and getParameters; each clears it before use and returns a
	 * new String built from it.
	 */
	StringBuffer sb;
	
	public void setValue(String value) {
		values.clear();
		values.add(value);
	}
	
	/**
	 * Adopts the given list itself, so later changes to that list show through getValues and
	 * getValue.
	 */
	public void setValues(ArrayList values) {
		this.values = values;	
	}
	
	public void addValue(String value) {
		values.add(value);
	}
	
	public void removeValue(int pos) {
		values.remove(pos);
	}
	
	public void removeValue(String attr) {
		values.remove(values.indexOf(attr));
	}
	
	/**
	 * Joins the values with ';' and decodes the result using the ENCODING and CHARSET parameters;
	 * a bare QUOTED-PRINTABLE (vCard 2.1) is the encoding. For example, values "Doe" and "John"
	 * give "Doe;John".
	 */
	public String getValue() {
		sb.setLength(0);
		for (int i = 0; i < values.size();i++) {
			if (i == 0) {
				sb.append(values.get(i).toString());	
			} else {
				sb.append(new StringBuffer(";").append(values.get(i).toString()).toString());
			}
		}
		return decodeValue(parameters.containsKey("QUOTED-PRINTABLE") ? "QUOTED-PRINTABLE" : getParameter("ENCODING"), getParameter("CHARSET"), sb.toString());
	}
	
	public ArrayList getValues() {
		return values;
	}
	
	public void setParameter(String key, String value) {
		// Drops every other parameter before storing this one.
		parameters.clear();
		parameters.put(key, value);
	}
	
	public void addParameter(String key, String value) {
		parameters.put(key, value);
	}
	
	public String getParameter(String key) {
		if (parameters.containsKey(key)){
			return parameters.get(key).toString();
		}
		return null;
	}
	
	public String getParameters() {
		sb.setLength(0);
		// HashMap iteration gives no fixed parameter order, so callers should search the text
		// rather than rely on positions.
		Iterator it = parameters.keySet().iterator();
		String key = null;
		String value = null;
		while (it.hasNext()) {
			key = it.next().toString();
			value = parameters.get(key).toString();
			// An empty value gives a bare ";KEY", so keys HOME and FAX with empty values give
			// ";HOME;FAX" or ";FAX;HOME".
			if (value.length() == 0) {
				sb.append(new StringBuffer(";").append(key).toString());
			} else {
				sb.append(new StringBuffer(";").append(key).append('=').append(value).toString());	
			}
		}
		return sb.toString();
	}
	
	public void removeParameter(String key) {
		if (parameters.containsKey(key)) {
			parameters.remove(key);
		}
	}
	
	/**
	 * The text is taken as US-ASCII bytes and transfer-decoded by MimeUtility when an encoding is
	 * given. The bytes are then read in the given charset, defaulting to UTF-8; text without an
	 * encoding, or whose encoding is unknown, is taken as it is.
	 */
	private final String decodeValue(String encoding, String charset, String value) {
		byte[] decoded = null;
		try {
			if (encoding !=null) {
				// Transfer-encoded text is plain ASCII, so reading it as US-ASCII bytes hands
				// MimeUtility the raw encoded bytes.
				ByteArrayInputStream bais = new ByteArrayInputStream(value.getBytes("US-ASCII"));
				InputStream in = MimeUtility.decode(bais, encoding);
				// Drains the decoding stream in chunks of up to 512 bytes.
				int size = 512;
				byte[] buff = new byte[size];
				ByteArrayOutputStream baos = new ByteArrayOutputStream(size);
				int k;
				while ((k = in.read(buff)) != -1) {
					baos.write(buff, 0, k);	
				}
				baos.close();
				decoded = baos.toByteArray();
			} else {
				// With no transfer encoding this is a round trip through the same charset, which
				// leaves valid text unchanged.
				decoded = value.getBytes(charset != null ? charset : "UTF-8");
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (MessagingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Reached when any step above threw, so the original text is returned.
		if (decoded == null) {
			return value;
		}
		String retval = null;
		try {
			if (charset != null) {
				retval = new String(decoded, charset);
			} else {
				retval = new String(decoded, "UTF-8");
			}
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		return retval;
	}
	
	private final void initialize() {
		values = new ArrayList();
		parameters = new HashMap();
		sb = new StringBuffer();
	}
	
	public VCardElement() {
		initialize();
	}
}
