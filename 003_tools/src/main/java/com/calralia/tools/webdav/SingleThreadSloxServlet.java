/*
 * Base class for WebDAV servlets that, for each request, borrow one database connection and one
 * LDAP context into instance fields, run the inherited dispatch, and then hand both back. The
 * shared static state (configuration, redirected log stream, database pool and LDAP pool) is built
 * by the first successful init and counted per instance; destroy tears it down when that count
 * reaches zero. Implementing SingleThreadModel has the container serve one request at a time per
 * instance, which is what lets con and context live in fields. Subclasses finish their setup in
 * oxinit, which runs after the shared state exists.
 */
package com.calralia.tools.webdav;

import com.calralia.groupware.ldap.GlobalLdapPool;
import com.calralia.server.ComfireConfig;
import com.calralia.tools.conf.GlobalConfig;
import com.calralia.tools.sql.DBPool;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.sql.Connection;

import javax.naming.NamingException;
import javax.naming.ldap.LdapContext;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.SingleThreadModel;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class SingleThreadSloxServlet
    extends WebDavServlet implements SingleThreadModel{


    public static String logfilename = null;
    public static PrintStream ps = null;
    /**
     * Set only after every shared resource below has been created, so a failed initialize leaves
     * it false and the next init retries, reusing ps or dbpool if they already exist.
     */
    public static boolean initialized = false;
    public static DBPool dbpool = null;
    /** Initialized instances; the last one to be destroyed tears down the shared state. */
    private static int servletnum = 0;

    /**
     * Valid only during service: it is borrowed from dbpool at the start and returned and cleared
     * in the finally block, so subclass code must not keep it across requests.
     */
    protected Connection con;
    protected LdapContext context;

    public void init(final ServletConfig config) throws ServletException {
        super.init( config);
        // initialize must run before oxinit so that subclass setup can use the pools and the log
        // stream.
        initialize();
        oxinit();
    }

    /**
     * Synchronized on the class because several instances may be initialized concurrently, and
     * they all share the static fields.
     */
    private static synchronized final void initialize()throws ServletException{
        if(initialized){
            servletnum++;
            return;
        }
        final String propfile = System.getProperty("openexchange.propfile");
        GlobalConfig.loadConf(propfile);
        logfilename = ComfireConfig.properties.getProperty("WEBDAVLOGFILE");
        try {
            if(ps != null) {
                ps.println("Redirected logging already exists.");
            } else {
                // Opened in append mode, with stdout and stderr redirected to it, so later println
                // and printStackTrace output lands in this file, including the pool's log writer
                // built below.
                ps = new PrintStream(new FileOutputStream(logfilename, true));
                System.setOut(ps);
                System.setErr(ps);
            }
        } catch (final Exception e) {
            throw new ServletException("Can't open logfile \""+logfilename+"\": "+e.getMessage());
        }

        if(dbpool != null) {
            ps.println("Pool for database connections already exists.");
        } else {
            // All four database parameters are required, while the LDAP pool below is optional and
            // is set up only when both host and base are configured.
            if(GlobalConfig.getParameter("db_connection") == null ||
                GlobalConfig.getParameter("db_driver") == null ||
                GlobalConfig.getParameter("db_user") == null ||
                GlobalConfig.getParameter("db_pass") == null) {
                throw new ServletException("Parameters for database connection not found in configuration.");
            }
            try {
                // Loads the driver class so the JDBC driver can register itself before the pool
                // opens connections.
                Class.forName(GlobalConfig.getParameter("db_driver"));
            } catch (final ClassNotFoundException e) {
                throw new ServletException("Driver for database not found: "+e.getMessage());
            }
            final PrintWriter pw = new PrintWriter(System.out, true);
            dbpool = new DBPool(GlobalConfig.getParameter("db_connection"),
                GlobalConfig.getParameter("db_user"), GlobalConfig.getParameter("db_pass"));
            dbpool.setLogWriter(pw);
        }

        if(GlobalConfig.getParameter("LDAP_HOST") != null &&
            GlobalConfig.getParameter("LDAP_BASE") != null) {
            GlobalLdapPool.initLdapPool(GlobalConfig.getParameter("LDAP_HOST"),
                GlobalConfig.getParameter("LDAP_BASE"));
        }

        initialized = true;
        servletnum++;
    }

    public abstract void oxinit()throws ServletException;

    /**
     * The last initialized instance tears down the shared static pools and log stream; a later
     * init sets them up again.
     */
    public final void destroy() {
        // Pre-decrement: with three instances, the first two destroys leave the count at 2 and 1
        // and return, and the third reaches 0 and releases everything.
        if(!initialized || --servletnum > 0) {
            return;
        }
        initialized = false;
        GlobalLdapPool.stopLdapPool();
        if(dbpool != null) {
            dbpool.cleanUp();
            dbpool = null;
        }
        if(ps != null) {
            ps.close();
            ps = null;
        }
        super.destroy();
    }

    protected void service(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
        final long start = System.currentTimeMillis();
        // The database connection is taken first, so an LDAP failure must hand it back before
        // throwing.
        con = dbpool.getCon();
        try {
            context = GlobalLdapPool.getContext();
        } catch (final NamingException ne) {
            dbpool.releaseCon(con);
            con = null;
            throw new ServletException("Can't get connection to ldap: "+ne.getMessage());
        }
        try {
            super.service(request, response);
        } catch (final java.io.IOException ie) {
            throw ie;
        } catch(final javax.servlet.ServletException se) {
            throw se;
        } catch(final java.lang.Throwable t) {
            // Any other throwable is logged to the redirected stderr and turned into a 500 only if
            // the response is not yet committed; the request then ends normally.
            t.printStackTrace(System.err);
            if(!response.isCommitted()) {
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
        } finally {
            dbpool.releaseCon(con);
            con = null;
            try {
                GlobalLdapPool.releaseContext(context);
            } catch (final NamingException ne) {
                log("Problem during release of ldap connection: "+ne.getMessage());
            }
            context = null;
        }

        // Elapsed time in milliseconds, logged only when the request did not throw.
        log("Request time: "+String.valueOf(System.currentTimeMillis()-start));
    }

    private final void initFields(){
        this.con = null;
        this.context = null;
    }

    public SingleThreadSloxServlet(){
        super();
        initFields();
    }
}
