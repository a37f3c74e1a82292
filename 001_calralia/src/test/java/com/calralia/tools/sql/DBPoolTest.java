/*
 * Exercises the JDBC connection pool against a live PostgreSQL database. Each pool's connections
 * are tagged with a unique ApplicationName, so a separate watcher connection can count them in
 * pg_stat_activity. Each test gets a fresh pool, and tearDown cleans it up unless the test has
 * already done so and set it to null.
 */
package com.calralia.tools.sql;

import static org.junit.Assert.*;

import com.calralia.TestDatabase;
import com.calralia.tools.conf.GlobalConfig;

import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class DBPoolTest {

	private Connection watcher;
	private DBPool pool;
	private String application;

	@Before
	public void setUp() throws Exception {
		watcher = TestDatabase.connect();
		// System.nanoTime makes the name distinct for each test, so connections of other pools or
		// runs are not counted.
		application = "dbpooltest" + System.nanoTime();
		pool = new DBPool(GlobalConfig.getParameter("db_connection") + "&ApplicationName=" + application,
			GlobalConfig.getParameter("db_user"), GlobalConfig.getParameter("db_pass"));
	}

	@After
	public void tearDown() throws Exception {
		if (pool != null)
			pool.cleanUp();
		watcher.close();
	}

	/** Connections the pool holds open, as the database sees them. */
	private int openConnections() throws Exception {
		ResultSet rs = watcher.createStatement().executeQuery(
			"SELECT count(*) FROM pg_stat_activity WHERE application_name = '" + application + "'");
		rs.next();
		return rs.getInt(1);
	}

	@Test
	public void reusesReleasedConnectionsAndClosesThemAfterCleanUp() throws Exception {
		Connection first = pool.getCon();
		ResultSet rs = first.createStatement().executeQuery("SELECT 41 + 1");
		rs.next();
		assertEquals(42, rs.getInt(1));
		Connection second = pool.getCon();
		assertNotSame(first, second);
		pool.releaseCon(first);
		// A released connection is handed out again instead of a new one; the count of 2 shows
		// that no third connection was opened.
		assertSame(first, pool.getCon());
		assertEquals(2, openConnections());

		// A closed connection that is put back is not reused: the next getCon returns an open one.
		first.close();
		pool.releaseCon(first);
		Connection fresh = pool.getCon();
		assertNotSame(first, fresh);
		assertFalse(fresh.isClosed());

		pool.cleanUp();
		// A connection released after cleanUp is closed rather than pooled; pool is nulled so
		// tearDown does not clean up a second time.
		pool.releaseCon(second);
		pool = null;
		assertTrue(second.isClosed());
	}

	@Test
	public void closesConnectionsThatAreNotItsOwn() throws Exception {
		Connection foreign = TestDatabase.connect();
		// A connection the pool did not hand out is closed when it is released.
		pool.releaseCon(foreign);
		assertTrue(foreign.isClosed());
	}

	@Test
	public void keepsMinimumOfConnectionsAndIgnoresNegativeMinimum() throws Exception {
		// The negative minimum is ignored; a minimum of 2 leaves exactly two connections open.
		pool.setMinCons(-1);
		pool.setMinCons(2);
		assertEquals(2, openConnections());
	}
}
