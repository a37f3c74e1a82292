/*
 * Converts contacts between the OXContact field map and VCard objects, in both directions.
 * getVCardFromOXContact first reads the contact's fields into strings. It then emits VERSION, REV
 * and each non-empty property, passing most values through checkEncoding to add CHARSET and
 * QUOTED-PRINTABLE parameters. putVCard2OXObject walks the card's elements in order: N, ORG, ADR,
 * TEL, EMAIL and BDAY get dedicated parsing, and any other name goes through the mapping table the
 * constructor fills. MyStringTokenizer splits structured values so that empty fields keep their
 * positions, and task and appointment conversion return null.
 */
package com.calralia.tools.vcard;

import com.calralia.api.OXAppointment;
import com.calralia.api.OXCommon;
import com.calralia.api.OXContact;
import com.calralia.api.OXTask;
import com.calralia.tools.DefaultTextObject;
import com.calralia.tools.DefaultTextObject2OXObject;
import com.calralia.tools.encoding.QuotedPrintable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * The date formats and the mapping are built once by the constructor and are shared by every
 * conversion on this instance.
 */
public class VCard2OXObject extends DefaultTextObject2OXObject {

	/* formats */
	SimpleDateFormat sdf_app;
	SimpleDateFormat sdf_vcal_without_gmt;
	/**
	 * Basic yyyyMMdd pattern, used to read a BDAY value that has no '-', such as 19700131.
	 */
	SimpleDateFormat sdf;
	/**
	 * Pattern yyyy-MM-dd, used both to write BDAY and to read its extended form.
	 */
	SimpleDateFormat sdf_birthday;
	/**
	 * Writes REV in the form 2000-01-01T22:08:00Z; the constructor sets it to GMT, so the trailing
	 * literal Z matches the zone actually used.
	 */
	SimpleDateFormat sdf_rev;
	/**
	 * Only sdf_app and sdf_rev (their values end in 'Z') are switched to this zone, in the
	 * constructor. The other formats keep the JVM default zone.
	 */
	TimeZone gmt;
	
	/** mapping of fields */
	HashMap mapping;

	/**
	 * Generic entry point; it returns the VCard built below as its DefaultTextObject.
	 */
	public DefaultTextObject getObjectFromOXContact(OXContact contact) throws Exception {
		return getVCardFromOXContact(contact);
	}

