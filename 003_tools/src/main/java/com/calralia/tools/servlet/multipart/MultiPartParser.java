/*
 * Parses a multipart/form-data body as a sequence of parts read straight from the input stream. A
 * constructor takes the boundary from the Content-Type value and wraps the input in a pushback
 * stream. hasMoreParts skips to the next boundary, first consuming any unread body of the last
 * file part, and checks that a part header follows. readNextPart reads the header lines and builds
 * a ParamPart or FilePart on the same stream. lastMethod records which of the two ran last, so
 * readNextPart can be looped alone or alternated with hasMoreParts.
 */
package com.calralia.tools.servlet.multipart;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

public class MultiPartParser {
    
    /**
     * Minimum window size, shared with BodyReader.
     */
    static final int buffer = 512; // mindestgroesse
    
    /**
     * Its pushback room of 2*buflen lets the boundary scan and the header check return bytes they
     * read ahead.
     */
    private PushbackInputStream pbis;
    /**
     * Holds the boundary with the leading "--" added by extractBoundary, so it matches delimiter
     * lines directly.
     */
    private String boundary;
    private int buflen; // buflen == max(blen,buffer)
    private int blen;
    /**
     * Either "hasMoreParts" or "readNextPart". readNextPart runs the boundary scan itself only
     * when it directly follows another readNextPart.
     */
    private String lastMethod;
    private String encoding;
    /**
     * The file part most recently returned. The next hasMoreParts reads whatever of its body the
     * caller left unread, so the boundary scan starts after it.
     */
    private FilePart lastFilePart;
    
    public String getBoundary(){
        return boundary;
    }
    
    public String getCharacterEncoding(){
        return encoding;
    }
    
    public boolean hasMoreParts() throws IOException{
        if(lastFilePart != null){
            BodyReader br = lastFilePart.getInputStream();
            if(br != null){ // wenn einmal Part-Daten gelesen wurden, dann so oder so lastFilePart auf null setzen
                byte[] b = new byte[buflen];
                int length = -1;
                // Reading to -1 consumes the rest of the file body, and the reader leaves the
                // boundary in the stream for the scan below.
                while((length = br.read(b)) != -1){
                    System.out.println("Hampel");
                }
            }
            lastFilePart = null;
        }
        boolean found = false;
        int zeichen = -1;
        // Reads byte by byte until the whole boundary has matched or input ends.
        while(!found && (zeichen = pbis.read()) != -1){
            char ceichen = (char)zeichen;
            if(boundary.charAt(0) == ceichen){
                StringBuffer sb = new StringBuffer();
                sb.append(ceichen);
                for(int j=1;j<blen;j++){
                    zeichen = pbis.read();
                    if(zeichen == -1){ // eof
                        sb.deleteCharAt(0);
                        pbis.unread(sb.toString().getBytes(encoding));
                        break;
                    } else{
                        ceichen = (char)zeichen;
                        sb.append(ceichen);
                        if(boundary.charAt(j) != sb.charAt(j)){
                            // On a mismatch every char after the first goes back into the stream,
                            // so scanning resumes one byte after this attempt began and a boundary
                            // overlapping a false start is still found. With ISO-8859-1 each char
                            // turns back into the byte it came from.
                            sb.deleteCharAt(0);
                            pbis.unread(sb.toString().getBytes(encoding));
                            break;
                        } else{
                            if(j==blen-1) found = true;
                        }
                    }
                } // end for
            } // end if
        } // end while
        // ueberprueft anfang des folgenden parts, ob content-disposition oder content-type angefuehrt
        // The end of the input, the closing "--" after the boundary (the rest of its line is read
        // with the CRLF), or a line that is no part header ends the parts.
        if(!found || readLine().startsWith("--")){
            found = false;
        } else{
            String line = readLine();
            // Only these two header names may open a part, compared case-insensitively; any other
            // line ends the parts.
            if(!(line.toLowerCase().startsWith("content-disposition:") || line.toLowerCase().startsWith("content-type:"))){
                found = false;
            } else{
                // The header goes back with its CRLF, so readNextPart reads it again as the first
                // header line.
                pbis.unread(new StringBuffer().append(line).append("\r\n").toString().getBytes(encoding));
            }
        }
        
        lastMethod = "hasMoreParts";
        return found;
    }
    
    
    public  Part readNextPart() throws IOException{
        // Two readNextPart calls in a row need a boundary scan between them, so hasMoreParts runs
        // here. After a hasMoreParts call the stream already stands at the headers.
        if(lastMethod.equals("readNextPart") && !hasMoreParts()){
            return null;
        } else{
            Part retpart = null;
            Vector headers = new Vector();
            String line = readLine();
            // An empty first line means no headers; null is returned and lastMethod stays
            // unchanged.
            if(line.length() == 0){
                return null;
            } else{
                headers.addElement(line);
                // readLine never returns null and yields "" at end of input, so the loop stops at
                // the blank line after the headers or at end of input.
                while((line = readLine()) != null && line.length() > 0){
                    headers.addElement(line);
                }
            }
            
            String name = null, filename = null, origname = null;
            // Used when the part has no Content-Type header.
            String contentType = "text/plain";
            String headerline = null, type = null;
            String[] dispInfo = null;
            
            for(Enumeration e=headers.elements();e.hasMoreElements();){
                headerline = (String)e.nextElement();
                if(headerline.toLowerCase().startsWith("content-disposition:")){
                    dispInfo = extractDispositionInfo(headerline);
                    name = dispInfo[1];
                    filename = dispInfo[2];
                    origname = dispInfo[3];
                } else if(headerline.toLowerCase().startsWith("content-type:")){
                    type = extractContentType(headerline);
                    if(type != null) contentType = type;
                } else{
                    // Every header line must be one of the two kinds, otherwise the whole parse
                    // fails.
                    throw new IOException(new StringBuffer("Unknown header line: ").append(headerline).toString());
                }
            }
            
            // A disposition without filename gives a parameter part; any filename, even empty,
            // marks a file upload.
            if(filename == null){ // plain form parameter
                retpart = new ParamPart(name,pbis,boundary);
            } else{ // file upload
                if(filename.equals("")) filename = null;
                // Remembered so the next hasMoreParts can skip the rest of this body.
                lastFilePart = new FilePart(name,pbis,boundary,contentType,filename,origname,encoding);
                retpart = lastFilePart;
            }
            
            lastMethod = "readNextPart";
            return retpart;
        }
    }
    
