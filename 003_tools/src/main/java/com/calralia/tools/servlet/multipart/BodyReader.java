/*
 * Reads one MIME part body from a shared pushback stream and stops at the boundary string, leaving
 * the boundary and what follows in the stream. It keeps a window buf1 of twice buflen bytes. read
 * hands out the window's leading bytes, shifts the rest left, refills the tail and searches for
 * the boundary. Once the boundary is seen, the bytes from it onward are pushed back and found and
 * bufnotempty are set. Later reads then drain only the bytes still before the boundary and return
 * -1 after that.
 */
package com.calralia.tools.servlet.multipart;

import java.io.IOException;
import java.io.PushbackInputStream;

/**
 * BodyReader. Describes a class that reads the content of a MIME part. Only for 'simple' content types. Recursive MIME types won't work.
 */

public class BodyReader {
	
	private String boundary;
	private int blen;
	private int buflen; // buflen == max(blen,buffer)
	private byte[] boun;
	
	private PushbackInputStream mime; // wird von Part uebergeben, Part verwaltet den InputStream
	
	private byte[] buf1;
	private int buffer;
	
	private boolean found; // ist true, wenn end boundary gefunden wurde
	private boolean bufnotempty; // ist true, wenn im Puffer potenzielle Daten stehen
	
	
	/**
	 * Fills buf1 until it is full or input ends. A boundary inside it is pushed back from its
	 * first byte. A short read with no boundary is pushed back whole and raises an error.
	 */
	void fillbuffer() throws IOException{ // best case
		int length = -1;
		int start = 0;
		do{
			length = mime.read(buf1,start,buf1.length-start);
			if(length > 0){
				start += length;
			}
		} while(start != buf1.length && length != -1);
		int where = indexOf(buf1,0,start,boun);
		if(where != -1){
			mime.unread(buf1,where,start-where);
			found = true;
			bufnotempty = true;
		} else{
			if(start != buf1.length){
				mime.unread(buf1,0,start);
				found = true;
				throw new IOException("Unexpected end of input. Boundary missing.");
			}
		}
	}
	
	public int read(byte[] b) throws IOException{
		int retint = -1;
		if(found && !bufnotempty){
			retint = -1;
		} else if(found && bufnotempty){
			// Example: with the boundary at index 100 and a 64-byte b, this call returns 64 and
			// shifts buf1 left. The next call returns 36 and clears bufnotempty, and the one after
			// returns -1.
			int where = indexOf(buf1,0,buf1.length,boun);
			if(where == 0){
				retint = -1;
			} else if(where > 0){
				System.arraycopy(buf1,0,b,0,Math.min(where,b.length));
				if(where > b.length){
					System.arraycopy(buf1,b.length,buf1,0,buf1.length-b.length);
				} else{
					bufnotempty = false;
				}
				retint = Math.min(where,b.length);
			} else{
				throw new IOException("Can't find boundary any more. Something strange must have been occured.");
			}
		} else if(!found){ // general case
			int pos = 0;
			int rest = b.length;
			retint = 0;
			while(rest > 0){
				// Each round moves at most buflen bytes out of the front, then refills exactly
				// that many at the end of buf1.
				int bytestocopy = Math.min(buflen,rest);
				System.arraycopy(buf1,0,b,pos,bytestocopy);
				System.arraycopy(buf1,bytestocopy,buf1,0,buf1.length-bytestocopy);
				rest -= bytestocopy;
				retint += bytestocopy;
				pos += bytestocopy;
				
				int read = -1;
				int length = 0;
				do{
					read = mime.read(buf1,buf1.length-bytestocopy+length,bytestocopy-length);
					if(read > 0){
						length += read;
					}
				} while(length != bytestocopy && read != -1);
				// Getting fewer bytes than asked means input has ended, so the boundary must lie
				// in what remains, or the body is cut off.
				if(length != bytestocopy){ // < bufl
					int where = indexOf(buf1,buflen-blen,buf1.length-bytestocopy+length,boun);
					if(where != -1){
						mime.unread(buf1,where,buf1.length-bytestocopy+length-where);
						found = true;
						bufnotempty = true;
						rest = 0;
					} else{
						throw new IOException("Unexpected end of input. Boundary missing.");
					}
				} else{ // == bufl
					// New bytes start at buflen after a full round, so searching from blen bytes
					// earlier catches a boundary split across the seam; with buflen 512 and blen
					// 40 the search starts at 472.
					int where = indexOf(buf1,buflen-blen,buf1.length,boun);
					if(where != -1){ // end boundary found
						mime.unread(buf1,where,buf1.length-where);
						found = true;
						bufnotempty = true;
						rest = 0;
					}
				}
			}
		}
		return retint;
	}

	/**
	 *  search first occurence of a byte array in another byte-array
	 */
	private final int indexOf(byte[] b,int start,int end,byte[] key){
		// Returns the first position in start to end-1 where key's first blen bytes match, or -1.
		// A match may begin before end yet run past it, up to the array length.
		boolean found = false;
		int ende = end - key.length + 1;
		int where=start;
		while(!found && where<end){
			if(b[where] == key[0]){
				for(int j=1;j<blen;j++){
					if(where+j >= b.length){
						where++;
						break;
					}
					if(key[j] != b[where+j]){
						where++;
						break;
					} else{
						if(j==blen-1) found = true;
					}
				} // end for
			} else{
				where++;
			} // end if
		} // end while
		if(!found) where = -1;
		return where;
	}
	
	private final void initFields() {
		buffer = MultiPartParser.buffer;
		found = false;
		bufnotempty = false;
	}
	
	
	BodyReader(PushbackInputStream mime,String boundary){
		super();
		initFields();
		this.mime = mime;
		this.boundary = boundary;
		blen = boundary.length();
		boun = boundary.getBytes();
		if(blen > buffer) {
			buflen = blen;
		} else {
			buflen = buffer;
		}
		// Each half holds at least a whole boundary, so one search over both halves can find a
		// boundary that straddles two reads.
		buf1 = new byte[2*buflen];
	}
	
}
