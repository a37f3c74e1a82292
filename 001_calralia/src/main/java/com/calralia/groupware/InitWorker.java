package com.calralia.groupware;

import com.calralia.server.ComfireConfig;
import com.calralia.server.ComfireLogger;
import com.calralia.tools.oxfolder.OXFolderPool;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

/**
 * Start-up work of the program.
 */
public class InitWorker {

	/**
	 * The folder maps of the API objects (OXFolder, OXAppointment, OXTask), by folder id.
	 */
	public static OXFolderPool oxfolderpool = new OXFolderPool(20);

	/**
	 * Logs which program starts.
	 */
	public void setProjectInformation() {
		ComfireLogger.log("Calralia groupware server starting", 1);
	}

	/**
	 * Reads the LDAP properties file (the attribute and base names of the directory) into the
	 * settings, where the ldap classes read them.
	 */
	public static void loadAndPropagateLdapProperties(File file) {
		// If the file cannot be read, the failure is only logged and startup goes on with whatever
		// was loaded, possibly nothing.
		Properties ldap = new Properties();
		try {
			FileInputStream fis = new FileInputStream(file);
			try {
				ldap.load(fis);
			} finally {
				fis.close();
			}
		} catch (Exception e) {
			ComfireLogger.log(new StringBuffer("Can't load LDAP properties \"").append(file).append("\" : ").append(e).toString(), 1);
		}
		// Keys already in the settings are overwritten by the file's values.
		ComfireConfig.properties.putAll(ldap);
	}
}
