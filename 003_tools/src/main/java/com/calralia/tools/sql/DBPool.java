package com.calralia.tools.sql;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Pool for re-using database connections.
 */
public class DBPool implements Runnable {
    /**
     * The default minimum of connections to be kept alive.
     */
    private static final int defmincons = 0;
    /**
     * How long the connections should be kept alive in minutes.
     */
    private static final int defkeepalive = 5;
    /**
     * Interval of the timeout thread in milliseconds.
     */
    private static final int wait = 60000;
    /**
     * Log output. Is used to prevent nullpointers.
     */
    private PrintWriter out = new PrintWriter(System.out);
    /**
     * The minimum of unused sql connections to keep up.
     */
    private int mincons;
    /**
     * The time to keep alive in minutes.
     */
    private int keepalive;
    /**
     * Debugging
     */
    private boolean debug;
    /**
     * The database source URL.
     */
    private String url;
    /**
     * The Username for accessing the database.
     */
    private String user;
    /**
     * The password for accessing the database.
     */
    private String pass;
    /**
     * Unused connections mapped to their idle time in minutes.
     */
    private HashMap unused;
    /**
     * Connections currently handed out.
     */
    private HashSet used;
    /**
     * The Thread removing connections that are not accessed in the shutdown
     * time.
     */
    private Thread rm;

    /**
     * Stop removing connections from the HashMap.
     */
    public synchronized void cleanUp() {
        // Interrupting wakes the timeout thread, which then closes every unused connection and
        // ends; calling this twice throws, because rm is null after the first call.
        rm.interrupt();
        // With rm null, connections handed back later are closed instead of pooled.
        rm = null;
    }

    /**
     * Set minimum of active connections to keep up.
     * @param cons The number of connections to keep up.
     */
    public void setMinCons(int cons) {
        // Negative values are ignored; the pool grows at once to the new minimum.
        if(cons >= 0) {
            mincons = cons;
            while(unused.size() < mincons) {
                // Stops at the first failed creation, so the pool may stay below the minimum.
                Connection con = createConnection();
                if(con == null) {
                    break;
                } else {
                    // New connections go through the untested path, which puts them straight into
                    // unused with idle time 0.
                    releaseCon(con, false);
                }
            } // of while
        }
    }  // of setMinCons

    /**
     * Set the time the connection is to be kept alive.
     * @param keepalive The time in minutes.
     */
    public void setKeepAlive(int keepalive) {
        // Values below 1 are ignored, so a connection always survives at least one timer cycle.
        if(keepalive >= 1) {
            this.keepalive = keepalive;
        }
    }  // of setKeepAlive

    /**
     * If true status data like number of used conections is put out.
     */
    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    /**
     * Set a PrintWriter for debugging purposes.
     */
    public void setLogWriter(PrintWriter out) {
        if(out != null) {
            this.out = out;
        }
    }

    /**
     * Give back a connection that is not used anymore. You should NEVER call
     * the close() method of that connection afterwards. To get a connection
     * from the pool call the method getCon().
     * @param con The connection not used anymore.
     */
    public void releaseCon(Connection con) {
        releaseCon(con, true);
    } // of releaseCon

    /**
     * With test true, a connection not in used is closed, not pooled, and a second release of the
     * same connection is logged.
     */
    private final synchronized void releaseCon(Connection con, boolean test) {
        if(debug) out.println(new StringBuffer("Get connection back. Used: ").append(used.size()).append(" Unused: ").append(unused.size()).toString());
        if(test) {
            if(!used.remove(con)) {
                out.println("Got a connection to release that wasn't mine.");
                try {
                    con.close();
                } catch(SQLException se) {
                    // ignore
                }
            } else {
                // The pool is shutting down, so the connection is closed rather than kept.
                if(rm == null) {
                    try {
                        con.close();
                    } catch(SQLException se) {
                        // ignore;
                    }
                } else {
                    // Putting 0 also restarts the idle counter.
                    if(unused.put(con, new Integer(0)) != null) {
                        out.println("Got a connection that was already released.");
                    }
                }
            }
        } else {
            used.remove(con);
            if(rm == null) {
                try {
                    con.close();
                } catch(SQLException se) {
                    // ignore;
                }
            } else {
                unused.put(con, new Integer(0));
            }
        }
    }  // of releaseCon

    /**
     * Receive a connection from the pool.
     * @return The database connection to operate with.
     */
    public Connection getCon() {
        return getCon(true);
    } // of getCon

