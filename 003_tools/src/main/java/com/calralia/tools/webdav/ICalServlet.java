package com.calralia.tools.webdav;

import com.calralia.api.OXAppointment;
import com.calralia.api.OXCalendar;
import com.calralia.api.OXPermissionException;
import com.calralia.api.OXTask;
import com.calralia.groupware.nasObjectWrapper;
import com.calralia.tools.ical.ICal;
import com.calralia.tools.ical.ICal2OXObject;
import com.calralia.tools.ical.ICalElement;
import com.calralia.tools.ical.ICalParser;

import java.io.IOException;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The program's servlet, mapped at /servlet/webdav.ical/* (WEB-INF/web.xml). SloxServlet logs the
 * user in; the calendar of that user is read (GET) and written (PUT) here.
 */
public class ICalServlet extends SloxServlet {

	public void oxinit() throws ServletException {
	}

	protected String getServletUrl() {
		return "/servlet/webdav.ical";
	}

	/**
	 * One VCALENDAR with the appointments and the tasks of the user's standard folders; a module
	 * the user may not use adds none.
	 */
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// getSession(false) gives null when there is no session. The session and its nasObject
		// must exist before this point.
		nasObjectWrapper no = (nasObjectWrapper) req.getSession(false).getValue("de.comfire.webdav.nasObject");
		ICal2OXObject converter = new ICal2OXObject();
		ICal root = new ICal();
		ICalElement version = new ICalElement();
		// VERSION goes in first so it comes before the components.
		version.addValue(root.getVersion());
		root.addElement("VERSION", version);
		String text = null;
		try {
			try {
				OXAppointment app = OXAppointment.createOXAppointment(no);
				app.setSimpleQuery(new Date(0), OXAppointment.DEFAULTFOLDER);
				while (app.getNext())
					converter.getICalFromOXAppointment(app, root);
			} catch (OXPermissionException noright) {
			}
			try {
				OXTask task = OXTask.createOXTask(no);
				task.setSimpleQuery(new Date(0), OXTask.DEFAULTFOLDER);
				while (task.getNext())
					converter.getICalFromOXTask(task, root);
			} catch (OXPermissionException noright) {
			}
			// The text is built before anything is written, so an error gives a 500 with no part
			// of a calendar.
			text = root.getText();
		} catch (Exception exc) {
			resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, exc.toString());
			return;
		}
		resp.setContentType("text/calendar; charset=UTF-8");
		// The content type is set before getWriter, so the writer uses UTF-8.
		resp.getWriter().print(text);
	}

	/**
	 * Saves each VEVENT and VTODO of the VCALENDAR in the body (UTF-8 unless the request names a
	 * charset); other components are left out. A numeric UID of a stored object updates that
	 * object, any other UID inserts into the user's standard folder. The answer says how many were
	 * saved; when one can't be saved, it says why, with 403 (no permission) or 409, and the ones
	 * before it stay saved.
	 */
	protected void doPut(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		nasObjectWrapper no = (nasObjectWrapper) req.getSession(false).getValue("de.comfire.webdav.nasObject");
		// The encoding must be set before getReader to take effect.
		if (req.getCharacterEncoding() == null)
			req.setCharacterEncoding("UTF-8");
		ICal2OXObject converter = new ICal2OXObject();
		int saved = 0;
		try {
			ICalParser parser = new ICalParser(req.getReader());
			ICal ical = null;
			// Each component is saved on its own, so those saved before an error stay saved.
			while ((ical = (ICal) parser.getNextObject()) != null) {
				if (ical.getType().equals(ICal.VEVENT)) {
					OXAppointment app = OXAppointment.createOXAppointment(no);
					put(converter, no, ical, app, "prg_dates");
					app.save();
				} else if (ical.getType().equals(ICal.VTODO)) {
					OXTask task = OXTask.createOXTask(no);
					put(converter, no, ical, task, "prg_tasks");
					task.save();
				} else {
					// Other components are neither saved nor counted.
					continue;
				}
				saved++;
			}
		} catch (Exception exc) {
			// The status is set before answer writes the body.
			resp.setStatus(exc instanceof OXPermissionException ? HttpServletResponse.SC_FORBIDDEN : HttpServletResponse.SC_CONFLICT);
			answer(resp, saved + " saved, then: " + exc);
			return;
		}
		answer(resp, saved + " saved");
	}

	/**
	 * Fills the object from the component: the stored object (in table) of a numeric UID, else a
	 * new one in the standard folder.
	 */
	private void put(ICal2OXObject converter, nasObjectWrapper no, ICal ical, OXCalendar oxobject, String table) throws Exception {
		ICalElement uid = ical.getElementByName("UID");
		String id = uid == null ? null : uid.getValue();
		boolean update = false;
		try {
			// A missing UID gives a null id, and parseInt(null) also throws NumberFormatException,
			// so it means an insert.
			Integer.parseInt(id);
			// A numeric UID that is not stored in table also means an insert.
			update = existsObject(no, id, table);
		} catch (NumberFormatException notnumeric) {
		}
		if (!update) {
			// putObject2OXObject would take a numeric UID as the object id
			if (uid != null)
				ical.removeElement("UID");
			// the standard folder (OXAppointment and OXTask: DEFAULTFOLDER -1)
			oxobject.setFolderID(OXAppointment.DEFAULTFOLDER);
		}
		converter.putObject2OXObject(ical, oxobject);
	}

	private static void answer(HttpServletResponse resp, String text) throws IOException {
		// Set before getWriter, so the text is written in UTF-8.
		resp.setContentType("text/plain; charset=UTF-8");
		resp.getWriter().println(text);
	}
}
