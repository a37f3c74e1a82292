package com.calralia.tools.servlet.multipart;

import java.io.IOException;
import java.io.PushbackInputStream;

/**
 * Shame on sun, best available solution might be to use a char-stream in an 8-bit encoding,
 * do only boundary recognision and translation of the *real payload*
 * Simple Implementation to store Values from parameter, independend
 * from the socket or the underlying programm.
 *
 */
public class ParamPart extends Part {

    /** The value as a string.
    */
    private String value;

    /** Return the scalar value as byte[], very simmple but crude.
     *
     * @return the value as byte[]
     */
    public byte[] getValueAsByteArray() {
        // The constructor stores each byte as a char in 0 to 255, so ISO-8859-1 turns every char
        // back into the byte it came from.
        return value.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1); // one char per byte read
    }

    /** retrun the value as a String.
     *
     * @return the value
     */
    public String getValue() {
        return new String(value);
    }

	public boolean isParam() {
        return true;
    }

	/** Create a BodyPart with a name, reading its value up to the boundary.
     * @param name Name of this BodyPart
     * @param pbis PushbackInputStream to withdraw data to the acceptor
     * @param boundary part boundary (from the header)
     * @exception IOException
     */
    ParamPart(String name, PushbackInputStream pbis, String boundary) throws IOException {
        super(name);
		int blen=boundary.length();

		StringBuffer retsb=new StringBuffer();

		boolean found=false;
		int zeichen=-1;

		// Each byte becomes one char. Bytes that belong together in a multibyte encoding are
		// stored as separate chars.
		while(!found && (zeichen=pbis.read())!=-1) {
			if(boundary.charAt(0)==((char)zeichen)) {
				// Match die Boundary an die aktuelle Stelle
				StringBuffer sb=new StringBuffer();
				sb.append((char)zeichen);
				for(int j=1; j<blen; j++) {
					zeichen=pbis.read();
					if(zeichen==-1) {
						retsb.append(sb.charAt(0));
						sb.deleteCharAt(0);
						// End of stream inside a partial match: the first char counts as value
						// data and the rest goes back to be read again.
						pbis.unread(sb.toString().getBytes("ISO-8859-1"));
						break;
					}
					sb.append((char)zeichen);
					if(boundary.charAt(j)!=sb.charAt(j)) {
						retsb.append(sb.charAt(0));
						sb.deleteCharAt(0);
						// On a mismatch only the first char is kept. The rest is pushed back,
						// because a boundary may start inside it. Example: boundary "--ab", input
						// "--a-": keep "-", reread "-a-".
						pbis.unread(sb.toString().getBytes("ISO-8859-1"));
						break;
					}
					// hui, wir haben ihn?
					if(j==blen-1) {
						// The whole boundary goes back onto the stream for whoever reads the next
						// part. The pushback buffer must hold at least the boundary length.
						pbis.unread(sb.toString().getBytes("ISO-8859-1"));
						found=true;
						break;
					}
				}
			}else{
				retsb.append((char)zeichen);
			}
		}
		// Math.max stops a value shorter than two chars from giving a negative length.
		retsb.setLength(Math.max(0, retsb.length()-2));
		// WARNING! SOMEBODY SHOULD FIND OUT, IF THESE TWO CHARS ARE REALLY THE LINECHANG!
		value=retsb.toString();
   	}
    
}
