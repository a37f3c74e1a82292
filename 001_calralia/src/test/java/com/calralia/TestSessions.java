package com.calralia;

import com.calralia.groupware.nasObjectWrapper;

import java.util.ArrayList;

import org.junit.After;

/**
 * Base of tests that log demo users in: their connections are closed after each test.
 */
public abstract class TestSessions {

	/**
	 * JUnit creates a new instance for each test, so this list holds only the current test's
	 * sessions.
	 */
	private ArrayList sessions = new ArrayList();

	protected nasObjectWrapper login(String user) throws Exception {
		nasObjectWrapper no = TestDirectory.login(user);
		sessions.add(no);
		return no;
	}

	@After
	public void logout() throws Exception {
		for (int i = 0; i < sessions.size(); i++)
			((nasObjectWrapper) sessions.get(i)).con.close();
	}
}
