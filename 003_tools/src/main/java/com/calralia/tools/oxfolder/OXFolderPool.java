/*
 * Caches folder maps by folder id in a bounded in-memory map, so a repeated lookup can skip the
 * database. requestOXFolderObject returns a pooled map when one is present. Otherwise it builds
 * one through OXFolderTools and offers it to pushOXFolderObject, which stores it only while the
 * pool is below capacity. On lookup, an entry whose "cu.timer" value is older than the
 * time-to-live, missing or unparsable is removed.
 */
package com.calralia.tools.oxfolder;

import com.calralia.server.ComfireLogger;
import com.calralia.tools.OXFolderTools;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class OXFolderPool {
    /**
     * Time-to-live in milliseconds, compared in requestOXFolderObject against the age of a pooled
     * map's "cu.timer" entry.
     */
    private static final long ttl = 300000; // 5min
    
	/**
	 * 
	 * maximum number of folders in pool
	 */
	private int capacity; 
	
	private HashMap oxfolderpool;

	/**
	 * A new id is stored only while size is below capacity. Once the pool is full, an id already
	 * present still has its map replaced, yet the call returns false for it as well.
	 */
	public boolean pushOXFolderObject(String fid, Map folder){
		if(oxfolderpool.size() < capacity){
			oxfolderpool.put(fid,folder);
			ComfireLogger.log(new StringBuffer("DEBUG: Push ").append(fid).append(" to OX folder pool").toString(),10);
			return true;	
		} else{
			if(oxfolderpool.containsKey(fid)){
				oxfolderpool.put(fid,folder);
				ComfireLogger.log(new StringBuffer("DEBUG: Push existing ").append(fid).append(" to OX folder pool").toString(),10);
			}
			ComfireLogger.log(new StringBuffer("DEBUG: Not possible to push ").append(fid).append(" to OX folder pool : ").append(oxfolderpool.size()).toString(),10);
			return false;
		}
	}

    public Map requestOXFolderObject(Map info, String fid, Connection con) throws SQLException{
        Map r = null;
		if(oxfolderpool.containsKey(fid)){
			// The cast requires every pooled map to be a HashMap.
			r=(HashMap)oxfolderpool.get(fid);
            ComfireLogger.log(new StringBuffer("DEBUG: Found ").append(fid).append(" in OX folder pool").toString(),10);
            try {
                // cu.timer holds epoch milliseconds as text. A map stamped 400000 ms ago exceeds
                // ttl and is dropped from the pool, yet the map found is still returned to this
                // caller.
                long tr = new Long(r.get("cu.timer").toString());
                tr = System.currentTimeMillis() - tr;
                if(tr > ttl) {
                    removeOXFolderObject(fid);
                }
            } catch (NumberFormatException nfe){
                removeOXFolderObject(fid);
            } catch (NullPointerException npe){
                // something's missing in the folder map
                removeOXFolderObject(fid);
            }
		}else{
            // On a miss the map is built over con, and the pool keeps it only if there is room; r
            // is returned either way.
            r = OXFolderTools.setSelectedFolderInfo(info, fid, con);
		    pushOXFolderObject(fid,r);
        }
        return r;
	}
    
  	public void removeOXFolderObject(String fid){
  		oxfolderpool.remove(fid);
  		ComfireLogger.log(new StringBuffer("DEBUG: Deleting ").append(fid).append(" from OX folder pool").toString(),10);
  	}

    	
	private final void initFields(){
		this.capacity = 20;	
	}

    private OXFolderPool(){
    	super();	
		initFields();
    }

	public OXFolderPool(int capacity){
		super();
		initFields();
		// A negative capacity keeps the default of 20 from initFields, while zero leaves the pool
		// unable to store anything.
		if(capacity >= 0){
			this.capacity = capacity;
		}
		oxfolderpool = new HashMap();	
		ComfireLogger.log("DEBUG: Creating OX folder pool",10);
	}	    
}
