package pellevel.net;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Starts the RTDB stand-in (stubs/RTDBServer.java) for the tests, on ports that a stand-in
 * started by hand does not use.
 */
public class StandIn {

	public static final int RTDB_PORT = 18200;

	public static final String URL = "http://localhost:18280/webapp";

	private static Process process;

	/**
	 * Starts the shared stand-in once, then reads its config and loads network TKT.
	 */
	public static synchronized OPNetwork connect() throws IOException {
		if (process == null) {
			process = start(RTDB_PORT, 18280);
		}
		return OPNetwork.getNetworkByURL(URL);
	}

	/**
	 * The loaded database of TKT, reached as a program reaches it: through one of its points.
	 */
	public static OPRTDB rtdb() {
		return OPNetwork.getPointByGlobalName("TKT.UNIT8.D306I").getParent().getOPRTDB();
	}

	/**
	 * Starts a stand-in and waits until it serves; it ends with the test JVM.
	 */
	public static Process start(int rtdbPort, int httpPort) throws IOException {
		final Process p = new ProcessBuilder(new String[] {
				System.getProperty("java.home") + "/bin/java", "stubs/RTDBServer.java",
				String.valueOf(rtdbPort), String.valueOf(httpPort) }).redirectErrorStream(true).start();
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				p.destroy();
			}
		});
		String line = new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
		if (line == null || !line.startsWith("RTDB stand-in")) {
			throw new IOException("stand-in did not start: " + line);
		}
		return p;
	}
}
