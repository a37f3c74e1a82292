/*
 * Turns a vCard file into a list of maps, one per BEGIN:VCARD to END:VCARD block. getVCARD
 * collects each block's lines, joining folded lines, and hands the text to getValues. getValues
 * splits that text into properties and maps vCard fields onto flat keys such as lastname, phone or
 * privatestreet. Work address parts, the company and the URL go into a nested map stored under
 * "ADR", and other values sit at the top level. The two date formats are created once in the
 * constructor and reused for every BDAY value.
 */
package com.calralia.tools.webdav;

import com.calralia.tools.encoding.QuotedPrintable;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.StringTokenizer;

public class VCardImport {

    /**
     * Tried first for BDAY values shaped like 19800102.
     */
    SimpleDateFormat sdf_outlook;
    /**
     * Tried second for BDAY values shaped like 1980-01-02; a successful parse here replaces the
     * first result.
     */
    SimpleDateFormat sdf_rfc;

    /**
     * Reads with the platform default charset. On any error it logs the exception and returns the
     * cards completed so far, which may be an empty list.
     */
    public ArrayList getVCARD(final File file ) {

        String line = "";
        StringBuffer sb = new StringBuffer();

        ArrayList al = new ArrayList();

        FileInputStream fis = null;
        BufferedReader br = null;

        HashMap h = null;
        HashMap addr = null;

        boolean read = false;

        try{

            fis = new FileInputStream(file);
            br = new BufferedReader(new InputStreamReader(fis));

            while ((line = br.readLine()) != null) {

                // The BEGIN line is blanked, so only an empty line enters the buffer, and the
                // tokenizer in getValues later drops it.
                if(line.indexOf("BEGIN:VCARD")!=-1){
                    read = true;
                    line = "";
                }
                // read is cleared before the append step below, so the END line itself never
                // reaches the buffer; the buffer is then reset for the next card.
                if(line.indexOf("END:VCARD")!=-1){
                    read = false;

                    h = new HashMap();
                    h = getValues(sb.toString());

                    if( h.containsKey("ADR")){
                        if(( (HashMap)h.get("ADR")).containsKey("company")){
                        }
                    }
                    if(h.containsKey("clientid")){
                    }

                    al.add(h);

                    sb = new StringBuffer();

                }

                if ( read ) {
                    // folded line: drop the previous newline and join
                    if(line.startsWith(" ")){
                        // Removing the last buffered character (the previous line's newline) and
                        // trimming the leading space turns "NOTE:ab" followed by " cd" into
                        // "NOTE:abcd"; trim also removes trailing spaces of the continuation.
                        sb.delete((sb.toString().length()-1),sb.toString().length());
                        line = line.trim();
                    }
                    sb.append(line+'\n');
                }
            }
            return al;
        }catch(Exception exc){
            log("Error while getVCARD --> "+exc);
            exc.printStackTrace();
        }finally{
            try{ if(fis != null) fis.close(); }catch(Exception exc){ }
        }
        return al;
    }