	/**
	 * Builds a card whose first element is VERSION; each later property is added only when its
	 * source fields are not all empty.
	 */
	public VCard getVCardFromOXContact(OXContact oxcontact) throws Exception {
		VCard vcard = new VCard();
		VCardElement vcardelement = null;
		vcardelement = new VCardElement();
		vcardelement.addValue(vcard.getVersion());
		vcard.addElement("VERSION", vcardelement);
		
		String name = null;
		String value = null;
		// Each field starts as the empty string, so a missing or null contact field stays "" and
		// the emptiness checks further down drop its property.
		String lastmodified = "";
		String lastname="";
		String firstname="";
		String salutation="";
		String company="";
		String department="";
		String position="";
		String comment="";
		String phone="";
		String mobile="";
		String fax="";
		String privatephone="";
		String privatefax="";
		String street="";
		String city="";
		String state="";
		String zipcode="";
		String country="";
		String company_url="";
		String birthday="";
		String email="";
		String[] s = null;
		
		/* ----------------------------
		 *    FILL RESULT OBJECT
		 * ---------------------------- */
		// get the last modified timestamp
		if (oxcontact.getLastModified() != null) {
			// REV uses the modification time and falls back to the creation time, so one of the
			// two is expected to be set.
			lastmodified = sdf_rev.format(oxcontact.getLastModified());			
		} else {
			lastmodified = sdf_rev.format(oxcontact.getCreationTime());
		}
		if ( oxcontact.get("last_name") != null ) {
			lastname = oxcontact.get("last_name").toString();
		}
		if ( oxcontact.contains("first_name")) {
			if ( oxcontact.get("first_name") != null ) {
				firstname = oxcontact.get("first_name").toString();
			}
		}
		if ( oxcontact.contains("title") ) {
			if ( oxcontact.get("title") != null ) {
				salutation = oxcontact.get("title").toString();
			}
		}
		if ( oxcontact.contains("company") ) {
			if ( oxcontact.get("company") != null ) {
				company = oxcontact.get("company").toString();
			}
		}				
		if ( oxcontact.contains("department") ) {
			if ( oxcontact.get("department") != null ) {
				department = oxcontact.get("department").toString();
			}
		}
		if ( oxcontact.contains("position") ) {
			if ( oxcontact.get("position") != null ) {
				position = oxcontact.get("position").toString();
			}
		}		
		if ( oxcontact.contains("phone_business") ) {
			if ( oxcontact.get("phone_business") != null ) {
				phone = oxcontact.get("phone_business").toString();
			}
		}
		if ( oxcontact.contains("mobile1") ) {
			if ( oxcontact.get("mobile1") != null ) {
				mobile = oxcontact.get("mobile1").toString();
			}
		}
		if ( oxcontact.contains("fax_business") ) {
			if ( oxcontact.get("fax_business") != null ) {
				fax = oxcontact.get("fax_business").toString();
			}
		}
		if ( oxcontact.get("phone_home") != null ) {
			privatephone = oxcontact.get("phone_home").toString();
		}
		if ( oxcontact.get("fax_home") != null ) {
			privatefax = oxcontact.get("fax_home").toString();
		}
		if ( oxcontact.contains("street") ) {
			if ( oxcontact.get("street") != null) {
				street = oxcontact.get("street").toString();
			}
		}
		if ( oxcontact.contains("city") ) {
			if ( oxcontact.get("city") != null) {
				city = oxcontact.get("city").toString();
			}
		}
		if ( oxcontact.contains("state") ) { 
			if ( oxcontact.get("state") != null ) {
				state = oxcontact.get("state").toString();
			}
		}
		if ( oxcontact.contains("postal_code") ) {
			if ( oxcontact.get("postal_code") != null) {
				zipcode = oxcontact.get("postal_code").toString();
			}
		}
		if ( oxcontact.contains("country") ) {
			if ( oxcontact.get("country") != null ) {
				country = oxcontact.get("country").toString();
			}
		}
		if ( oxcontact.contains("url") ) {
			if (  oxcontact.get("url") != null ) {
				company_url = oxcontact.get("url").toString();
			}
		}
		if ( oxcontact.contains("birthday") ){
			if (  oxcontact.get("birthday") != null) {
				Date d = (Date)oxcontact.get("birthday");
				// Written as yyyy-MM-dd, e.g. 1970-01-31, the form getVCardValues reads.
				birthday = sdf_birthday.format(d);
			}
		}		
		if ( oxcontact.contains("email1") ) {
			if ( oxcontact.get("email1") != null) {
				email = oxcontact.get("email1").toString();
			}
		}
		if ( oxcontact.contains("note") ) {
			if ( oxcontact.get("note") != null ) {
				comment = oxcontact.get("note").toString();
			}
		}
		
		/* --------------------------------------------------
		 * construct the VCard from all not empty field info
		 * -------------------------------------------------- */
		
		// REV
		vcardelement = new VCardElement();
		vcardelement.addValue(lastmodified);
		vcard.addElement("REV",vcardelement);

		// N
		value = new StringBuffer().append(lastname).append(';').append(firstname).append(";;").append(salutation).append(';').toString();
		// With every part empty the value is exactly ";;;;" (last;first;;title;), so N is left
		// out. Unlike the other properties, N is added without checkEncoding and so never gets
		// CHARSET or QUOTED-PRINTABLE parameters.
		if (!value.equals(";;;;")) {
			vcardelement = new VCardElement();
			vcardelement.addValue(value.toString());
			vcard.addElement("N",vcardelement);
		}
		
		// FN
		value = new StringBuffer().append(firstname).append(' ').append(lastname).toString();
		// Trimmed so that a contact with neither name, which gives a single space here, produces
		// no FN.
		if (value.trim().length() > 0) {
			// s[0] is the property name with any parameters added, and s[1] is the value to store.
			s = checkEncoding("FN", value);
			vcardelement = new VCardElement();
			vcardelement.addValue(s[1].toString());
			vcard.addElement(s[0],vcardelement);
		}
		
		// ORG
		value = new StringBuffer().append(company).append(';').append(department).toString();
		// The value is company;department, so a lone ';' means both parts are empty.
		if (!value.equals(";")) {
			s = checkEncoding("ORG", value);
			vcardelement = new VCardElement();
			vcardelement.addValue(s[1].toString());
			vcard.addElement(s[0],vcardelement);
		}
		
		// TITLE
		if (position.length() > 0) {
			s = checkEncoding("TITLE", position);
			vcardelement = new VCardElement();
			vcardelement.addValue(s[1].toString());
			vcard.addElement(s[0],vcardelement);
		}
		
		// NOTE
		if (comment.length() > 0) {
			s = checkEncoding("NOTE", comment);
			vcardelement = new VCardElement();
			vcardelement.addValue(s[1].toString());
			vcard.addElement(s[0],vcardelement);
		}
		
		// TEL;WORK;VOICE
		if (phone.length() > 0) {
			s = checkEncoding("TEL;WORK;VOICE", phone);
			vcardelement = new VCardElement();
			vcardelement.addValue(s[1].toString());
			vcard.addElement(s[0],vcardelement);
		}
		
		// TEL;CELL;VOICE
		if (mobile.length() > 0) {
			s = checkEncoding("TEL;CELL;VOICE", mobile);
			vcardelement = new VCardElement();
			vcardelement.addValue(s[1].toString());
			vcard.addElement(s[0],vcardelement);
		}
		
		// TEL;WORK;FAX
		if (fax.length() > 0) {
			s = checkEncoding("TEL;WORK;FAX", fax);
			vcardelement = new VCardElement();
			vcardelement.addValue(s[1].toString());
			vcard.addElement(s[0],vcardelement);
		}
        
        // TEL;HOME;VOICE
        if (privatephone.length() > 0) {
            s = checkEncoding("TEL;HOME;VOICE", privatephone);
            vcardelement = new VCardElement();
            vcardelement.addValue(s[1].toString());
            vcard.addElement(s[0],vcardelement);
        }
        
        // TEL;HOME;FAX
        if (privatefax.length() > 0) {
            s = checkEncoding("TEL;HOME;FAX", privatefax);
            vcardelement = new VCardElement();
            vcardelement.addValue(s[1].toString());
            vcard.addElement(s[0],vcardelement);
        }
		
		// ADR;HOME
		//    ADR;HOME:;;<street>;<city>;<state>;<zipcode>;<country>
		value = new StringBuffer(";;").append(street).append(';').append(city).append(';').append(state).append(';').append(zipcode).append(';').append(country).toString();
		// Six semicolons mean street, city, state, postal code and country are all empty; the two
		// leading semicolons keep the PO box and extended address slots empty.
		if (!value.equals(";;;;;;")) {
			s = checkEncoding("ADR;HOME", value);
			vcardelement = new VCardElement();
			vcardelement.addValue(s[1].toString());
			vcard.addElement(s[0],vcardelement);
		}
			
		// URL
		if (company_url.length() > 0) {
			// Written as URL;WORK with the contact's url field.
			s = checkEncoding("URL;WORK", company_url);
			vcardelement = new VCardElement();
			vcardelement.addValue(s[1].toString());
			vcard.addElement(s[0],vcardelement);
		}
		
		// BDAY
		if (birthday.length() > 0) {
			s = checkEncoding("BDAY", birthday);
			vcardelement = new VCardElement();
			vcardelement.addValue(s[1].toString());
			vcard.addElement(s[0],vcardelement);
		}
	
		// EMAIL
		if (email.length() > 0) {
 			// Only email1 is exported; email2 and email3 are not written.
 			s = checkEncoding("EMAIL", email);
			vcardelement = new VCardElement();
			vcardelement.addValue(s[1].toString());
			vcard.addElement(s[0],vcardelement);
		}
		
		return vcard;
	}
	
