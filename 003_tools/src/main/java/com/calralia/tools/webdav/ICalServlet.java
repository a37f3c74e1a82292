package com.calralia.tools.webdav;

import javax.servlet.ServletException;

/**
 * The program's servlet, mapped at /servlet/webdav.ical/* (WEB-INF/web.xml). SloxServlet logs the
 * user in; the calendar of that user is read and written here.
 */
public class ICalServlet extends SloxServlet {

	public void oxinit() throws ServletException {
	}

	protected String getServletUrl() {
		return "/servlet/webdav.ical";
	}
}
