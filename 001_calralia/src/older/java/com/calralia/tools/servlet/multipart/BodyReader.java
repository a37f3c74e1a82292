package com.calralia.tools.servlet.multipart;

import java.io.IOException;
import java.io.PushbackInputStream;

/** Returns data directly from the InputStream
 *  of the socket. Reads data into an internal buffer of twice the buffer size
 *  until the next boundary is found on the stream.
 */
public class BodyReader {

    /** The InputStream we're reading from.
    */
    private PushbackInputStream mime;
	
    /** The MIME boundary to check against. 
    */
    private String boundary;
	
    /** The length of the MIME boundary. 
	 */
    private int blen;

    /** The size of the internal buffer.
     */
    private int buflen;

    /** The MIME boundary in bytes to check against. 
    */
    private byte[] boun;
	
	/** The internal Buffer. 
     */
    private byte[] buf1;
	
	/** The size of the internal buffer. */
    private final int buffer;
	/**
	 * found is set once a boundary was located, or once end of stream was hit without one.
	 * bufnotempty means bytes before the boundary are still waiting in buf1.
	 */
	private boolean found; // found = nextboundaryfound;
	private boolean bufnotempty;
	
    /** Fills the buffer.
     * 
     * @exception IOException, if the end of the stream was reached
	 * without a boundary found.
     */	
    void fillbuffer() throws IOException {
		int readbytes=-1;	//invalidate bytes readed at start
		
			int bufret=0;	// bufpos
						
			do {
				readbytes = mime.read(buf1, bufret, buf1.length-bufret);
				if(readbytes>0) bufret += readbytes;
			}while((bufret != buf1.length) && readbytes != -1); // mimelength != -1  
			
			int where=-1;
			
			where = indexOf( buf1, 0, bufret, boun);
			if (where != -1){ // found a boundary
				// Pushes back everything from the boundary on, which can be up to the whole buf1.
				// The stream's pushback capacity must be that large. buf1 still holds the data
				// before the boundary.
				mime.unread(buf1,where,bufret-where);
				found = true;
				bufnotempty = true;
			}else if (bufret != buf1.length){
				// at this point, no boundary was found, but the "end-of-stream" was reached
				mime.unread(buf1,0,bufret);
				found = true;
				throw new IOException("Unexpected end of input. Boundary missing.");
			}else{
				// TODO: let the user know, hot much data was read.
			}
	}
	
