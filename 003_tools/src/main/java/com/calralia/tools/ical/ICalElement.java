package com.calralia.tools.ical;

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

/**
 * @title ICalElement
 * @description ICalElement Container Class
 */
public class ICalElement {
	
	/**
	 * Parts of one property value, split at ';' by the parser; getValue joins them again with ';'.
	 */
	ArrayList values;
	HashMap parameters;
	StringBuffer sb;	

	/**
	 * setValue
	 * @param String value
	 * @return void
	 */
    public void setValue (String value) {
    	// Drops all earlier parts, so afterwards the element holds exactly this one value.
    	values.clear();
        values.add(value);
    }
    
    
   	/**
   	 * setValues
   	 * @param ArrayList values
   	 * @return void
   	 */
    public void setValues (ArrayList values) {
    	// Keeps the caller's list itself, so later addValue and removeValue calls change that
    	// list.
    	this.values = values;
    }


    /**
     * addValue 
     * @param String value
     * @return void
     */
    public void addValue (String value) {
        values.add(value);
    }
    
    
    /**
     * removeValue
     * @param int pos
     * @return void
     */
    public void removeValue (int pos) {
    	values.remove(pos);
    }

    
    /**
     * remove Value
     * @param String attr
     * @return void
     */
    public void removeValue (String attr) {
    	values.remove(values.indexOf(attr));
    }
    
    
	/**
	 * getValue with ENCODING and CHARSET Support
	 * @return String
	 */
    public String getValue () {
    	// Parts [a, b] are joined to "a;b" before the ENCODING and CHARSET parameters are applied.
    	sb.setLength(0);
    	for (int a = 0; a < values.size(); a++) {
            if (a == 0)
            	sb.append(values.get(a).toString());
            else
            	sb.append(new StringBuffer(";").append(values.get(a).toString()).toString());
          	
        }
    	
    	return decodeValue(getParameter("ENCODING"), getParameter("CHARSET"), sb.toString());
    }


    /**
     * getValues()
     * @return ArrayList
     */
    public ArrayList getValues () {
        return values;
    }

    
    /**
     * setParameter
     * @param String key
     * @param String value
     * @return void
     */
    public void setParameter(String key, String value) {
    	// Clears every existing parameter first, so only this key remains; addParameter keeps the
    	// others.
    	parameters.clear();
    	parameters.put (key, value);
    }
    
    
    /**
     * addParameter
     * @param String key
     * @param String value
     * @return void
     */
    public void addParameter(String key, String value) {
        parameters.put (key, value);
    }
    

    /**
     * getParameter
     * @param String key
     * @return String
     */
    public String getParameter (String key) {
    	if (parameters.containsKey(key))
    		return parameters.get(key).toString();
    	return null;
    }
    
    
    /**
     * getParameters as String
     * @return String
     */
    public String getParameters () {
    	// Each parameter gets a leading ';', and an empty value is written as the bare name:
    	// {TYPE=WORK, PREF=""} gives ";TYPE=WORK;PREF" or the reverse, since HashMap order is
    	// unspecified.
    	sb.setLength(0);
    	
    	Iterator it = parameters.keySet().iterator();
    	String key = null;
    	String value = null;
    	
    	while (it.hasNext()) {
    		key = it.next().toString();
    		value = parameters.get(key).toString();
    		if (value.length() == 0)
    			sb.append(new StringBuffer(";").append(key).toString());
    		else
    			sb.append(new StringBuffer(";").append(key).append('=').append(value).toString());
    	}
    	return sb.toString();
    }

    
    /**
     * removeParameter
     * @param String key
     * @return void
     */
    public void removeParameter(String key) {
    	if (parameters.containsKey(key))
    	parameters.remove(key);
    }

    
    /**
     * Decodes the value with the given transfer encoding and converts the
     * bytes with the given charset (UTF-8 if none is given); text without
     * transfer encoding, or whose transfer encoding is unknown, is taken as it is
     * @return String
     */
    private final String decodeValue(String encoding, String charset, String value) {
    	byte[] decoded = null;
    	try {
			if (encoding != null) {
				// Transfer-encoded text such as base64 or quoted-printable is plain ASCII;
				// MimeUtility.decode picks the decoder from the encoding name.
				ByteArrayInputStream bais = new ByteArrayInputStream(value.getBytes("US-ASCII"));
				InputStream in = MimeUtility.decode(bais, encoding);
				int size = 512;
				byte[] buff = new byte[size];
				ByteArrayOutputStream baos = new ByteArrayOutputStream(size);
				int k;
				while ((k = in.read(buff)) != -1)
					baos.write(buff, 0, k);
				baos.close();
				decoded = baos.toByteArray();
			} else
				decoded = value.getBytes(charset != null ? charset : "UTF-8");
		} catch (UnsupportedEncodingException  e) {
			e.printStackTrace();
		} catch (MessagingException  e) {
			e.printStackTrace();
		} catch (IOException  e) {
			e.printStackTrace();
		}
		if (decoded == null)
			return value;
		String retval = null;
		try {
			// CHARSET parameter when present, otherwise UTF-8.
			if (charset != null)
				retval = new String(decoded, charset);
			else
				retval = new String(decoded, "UTF-8");
		} catch (UnsupportedEncodingException  e) {
			e.printStackTrace();
		}
		return retval;
    }
    
    private final void init () {
        values = new ArrayList();
        parameters = new HashMap();
        sb = new StringBuffer();
    }

    
    /**
     * Constructor
     * @return void
     */
    public ICalElement () {
        init();
    }

    
}
