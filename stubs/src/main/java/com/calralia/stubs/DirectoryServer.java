package com.calralia.stubs;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.io.File;
import java.io.FilenameFilter;
import java.net.InetAddress;
import java.util.Arrays;

/**
 * Stand-in for the directory host: UnboundID's in-memory LDAP server on localhost, loaded with
 * the demo data stubs/directory/*.ldif (base dc=calralia,dc=example). The data lives in memory
 * only. ./run.sh starts it on port 10389; the tests start it in-process.
 */
public class DirectoryServer {

	public static final String BASE = "dc=calralia,dc=example";

	/**
	 * @param port the port on localhost, 0 for any free one (getListenPort() tells which)
	 * @param folder the folder of the LDIF files
	 */
	public static InMemoryDirectoryServer start(int port, File folder) throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE);
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), port, null));
		InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
		File[] ldifs = folder.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.endsWith(".ldif");
			}
		});
		Arrays.sort(ldifs);
		for (int i = 0; i < ldifs.length; i++)
			server.importFromLDIF(i == 0, ldifs[i]);
		server.startListening();
		return server;
	}

	/**
	 * Arguments: the port (10389) and the folder of the LDIF files (stubs/directory).
	 */
	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 10389;
		File folder = new File(args.length > 1 ? args[1] : "stubs/directory");
		start(port, folder);
		System.out.println("Directory stand-in listening on localhost:" + port);
	}
}
