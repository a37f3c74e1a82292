package com.calralia.tools.webdav;

import javax.servlet.http.HttpServlet;

/**
 * Base of the WebDAV servlets (SloxServlet, SingleThreadSloxServlet). A servlet that answers a
 * method overrides its doXxx method (HttpServlet); the others answer as HttpServlet does.
 */
public abstract class WebDavServlet extends HttpServlet {
}