    public void cleanup() throws IOException{
        pbis.close();
    }
    
    private final String extractBoundary(String line){
        // The last "boundary=" is used, and 9 is its length. Example: boundary="xyz" keeps what
        // lies between the first and last quote and returns "--xyz".
        int index = line.lastIndexOf("boundary=");
        if(index == -1) return null;
        String boundary = line.substring(index + 9);
        if(boundary.charAt(0) == '"') {
            index = boundary.lastIndexOf('"');
            boundary = boundary.substring(1, index);
        }
        boundary = new StringBuffer("--").append(boundary).toString();
        return boundary;
    }
    
    /**
     * Extracts and returns the content disposition, form-field name, filename and original filename
     * from a line. Throws an IOException if the line is not a valid content-disposition line.
     * The header is matched case insensitively.
     */
    private final String [] extractDispositionInfo(String line) throws IOException{
        String [] retval = new String[4];
        String origline = line;
        line = origline.toLowerCase();
        // Exactly one space must follow the colon, since 21 is the length of "content-disposition:
        // ".
        int start = line.indexOf("content-disposition: ");
        int end = line.indexOf(";");
        if (start != -1 && end != -1){
            String disposition = line.substring(start + 21, end);
            // The comparison runs on the lowercased line, so "Form-Data" is accepted too.
            if (!disposition.equals("form-data")){
                throw new IOException(new StringBuffer("Invalid content disposition: ").append(disposition).toString());
            }
            // Offsets come from the lowercased copy but values are cut from origline, so name and
            // filename keep their case. 6 and 10 are the lengths of name=" and filename=".
            start = line.indexOf("name=\"", end);
            end = line.indexOf("\"", start + 7);
            if (start != -1 && end != -1){
                String name = origline.substring(start + 6, end);
                String filename = null, origname = null;
                start = line.indexOf("filename=\"", end+2); // The quote concludes the name
                end = line.indexOf("\"", start + 10);
                if (start != -1 && end != -1){
                    filename = origline.substring(start + 10, end);
                    origname = filename;
                    
                    // The filename may contain a full path. Cut to just the filename.
                    int slash = Math.max(filename.lastIndexOf('/'), filename.lastIndexOf('\\'));
                    // Example: filename="C:\docs\a.txt" yields filename "a.txt" while origname
                    // keeps the full path.
                    if (slash > -1){
                        filename = filename.substring(slash + 1);
                    }
                } // The filename can have an empty value
                // Slot 0 holds the lowercased disposition and slot 1 the field name. Slot 2 holds
                // the file name without path, or null when absent, and slot 3 the name as sent.
                retval[0] = disposition;
                retval[1] = name;
                retval[2] = filename;
                retval[3] = origname;
            } else{
                throw new IOException(new StringBuffer("Content disposition corrupt: ").append(origline).toString());
            }
        } else{
            throw new IOException(new StringBuffer("Content disposition corrupt: ").append(origline).toString());
        }
        return retval;
    }
    private final  String extractContentType(String line) throws IOException{
        String contentType = null;
        String origline = line;
        line = origline.toLowerCase();
        if (line.startsWith("content-type")){
            // Everything after the first space is kept in lower case, parameters included.
            // "Content-Type: Text/HTML; charset=UTF-8" gives "text/html; charset=utf-8".
            int start = line.indexOf(" ");
            if (start != -1){
                contentType = line.substring(start + 1);
            } else{
                throw new IOException(new StringBuffer("Content type corrupt: ").append(origline).toString());
            }
        } else if(line.length() != 0){
            throw new IOException(new StringBuffer("Malformed line after disposition: ").append(origline).toString());
        }
        return contentType;
    }
    
