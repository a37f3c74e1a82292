package com.calralia.api;

import com.calralia.server.ComfireLogger;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Base of the API objects kept in a database table: a query (setSQL), its rows (getNext) and the
 * conversion of the current row into data (next, called by get).
 *
 * names and fields are parallel lists of API names and their columns. A subclass builds them in
 * its constructor, with readablefields and writeablefields, and reads the columns of a row by
 * position in next().
 */
public abstract class OXSqlObject extends OXCommon {

	/** API names, parallel to fields */
	protected ArrayList names = null;

	/** columns, parallel to names */
	protected ArrayList fields = null;

	protected ArrayList readablefields = null;

	protected ArrayList writeablefields = null;

	/** the pieces of the subclass's queries */
	protected String SQL_Simple_Select = "";

	protected String SQL_Simple_Where = "";

	protected String SQL_Simple_Order = "";

	/** the rows of the query, positioned on the current row by getNext() */
	protected ResultSet rs = null;

	/** true once the query set by setSQL has run */
	protected boolean executed = false;

	/** true once the current row is converted into data */
	protected boolean getdata = false;

	private String sql = null;

	private PreparedStatement ps = null;

	/**
	 * Converts the current row into data and sets getdata.
	 */
	protected abstract void next() throws Exception;

	/**
	 * Sets the query that getNext() runs; null sets none.
	 */
	protected void setSQL(String sql) {
		// Closes the former statement and its rows before they are replaced.
		close();
		this.sql = sql;
		executed = false;
		getdata = false;
	}

	/**
	 * Runs the query if it has not run yet and moves to its next row. The values of the former
	 * row are cleared; get() converts the new row.
	 *
	 * @return false when there is no further row (or no query)
	 */
	public boolean getNext() throws Exception {
		if (!executed) {
			if (sql == null)
				return false;
			// The statement is prepared only at the first getNext, so con must be set by then.
			ps = con.prepareStatement(sql);
			rs = ps.executeQuery();
			executed = true;
		}
		// Cleared on every move, so values of the former row never mix into the next one. Values
		// set before getNext are lost as well.
		data.clear();
		getdata = false;
		// Returns false after the last row; rs stays open until setSQL or reset.
		return rs.next();
	}

	/**
	 * @return the value of that API name; a row that is not converted yet is converted first
	 */
	public Object get(String name) {
		// A row is converted only once (getdata), and only after a query ran or a load. A failed
		// conversion is logged, and get returns whatever data holds.
		if (!getdata && (executed || isload)) {
			try {
				next();
			} catch (Exception e) {
				ComfireLogger.log(new StringBuffer("Can't read the row of ").append(getClass().getName()).append(": ").append(e).toString(), 1);
			}
		}
		return super.get(name);
	}

	/**
	 * @return the column of that API name, or null if it has none
	 */
	protected String getMappedField(String name) {
		if (names == null)
			return null;
		// names and fields must stay parallel: the index of the name picks the column.
		int i = names.indexOf(name);
		if (i < 0)
			return null;
		return (String) fields.get(i);
	}

	/**
	 * The same as getMappedField.
	 */
	protected String getInternalFieldname(String name) {
		return getMappedField(name);
	}

	public ArrayList getWriteableFields() {
		return writeablefields;
	}

	/**
	 * Also closes the query and forgets it.
	 */
	public void reset() {
		super.reset();
		// With no query set, getNext returns false until setSQL is called again.
		setSQL(null);
	}

	private void close() {
		try {
			if (rs != null)
				rs.close();
			if (ps != null)
				ps.close();
		} catch (Exception e) {
			ComfireLogger.log(new StringBuffer("Can't close the query of ").append(getClass().getName()).append(": ").append(e).toString(), 5);
		}
		// Cleared even when close failed, so the same statement is not closed twice.
		rs = null;
		ps = null;
	}

	/**
	 * The values of a search by name.
	 */
	public class SearchQuery implements OXSearchQuery {

		private HashMap values = new HashMap();

		public SearchQuery() {
		}

		public void set(String name, Object value) {
			values.put(name, value);
		}

		public Object get(String name) {
			return values.get(name);
		}
	}
}