	public String putObject2OXObject(DefaultTextObject object, OXCommon oxobject) throws Exception {
		// The casts throw ClassCastException for anything other than a VCard and an OXContact.
		return putVCard2OXObject((VCard)object, (OXContact)oxobject);
	}
	
	public String putVCard2OXObject(VCard vcard, OXContact oxobject) throws Exception {
		// Only the type VCARD is accepted; the contact is filled in place, and this method returns
		// null.
		String type = vcard.getType();
		
		if (type.equals("VCARD")) {
			getVCardValues(vcard, oxobject);
		} else {
			throw new Exception("unknown VCARD format");
		}
		return null;
	}
	
	private final void getVCardValues(VCard vcard, OXContact oxobject) throws Exception{
		VCardElement vcardelement = null;
		String name = null;
		String value = null;
		String param = null;
		String tmp = null;
		HashMap map = new HashMap();
		Date d = null;
		// Element i is read by index alongside names entry i, so the two lists are expected to be
		// in the same order.
		ArrayList names = vcard.getElementNames();
		// Counts EMAIL elements so that they fill email1, email2 and email3 in card order.
		int emailcounter = 0;
		
		for(int i=0;i<names.size();i++) {
			name = names.get(i).toString();
			vcardelement = vcard.getElement(i);
			value = vcardelement.getValue();
			
			if (name.equals("N")) {
				String lastname = null;
				String firstname = null;
				String second_name = null;
				String title = null;
				String suffix = null;
				// Fields are last;first;middle;prefix;suffix. With the value "Doe;John" the
				// tokenizer gives Doe and John, then null for the other three, so missing trailing
				// fields become null just as empty ones do.
				MyStringTokenizer myst = new MyStringTokenizer(value, ";"); 
				lastname = myst.nextToken();
				firstname = myst.nextToken();
				second_name = myst.nextToken();
				title = myst.nextToken();
				suffix = myst.nextToken();
				
				if (lastname != null) {
					if (lastname.length() == 0) lastname = null;
				}
				if (firstname != null) {
					if (firstname.length() == 0) firstname = null;
				}
				if (second_name != null) {
					if (second_name.length() == 0) second_name = null;
				}
				if (title != null) {
					if (title.length() == 0) title = null;
				}
				if (suffix != null) {
					if (suffix.length() == 0) suffix = null;
				}
			
				// Each of the five fields is set, with null for an empty or absent part.
				oxobject.setLastname(lastname);
				oxobject.setFirstname(firstname);
				oxobject.set("second_name", second_name);
				oxobject.set("title",title);
				oxobject.set("suffix", suffix);
				// Clearing name skips the generic set at the end of the loop; every dedicated
				// branch does this.
				name = null;			
			} else if (name.equals("ORG")) {
				String company = null;
				String department = null;
				MyStringTokenizer myst = new MyStringTokenizer(value, ";");
				company = myst.nextToken();
				department = myst.nextToken();
				if (company != null) if (company.length() == 0) company = null;
				if (department != null) if (department.length() == 0) department = null;
				oxobject.set("company", company);
				oxobject.set("department", department);
				name = null;
			} else if(name.equals("ADR")) {
				// Positions follow the ADR order: PO box, extended address, street, city, state,
				// postal code, country.
				String po_box=null, street2=null, street=null, city=null, state=null, zipcode=null, country=null;
				MyStringTokenizer myst = new MyStringTokenizer(value, ";");
				po_box=myst.nextToken(); // PO box
				street2=myst.nextToken(); // extended address
				street=myst.nextToken();
				city=myst.nextToken();
				state=myst.nextToken();
				zipcode=myst.nextToken();
				country=myst.nextToken();
				
				if ("".equals(po_box)) po_box=null;
				if ("".equals(street)) street=null;
				if ("".equals(street2)) street2=null;
				if ("".equals(city)) city=null;
				if ("".equals(state)) state=null;
				if ("".equals(zipcode)) zipcode=null;
				if ("".equals(country)) country=null;
				
				String parameters = vcardelement.getParameters();
				
				// Parameters are matched as substrings of the rendered ";KEY=VALUE" text, so WORK
				// wins when both WORK and HOME appear, and an address with neither is not stored.
				if (parameters.indexOf("WORK") != -1) { 
					// BUSINESS ADDRESS
					oxobject.set("business_street", street);
					oxobject.set("business_city", city);
					oxobject.set("business_postal_code", zipcode);
					oxobject.set("business_state", state);
					oxobject.set("business_country", country);
					
				} else if (parameters.indexOf("HOME") != -1) {
					// HOME ADDRESS
					oxobject.set("street", street);
					oxobject.set("city", city);
					oxobject.set("postal_code",zipcode);
					oxobject.set("state", state);
					oxobject.set("country", country);
				}
				name = null;
			} else if (name.equals("TEL")) {
				String parameters = vcardelement.getParameters();
				// An empty number is stored as null in whichever field is chosen.
				if (value.length() == 0) value = null;
				// Branch order sets the precedence: WORK, then HOME, then CELL, CAR, ISDN and
				// PAGER. A TEL element with none of these is dropped.
				if (parameters.indexOf("WORK") != -1) {
					// WORK
					if (parameters.indexOf("VOICE") != -1) {
						// VOICE
						if (oxobject.contains("phone_business")) {
							oxobject.put("phone_business2",value);
						} else {
							oxobject.put("phone_business",value);
						}
					} else if (parameters.indexOf("FAX") != -1) {
						// FAX
						oxobject.put("fax_business",value);
					} else {
						// A WORK number without VOICE or FAX replaces phone_business.
						oxobject.put("phone_business",value);
					}
				} else if (parameters.indexOf("HOME") != -1) {
					// HOME
					if (parameters.indexOf("FAX") != -1) {
						// FAX
						oxobject.put("fax_home", value);
					} else {
						// VOICE
						if (oxobject.contains("phone_home")) {
							oxobject.put("phone_home2",value);
						} else {
							oxobject.put("phone_home",value);
						}
					}
				} else if (parameters.indexOf("CELL") != -1) {
					//CELL MOBILE
					if (oxobject.contains("mobile1")) {
						oxobject.put("mobile2",value);
					} else {
						oxobject.put("mobile1", value);
					}
				} else if (parameters.indexOf("CAR") != -1) {
					oxobject.put("phone_car",value);
				} else if (parameters.indexOf("ISDN") != -1) {
					oxobject.put("isdn",value);
				} else if (parameters.indexOf("PAGER") != -1) {
					oxobject.put("pager", value);
				}
				name = null;
			} else if (name.equals("EMAIL")) {
				if (value.length() == 0) value = null;
				// Only the first three EMAIL elements are kept; the counter still rises for later
				// ones, which then match no branch.
				if (emailcounter == 0) {
					oxobject.put("email1", value);
				} else if (emailcounter == 1) {
					oxobject.put("email2", value);
				} else if (emailcounter == 2) {
					oxobject.put("email3", value);
				}
				emailcounter++;
				name = null;
			} else if (name.equals("BDAY")) {
				// Keeps only the yyyy-MM-dd part, so "1970-01-31T00:00:00Z" parses as 1970-01-31;
				// the basic form 19700131 is read too. An unparsable date leaves the birthday
				// unchanged.
				if (value.trim().length() > 10) {
					value = value.substring(0,10);
				}
				try {
					Date date = value.indexOf('-') == -1 ? sdf.parse(value) : sdf_birthday.parse(value);	
					oxobject.setBirthday(date);
				} catch (ParseException exc) {}
				name = null;
			} else {
				// Any other property is stored only when mapping names it (FN, URL, TITLE, NOTE);
				// the rest is ignored.
				if (mapping.containsKey(name)) {
					if (name != null) {
						name = mapping.get(name).toString();
					}
				} else {
					name = null;
				}
			}
			// Reached only for mapped names, because every dedicated branch cleared name; an empty
			// value is stored as null.
			if (name != null) {
				if (value.length() == 0) value = null;
				oxobject.set(name,value);
			}	
		}			
	}
	