    private final String readLine() throws IOException{
        StringBuffer retsb = new StringBuffer();
        boolean found = false;
        int zeichen = -1;
        // Each byte becomes one char by a plain cast, which matches ISO-8859-1 decoding.
        while(!found && (zeichen = pbis.read()) != -1){
            char ceichen = (char)zeichen;
            if('\n' == ceichen){
                found = true;
            } else{
                retsb.append(ceichen);
            }
        }
        if(retsb.length() > 0 && retsb.charAt(retsb.length()-1) == '\r') // removes trailing \r
            retsb.setLength(retsb.length()-1);
        // At end of input the chars read so far are returned, possibly "", never null.
        return retsb.toString();
    }
    
    /**
     * Decodes one byte value 0 to 255 with the given charset; if the charset is unsupported the
     * plain cast is returned.
     */
    static char convertByteToChar(int zeichen,String encoding){
        char retval = (char)zeichen;
        try{
            // Values above 127 move to the signed byte range; 200 becomes -56, the same bit
            // pattern.
            if(zeichen > 127) zeichen -= 256;
            byte [] b = new byte[1];
            b[0] = (byte)zeichen;
            retval = new String(b,encoding).charAt(0);
        } catch(UnsupportedEncodingException uee){
            System.out.println(new StringBuffer("Encoding ").append(encoding).append(" not supported.").toString());
        }
        return retval;
    }
    
    private final void initFields() {
        // No other line assigns encoding, so every getBytes(encoding) here uses ISO-8859-1 and
        // turns each char cast from a byte back into that byte.
        encoding = "ISO-8859-1";
    }
    
    /**
     * Constructs a MultiPartParser to handle the input from the given
     * request.
     * @throws IOException if the multipart/form-data is not well
     *         formed
     */
    public MultiPartParser(HttpServletRequest req) throws IOException{
        this(req, req.getCharacterEncoding());
    }
    
    /**
     * This constructor can be used to reparse the input (inputstream)
     * if your application server does not have an internal multipart
     * /form-data parser. You have to pass the Content-Type header
     * field.
     *
     *
     * @throws IOException if the multipart/form-data is not well
     *         formed
     */
    public MultiPartParser(InputStream in, String contype) throws IOException{
        super();
        initFields();
        String type = contype;
        // Only the prefix is checked, case-insensitively, so parameters may follow it.
        if (type == null || !type.toLowerCase().startsWith("multipart/form-data")){
            throw new IOException("Posted content type isn't multipart/form-data.");
        } else{
            this.boundary = extractBoundary(type);
            if(this.boundary == null){
                throw new IOException("Boundary was not specified.");
            }
            blen = boundary.length();
            // buflen is 512 unless the boundary plus CRLF would not fit, in which case it is the
            // boundary length; a 40-char boundary gives 512.
            if(blen+2 > buffer) { // 2 fuer new line
                buflen = blen;
            } else {
                buflen = buffer;
            }
            pbis = new PushbackInputStream(in,2*buflen);
            // Starting as if readNextPart had just run makes the first readNextPart scan to the
            // first boundary.
            lastMethod = "readNextPart";
        }
    }
    /**
     * see constructor MultiPartParser
     */
    public MultiPartParser(HttpServletRequest req, String encoding) throws IOException{
        super();
        initFields();
        String type = null;
        String type1 = req.getHeader("Content-Type");
        String type2 = req.getContentType();
        if(type1 == null && type2 != null){
            type = type2;
        } else if(type2 == null && type1 != null){
            type = type1;
        } else if(type1 != null && type2 != null){
            // When both sources give a value, the longer string is used.
            type = (type1.length() > type2.length() ? type1 : type2);
        }
        if (type == null || !type.toLowerCase().startsWith("multipart/form-data")){
            throw new IOException("Posted content type isn't multipart/form-data.");
        } else{
            this.boundary = extractBoundary(type);
            if(boundary == null || boundary.length() == 0){
                throw new IOException("Boundary was not specified.");
            }
            blen = boundary.length();
            if(blen+2 > buffer) { // 2 fuer new line
                buflen = blen;
            } else {
                buflen = buffer;
            }
            // Pushback room of twice buflen bounds how many read-ahead bytes can be returned at
            // once.
            pbis = new PushbackInputStream(req.getInputStream(),2*buflen);
            lastMethod = "readNextPart";
        }
    }
}