	/**
	* Reads up to <code>b.length</code> Bytes of data from the 
	* internal buffer into <code>b</code>.
     * 
     * In fact this method first reads "into itself", searches for a boundary in the buffer 
     * (not nescesarily at the buffer start) and throws the bytes until the boundary (if any)
     * into the buffer b directly.
     * <code>found</code> is true if we already found a boundary while reading.
     * Returns -1 if the boundary has been reached, otherwise the number of bytes copied into b.
	 */	
	public int read(byte[] b) throws IOException {
		int returner=0;
		
		// The boundary was reached and everything before it has been handed out.
		if(found && !bufnotempty) { // if a step before a boundary was found and no bytes readed/copyed from buf1
			return -1;
		}else if(found && bufnotempty){
			int where = indexOf(buf1, 0, buf1.length, boun);

			if(where==0) {
				return -1;
			}else if(where>0){
				// Hands out at most b.length bytes. If more remain, buf1 shifts left so the next
				// call continues there. Example: where 700, b.length 512 gives 512 now and 188 on
				// the next call.
				System.arraycopy(buf1, 0, b, 0, Math.min(where,b.length));
				if(where>b.length) {
					System.arraycopy(buf1, b.length, buf1, 0, buf1.length-b.length);
				} else {
					bufnotempty=false;
				}
				return Math.min(where,b.length);
			}else{
				throw new IOException("Can't find boundary any more. Something strange must have been occured.");
			}
		} else if(!found){
			// copy from the buffer into b and refill the buffer from the stream
			int j = 0;
			int restinpart = b.length;
			int bytesreaded = -1;
			returner = 0;
			
			while(restinpart > 0){
				
				// At most buflen bytes move per step, so buf1 keeps looking ahead of what is
				// returned.
				int mustreading = Math.min(this.buflen,restinpart); // how much data to read to fill the buffer
				System.arraycopy(buf1, 0, b, j, mustreading); // copy buffer to b
				System.arraycopy(buf1, mustreading, buf1, 0, buf1.length-mustreading); // resync the buffer
				restinpart = restinpart - mustreading;
				returner	= returner + mustreading;
				j=j+mustreading;
									
				bytesreaded = -1;
				int readedbytes=0;
				
				do {
					// Refills the tail of buf1 that the shift above freed.
					bytesreaded = mime.read(buf1, buf1.length-mustreading+readedbytes, mustreading-readedbytes);
					if(bytesreaded>0) readedbytes += bytesreaded;
				} while((readedbytes != mustreading) && bytesreaded != -1); // mimelength != -1   otherwise looking at a empty bodypart
				
				if (readedbytes!=mustreading){ // end of stream reached before buf1 could be refilled
					
					// Searching starts blen bytes before the second half, so a boundary split
					// between old and newly read bytes is still found.
					int where = indexOf( buf1, buflen-blen, buf1.length-mustreading+readedbytes, boun);
					
					if (where != -1){ // found a boundary
						mime.unread(buf1,where,buf1.length-mustreading+readedbytes-where);
						found = true;
						bufnotempty = true;
						restinpart					= 0;
					}else{			  // did not found a boundary
						// does this case ever occur????
						throw new IOException("Unexpected end of input. Boundary missing.");
					}
				
				}else{					// enough data for all ("mustreading") in buf1
					int where = indexOf( buf1, buflen-blen, buf1.length, boun);
					
					if (where != -1){ // found a boundary
						// Pushes the boundary and the bytes after it back and stops the copy. The
						// bytes before it are served by the found branch on later calls.
						mime.unread(buf1,where,buf1.length-where);
						found = true;
						bufnotempty = true;
						restinpart					= 0;
					}				
				}			
			}
		}			
		return returner;
	}

/**
* Returns the index within this byte-array of the first occurrence of the
* specified(sub) byte array. Searching goes left to right, starting with startIndex.
*
* @param byte[] b, byte[] byte-array in which to search for object.
* @param int start, int Index in b where to start
* @param int end, the end within b to stop at.
* @param byte[] key, byte[] the sub byte[] to search for.
* @return int index of key or -1. 
*/
	private int indexOf(byte[] b, int start, int end, byte[] key) {
		// haben wir einen key gefunden?
		int where=start;
		boolean found=false;
		int ende = end-key.length+1;
		
		while(!found && where<end) {
			// Match die Boundary an die aktuelle Stelle
			if(b[where]==key[0]) {
				// ok, das erste Byte trifft schonmal zu
				for(int j=1; j<blen; j++) {
					// The match uses the field blen as the key length, so key must always be boun.
					if(where+j>=b.length) {
						where++;
						break;
					}
					if(key[j]!=b[where+j]) {
						where++;
						break;
					}		
					// hui, wir haben ihn?
					if(j==blen-1) {
						found=true;
						break;
					}
				}
			}else{
		     	where++;
			}
		}
		if(!found) where = -1;
		return where;
	}

	/** Reads from a given pushbackinputstream with default buffersize of 512 bytes.
     * @param mime the pushbackinputstream
	 * @param bound the boundary to check against.
	 */ 
	BodyReader(PushbackInputStream mime, String bound) {
		this.buffer	= 512;
		this.found	= false;
		this.bufnotempty = false;
		
		this.mime	= mime;
		this.boundary = bound;
		this.blen	= bound.length();
		this.boun	= bound.getBytes();
				
		// TODO: one static Variable, if buflen<blen buflen=blen
		if (this.blen>this.buffer){
			this.buflen = this.blen;
		} else	{
			this.buflen = this.buffer;
		}
		
		// Two halves of buflen each. The default gives 1024 bytes, and a 600-byte boundary gives
		// 1200.
		this.buf1 = new byte[this.buflen*2];
		
	}

}