	/**
	 * Returns {property name plus parameters, value}. QUOTED-PRINTABLE is appended when
	 * QuotedPrintable.encode changes the input. CHARSET=UTF-8 is appended when the UTF-8 bytes,
	 * one char per byte, give different text (non-ASCII text); the value then carries those
	 * bytes. On any exception, the name and value reached so far are returned.
	 */
	private final String[] checkEncoding(String name, String value) {
		boolean quoted = false; //quoted-printable encoded (=09= ...)
		String[] s = new String[2];
		String newvalue=null;
		try {
			newvalue = QuotedPrintable.encode(value);
			// The decision to mark QUOTED-PRINTABLE is made on the original text, before the UTF-8
			// step below.
			if (!newvalue.equals(value)) {
				quoted = true;
			}
			// the UTF-8 bytes, one char each, as QuotedPrintable.encode takes them
			newvalue = new String(value.getBytes("UTF-8"), "ISO-8859-1");
			// The two differ only for non-ASCII text: ASCII bytes map back to the same chars,
			// while each other char becomes two or more. For example, "Müller" (6 chars) becomes 7
			// chars and gets CHARSET=UTF-8.
			if (!newvalue.equals(value)) {
				name = new StringBuffer().append(name).append(";CHARSET=UTF-8").toString();
			}
			value = newvalue;
			if (quoted) {
				// An empty value gets neither the parameter nor the encoding.
				if (value.length() > 0) {
					// CHARSET is appended before QUOTED-PRINTABLE, giving for example
					// NOTE;CHARSET=UTF-8;QUOTED-PRINTABLE, and the encoding is applied to the byte
					// string rather than to the original text.
					name = new StringBuffer().append(name).append(";QUOTED-PRINTABLE").toString();
					newvalue = QuotedPrintable.encode(value);
					if (!newvalue.equals(value)) value = newvalue;
				}
			}	
		} catch(Exception exc) {
			System.out.println(new StringBuffer("ERROR: VCard2OXObject.checkCoding: ").append(exc).toString()); 
		}
		s[0]= name; s[1] = value;
		return s;
	}
	
	
	/**
	 * Splits on a one-character delimiter and, unlike java.util.StringTokenizer, returns the empty
	 * tokens between adjacent delimiters, then null once the text is used up. For "Doe;;;Dr;",
	 * nextToken gives Doe, "", "", Dr, "" and then null.
	 */
	private class MyStringTokenizer {
		/**
		 * Index where the next token starts; it moves one char past each delimiter found, so the
		 * delimiter is treated as a single character.
		 */
		int pos;
		String str;
		String delim;
		/**
		 * Cleared when the token that runs to the end of the text is returned.
		 */
		boolean hasMore;
		public int countTokens() {
			// Delimiter count plus one, so an empty string still counts as one token, matching the
			// single empty token nextToken returns for it.
			int counter =1;
			char[] chars = str.toCharArray();
			for (int i=0;i<chars.length;i++) {
				if (chars[i] == delim.charAt(0)) counter++;
			}
			return counter; 
		}
		public boolean hasMoreTokens() {
			return hasMore;
		}
		