    /**
     * Works line by line. Each property line is split at its first colon into key and value, and
     * parameters after a semicolon in the key set the type, charset and quoted-printable flags.
     * Keys not handled below, such as FN or VERSION, are stored unchanged with their value.
     */
    public HashMap getValues(final String vcard){

        String line = null;

        String key = null;
        String value = null;
        String s = null;
        String type = "work";
        String lastkey ="";
        int pos = 0;
        int counter = 0;
        int startpos = 0;
        int spos = 0;
        int counterbreak = 0;

        Date date = null;

        HashMap h = new HashMap();
        HashMap addr = new HashMap();
        StringTokenizer tokens = new StringTokenizer(vcard,"\n");
        StringTokenizer lineTokens = null;

        String encoding = null;
        boolean quoted = false;

        while (tokens.hasMoreTokens()){
            line = tokens.nextToken();

            // A line that still starts with a space is appended, without that space, to the value
            // stored most recently; if nothing has been stored yet, the line is dropped.
            if(line.startsWith(" ")){
                if(lastkey.length()!=0){
                    h.put(lastkey, h.get(lastkey).toString() + line.substring(1,line.length()) );
                }
            }else{
                // Type, charset and encoding apply per property, so they are reset on every new
                // line, with "work" as the default when no parameter matches.
                type = "work";
                encoding = null;
                quoted = false;

                pos = line.indexOf(":");
                // Lines without a colon, or starting with one, are skipped.
                if((pos>0)){
                    key = line.substring(0,pos);
                    if(key.indexOf(";")!=-1){
                        // HOME is checked first and can be overridden: TEL;HOME;CELL yields cell,
                        // TEL;WORK;FAX yields fax, TEL;HOME;FAX yields homefax, and a bare TEL;FAX
                        // stays work.
                        if(key.indexOf("HOME")!=-1){
                            type = "home";
                        }
                        if(key.indexOf("CELL")!=-1){
                            type = "cell";
                        } else if( key.indexOf("WORK")!=-1 && key.indexOf("FAX")!=-1){
                            type = "fax";
                        } else if( key.indexOf("HOME")!=-1 && key.indexOf("FAX")!=-1){
                            type = "homefax";
                        }
                        if(key.indexOf("CHARSET=UTF-8")!=-1){
                            encoding = "UTF-8";
                        }
                        if(key.indexOf("QUOTED-PRINTABLE")!=-1){
                            quoted = true;
                        }

                        key = key.substring(0,key.indexOf(";"));
                    }
                    value = line.substring(pos+1,line.length());

                    // If decoding fails, the raw value is kept.
                    if( quoted ){
                        try{
                            value = QuotedPrintable.decode(value);
                        }catch(Exception exc){

                        }
                    }

                    if ( encoding != null ) {
                        try{
                        // The value's bytes (one char each when decoded from quoted-printable,
                        // else in the charset the file was read with) are reread as UTF-8; on
                        // failure the value is unchanged.
                        value = new String(quoted ? value.getBytes("ISO-8859-1") : value.getBytes(), encoding);
                        }catch(UnsupportedEncodingException ueexc){

                        }
                    }

                    // The split cursors below are shared by the N, ORG and ADR loops, so they are
                    // reset for each property.
                    counter = 0;
                    spos = 0;
                    startpos = 0;
                    counterbreak = 0;

                    // Splits at semicolons into at most five pieces: N:Doe;John;Dr.;Mr. sets
                    // lastname Doe, firstname John, title Dr. and salutation Mr. Blank pieces are
                    // skipped, and key is cleared afterwards so the raw N value is not stored.
                    if(key.equals("N")){
                        do{
                            counter++;
                            spos = value.indexOf(";",startpos);

                            if( spos == -1){
                                s = value.substring(startpos,value.length());
                                startpos = -1;
                            }else{
                                s = value.substring(startpos,spos);
                                startpos = spos+1;
                            }

                            if( (s.trim().length()) > 0 ){
                                if(counter == 1){
                                    h.put("lastname",s);
                                }else if(counter == 2){
                                    h.put("firstname",s);
                                }else if(counter == 3){
                                    h.put("title",s);
                                }else if(counter == 4){
                                    h.put("salutation",s);
                                }
                            }
                            counterbreak++;
                        }while(startpos != -1 && counterbreak < 5);
                        key = null;
                    }else if( key.equals("ORG")){
                        // Takes at most three pieces: the first becomes company in the address map
                        // and the second becomes department. key is not cleared here, so the whole
                        // ORG value is also stored under ORG.
                        do{
                            counter++;
                            spos = value.indexOf(";",startpos);

                            if( spos == -1){
                                s = value.substring(startpos,value.length());
                                startpos = -1;
                            }else{
                                s = value.substring(startpos,spos);
                                startpos = spos+1;
                            }

                            if( (s.trim().length()) > 0 ){
                                if(counter == 1){
                                    addr.put("company",s);
                                }else if(counter == 2){
                                    h.put("department",s);
                                }
                            }
                            counterbreak++;
                        }while(startpos != -1 && counterbreak < 3);
                    }else if( key.equals("BDAY")){
                        // The date is stored as a string of milliseconds since the epoch, in the
                        // default time zone; if neither format parses, the property is dropped.
                        key = "birthday";
                        Date d = null;
                        try{
                            d = sdf_outlook.parse(value);
                        }catch(ParseException pexc){

                        }

                        try{
                            d = sdf_rfc.parse(value);
                        }catch(ParseException pexc){

                        }

                        if(d != null){
                            value = d.getTime()+"";
                        }else{
                            key = null;
                        }
                    }else if( key.equals("TEL")){


                        // Every type maps to a key, so each TEL line is stored; a second line of
                        // the same type replaces the first, as with any repeated key.
                        if(type.equals("work")){
                            key = "phone";
                        }else if(type.equals("home")){
                            key = "privatephone";
                        }else if(type.equals("cell")){
                            key = "mobile";
                        }else if(type.equals("fax")){
                            key = "fax";
                        }else if(type.equals("homefax")){
                            key = "privatefax";
                        }

                    }else if( key.equals("URL")){
                        // The URL goes only into the address map, not to the top level.
                        addr.put("url",value);
                        key = null;
                    }else if( key.equals("NOTE")){
                        key = "comment";
                    }else if( key.equals("EMAIL")){
                        key = "email";
                    }else if( key.equals("TITLE")){
                        key = "position";
                    }else if( key.equals("ADR")){
                        // Pieces three to seven map to street, city, state, zipcode and country.
                        // For example, ADR;WORK:;;Main St 1;Springfield;;12345;USA fills the
                        // address map with street, city, zipcode and country and skips the empty
                        // state. Home parts go to the top level with a private prefix, and other
                        // types are ignored.
                        do{

                            counter++;
                            spos = value.indexOf(";",startpos);

                            if( spos == -1){
                                s = value.substring(startpos,value.length());
                                startpos = -1;
                            }else{
                                s = value.substring(startpos,spos);
                                startpos = spos+1;
                            }

                            if( (s.trim().length()) > 0 ){
                                if(counter == 3){
                                    if(type.equals("work")){
                                        key = "street";
                                        addr.put(key,s);
                                    }else if(type.equals("home")){
                                        key = "privatestreet";
                                        h.put(key,s);
                                    }
                                }else if(counter == 4){
                                    if(type.equals("work")){
                                        key = "city";
                                        addr.put(key,s);
                                    }else if(type.equals("home")){
                                        key = "privatecity";
                                        h.put(key,s);
                                    }
                                }else if(counter == 6){
                                    if(type.equals("work")){
                                        key = "zipcode";
                                        addr.put(key,s);
                                    }else if(type.equals("home")){
                                        key = "privatezipcode";
                                        h.put(key,s);
                                    }
                                }else if(counter == 5){
                                    if(type.equals("work")){
                                        key = "state";
                                        addr.put(key,s);
                                    }else if(type.equals("home")){
                                        key = "privatestate";
                                        h.put(key,s);
                                    }
                                }else if(counter == 7){
                                    if(type.equals("work")){
                                        key = "country";
                                        addr.put(key,s);
                                    }else if(type.equals("home")){
                                        key = "privatecountry";
                                        h.put(key,s);
                                    }
                                }
                            }
                            counterbreak++;
                        }while( startpos != -1 && counterbreak<8 );
                        // Cleared so the raw ADR value is not stored.
                        key = null;
                    }

                    // Only stored properties update lastkey, so a continuation line after N, URL
                    // or ADR extends the value stored before them.
                    if(key!=null){
                        h.put(key,value);
                        lastkey = key;
                    }
                }
            }
        }
        // Added last, so the nested map replaces any top-level value under ADR, and it is present
        // even when empty.
        h.put("ADR",addr);
        return h;
    }

    public void log(final String message) {
        System.out.println(message);
    }

    /**
     * Called from the constructor so every instance has both BDAY formats ready.
     */
    private final void initFields(){
        this.sdf_outlook = new SimpleDateFormat("yyyyMMdd");
        sdf_rfc = new SimpleDateFormat("yyyy-MM-dd");
    }

    public VCardImport(){
        super();
        initFields();
    }
}
