/*
 * Tests the daemon status check and the shell helpers against real processes. The daemon's .cmd
 * and .pid files sit in DaemonCode's log directory for "testd", and test processes run a sleep
 * whose command line matches the .cmd text. Every process started here is destroyed after each
 * test.
 */
package common;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * LINCUBE_HOME points at target/lincube-home (see pom.xml).
 */
public class DaemonManagerTest {
	private static final String DAEMON = "testd";

	private final List<Process> processes = new ArrayList<Process>();

	@After
	public void endProcesses() {
		for (Process process : processes) {
			process.destroy();
		}
	}

	/**
	 * Started processes are recorded so that endProcesses can stop them even when an assertion
	 * fails partway through.
	 */
	private Process startDaemon() throws IOException {
		Process process = new ProcessBuilder("sleep", "3017").start();
		processes.add(process);
		return process;
	}

	/**
	 * A null text deletes the file, so a state can be built up from a missing .cmd or .pid file.
	 */
	private static void write(String extension, String text) throws IOException {
		File directory = new File(DaemonCode.getLogDirectory(DAEMON));
		directory.mkdirs();
		File file = new File(directory, DAEMON + extension);
		if (text == null) {
			file.delete();
		} else {
			Files.writeString(file.toPath(), text);
		}
	}

	@Test
	public void checkDaemonRunningReportsEachState() throws Exception {
		write(".cmd", null);
		write(".pid", null);
		// With neither file present, the expected status is STOP.
		assertEquals(DaemonCode.STOP, DaemonManager.checkDaemonRunning(DAEMON));

		write(".cmd", "sleep 3017\n");
		assertEquals(DaemonCode.STOP, DaemonManager.checkDaemonRunning(DAEMON));

		// One matching process and no pid file give NO_PID. Once its pid is written, the status
		// becomes RUN.
		Process first = startDaemon();
		assertEquals(DaemonCode.NO_PID, DaemonManager.checkDaemonRunning(DAEMON));

		write(".pid", first.pid() + "\n");
		assertEquals(DaemonCode.RUN, DaemonManager.checkDaemonRunning(DAEMON));

		// A second matching process makes it MULTIPLE_RUN. After the first one exits while its pid
		// is still on file, ONLY_PID is expected.
		startDaemon();
		assertEquals(DaemonCode.MULTIPLE_RUN, DaemonManager.checkDaemonRunning(DAEMON));

		first.destroy();
		// waitFor ensures the first process has exited before the check runs.
		first.waitFor();
		assertEquals(DaemonCode.ONLY_PID, DaemonManager.checkDaemonRunning(DAEMON));
	}

	@Test
	public void runsShellCommands() {
		// processBuild joins the output lines with newlines and drops the trailing one.
		// excuteCommandList returns one element per line. excuteCommandString concatenates the
		// lines with nothing between them. When the command writes to stderr and fails, the stderr
		// text is returned with an "[Error]" prefix.
		assertEquals("a\nb", DaemonManager.processBuild("printf 'a\\nb\\n'"));
		assertEquals(Arrays.asList("a", "b"), DaemonManager.excuteCommandList("printf 'a\\nb\\n'"));
		assertEquals("ab", DaemonManager.excuteCommandString("printf 'a\\nb\\n'"));
		assertEquals("[Error]oops", DaemonManager.excuteCommandString("echo oops >&2; exit 3"));
	}
}