		public String nextToken() {
			if (!hasMore) return null;
			int newpos = str.indexOf(delim, pos);
			if (newpos == -1) {
				newpos = str.length();
				hasMore = false;
			}
			String s = str.substring(pos, newpos);
			pos = newpos+1;

			return s;
		}
		private final void initialize() {
			pos = 0;
			str = null;
			// Space is the default delimiter for the one-argument constructor.
			delim = " ";
			hasMore = true;
		}
		public MyStringTokenizer(String str) {
			initialize();				
			this.str = str;
		}
		public MyStringTokenizer(String str, String delim) {
			initialize();
			this.str = str;
			this.delim = delim;
		}	
	}


	
	/**
	 * Tasks and appointments are not converted; both methods return null.
	 */
	public DefaultTextObject getObjectFromOXTask(OXTask task) throws Exception {
		return null;
	}
	
	public DefaultTextObject getObjectFromOXAppointment(OXAppointment appointment) throws Exception {
		return null;
	} 
	
	private final void initialize() {
		/* init formats */
		sdf_app = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
		sdf_vcal_without_gmt = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
		sdf = new SimpleDateFormat("yyyyMMdd");
		sdf_birthday = new SimpleDateFormat("yyyy-MM-dd"); 
		//2000-01-01T22:08:00Z,
		sdf_rev = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		gmt = TimeZone.getTimeZone("GMT");
		// Filled by the constructor after this method creates it.
		mapping = new HashMap();
	}

	
	
	public VCard2OXObject() {
		// initialize must run first, because it creates mapping and the formats used below.
		initialize();
		// FN, URL, TITLE and NOTE keep their value unchanged and are stored under these contact
		// field names.
		mapping.put("FN","displayname");
		mapping.put("URL","url");
		mapping.put("TITLE","position");
		mapping.put("NOTE","note");

		/* set timezone */
		sdf_app.setTimeZone(gmt);
		sdf_rev.setTimeZone(gmt);
	}
}