    /**
     * Returns null only when no live pooled connection exists and a new one can't be opened.
     */
    private final synchronized Connection getCon(boolean test) {
        if(debug) out.println(new StringBuffer("Connection taken. Used: ").append(used.size()).append(" Unused: ").append(unused.size()).toString());
        Connection retval = null;
        if(unused.isEmpty()) {
            retval = createConnection();
            if(retval == null) {
                return null;
            } else {
                if(test) {
                    if(!used.add(retval)) {
                        out.println("Created a connection and it was already used? Confusing.");
                    }
                } else {
                    used.add(retval);
                }
            }
        } else {
            // HashMap order is arbitrary, so any idle connection may be picked; each one is probed
            // first and dead ones are dropped until a live one turns up.
            while(retval == null && !unused.isEmpty()) {
                retval = (Connection) (unused.keySet().iterator().next());
                boolean closed = isClosed(retval);
                if(test) {
                    if(unused.remove(retval) == null)
                        out.println("Should not happen.");
                    if(!closed && !used.add(retval)) {
                        out.println("Found a connection that is used and unused.");
                    }
                } else {
                    unused.remove(retval);
                    if(!closed) {
                        used.add(retval);
                    }
                }
                // The dead connection is already out of unused and was never put in used.
                if(closed) {
                    try {
                        retval.close();
                    } catch(SQLException se) {
                        out.println("Can't close already closed connection.");
                    }
                    retval = null;
                }
            } // while
            // Every pooled connection was dead, so a fresh one is opened.
            if(retval == null) {
                retval = createConnection();
                if(retval != null) {
                    used.add(retval);
                }
            }
        }
        return retval;
    } // of getCon

    /**
     * This method creates the connection.
     */
    private final Connection createConnection() {
        if(debug) out.println("Connection created.");
        Connection retval = null;
        try {
            // Failure is logged and gives null; callers must check for it.
            retval = DriverManager.getConnection(url, user, pass);
        } catch(SQLException se) {
            out.println(new StringBuffer("Can't open new database connection: ").append(se.getMessage()).toString());
        }
        return retval;
    } // of createConnection

    /**
     * Increases the Timers of all unused connections and removes connections
     * where timer is to big.
     */
    private final synchronized void increaseTimer() {
        if(debug) out.println("increase Timer started.");
        // Runs once per wait (60000 ms), so the idle count is in minutes.
        Iterator it = unused.keySet().iterator();
        // Only expired connections count down cons, so the first mincons expired ones are kept.
        // Example: keepalive 5, mincons 2, three connections at idle 6: two are pinged, one is
        // closed.
        int cons = mincons;
        while(it.hasNext()) {
            Connection con = (Connection) it.next();
            int time = ((Integer) (unused.get(con))).intValue();
            time++;
            // Replacing the value of an existing key is not a structural change, so the iterator
            // stays valid.
            unused.put(con, new Integer(time));
            if(time > keepalive) {
                if(cons <= 0) {
                    if(debug) out.println("Removing connection.");
                    try {
                        con.close();
                    } catch(SQLException se) {
                        out.println(new StringBuffer("Error while closing connection: ").append(se.getMessage()).toString());
                    }
                    // Removal goes through the iterator; unused.remove here would break the
                    // iteration.
                    it.remove();
                } else {
                	out.println("Make traffic.");
                    // The counter is not reset, so a kept connection is pinged on every later
                    // cycle.
                    makeTraffic(con);
                }
                cons--;
            }
        }
        if(debug) out.println("increase Timer finished.");
    } // of increaseTimer

    /**
     * This method is ran to remove the connections that are not used anymore.
     */
    public void run() {
        while(true) {
            try {
                Thread.sleep(wait);
            } catch(InterruptedException ie) {
                // Only idle connections are closed here; handed-out ones are closed when released,
                // since rm is null by then.
                synchronized(this) {
                Iterator it = unused.keySet().iterator();
                while(it.hasNext()) {
                    try {
                        ((Connection) it.next()).close();
                    } catch(SQLException se) {
                        // ignore
                    }
                }
                }
                break;
            }
            increaseTimer();
        }
    } // of run

    /**
     * Any SQLException, including a failed statement, counts as closed.
     */
    private static final boolean isClosed(Connection con) {
        boolean retval = true;
        try {
            Statement st = con.createStatement();
            st.executeQuery("select 1");
            st.close();
            retval = false;
        } catch(SQLException se) {
            // any failure counts as closed
        }
        return retval;
    } // of isClosed

    private static final void makeTraffic(Connection con) {
        try {
            Statement st = con.createStatement();
            st.executeQuery("select 1");
            st.close();
        } catch(SQLException se) {
            // ignore
        }
    }

    public DBPool(String url, String user, String pass) {
        this.url = url;
        this.user = user;
        this.pass = pass;
        mincons = defmincons;
        keepalive = defkeepalive;
        debug = false;
        unused = new HashMap();
        used = new HashSet();
        // The thread starts last, after the maps it uses exist.
        rm = new Thread(this);
        rm.setName("Database connection timeout thread.");
        rm.start();
    }
} // of DBPool
