package com.calralia.tools.servlet.multipart;

import java.io.IOException;
import java.io.PushbackInputStream;

/**
 * An uploaded file.
 * Values are provided by the fileupload.
 */

public class FilePart extends Part {

    /** Filename.
     */
    private String fileName = null;

    /** File path.
     */
    private String filePath = null;

    /** Contenttype.
     */
    private String contentType = null;


    /** Real BodyReader, only needed once.
     */
    private BodyReader br;

	/**
	 * The name may hold the client's file name as sent, not a local path.
	 */
	public String getFileName() {
        return fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getContentType() {
        return contentType;
    }

	public BodyReader getInputStream() {
        return br;
    }

    public boolean isFile() {
        return true;
    }

	/** A routine for the Servlet to create a new FilePart.
     * This BodyPart only has a inputStream, no real values.
     *
     * @param name the name associated to the java form (possibly not the file-name)
     * @param pbis PushbackInputStream to withdraw the read data to the socket.
     * @param boundary the MIME boundary.
     * @param contenttype the content type of the file
     * @param filename the file name
     * @param filepath the file path
     * @param encoding the encoding (unused)
     * @exception IOException if the initial read of the body fails;
     *
     */
    FilePart(String name, PushbackInputStream pbis, String boundary, String contenttype, String filename,String filepath, String encoding)
		throws IOException {
		super(name);
		fileName    = filename;
        filePath    = filepath;
        contentType = contenttype;
        // The reader stops at CRLF plus boundary, so the line break before the boundary never
        // becomes file data.
        br          = new BodyReader(pbis, "\r\n"+boundary);
        // Reads ahead at once, so an upload whose stream ends before any boundary fails here with
        // an IOException instead of on a later read.
        br.fillbuffer();
   	}
}
