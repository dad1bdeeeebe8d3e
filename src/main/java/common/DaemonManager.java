/*
 * Runs shell commands through sh -c and reads their output, and uses this to classify a daemon's
 * state. checkDaemonRunning reads the daemon's .cmd and .pid files with cat through processBuild.
 * It then checks the recorded PID with ps and counts ps -ef lines matching the recorded command
 * with grepProcessByCmd. Every runner starts its process with makeProcess, reads stdout to the
 * end, waits for exit and destroys the process in finally. Failures are logged, and the text or
 * lines read so far are returned instead of an exception.
 */
package common;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DaemonManager {
	private static final Logger logger = LoggerFactory.getLogger(DaemonManager.class);

	/*
	 * 1.get server status => stop : There is no PID, run : There is PID and only one
	 * 2.multiple run => run and multiple PID 3.only pid => only PID 4.no pid =>
	 * only process
	 */
	public static int checkDaemonRunning(String daemon) {
		// 1.get cmd from daemon
		String cmd = processBuild(DaemonCode.catCmd(daemon));
		// 2.get PID from daemon
		String pid = processBuild(DaemonCode.catPid(daemon));

		// processBuild returns an empty string rather than null when a cat fails, so pid.isEmpty()
		// also covers a missing .pid file.
		List<String> grepProcessList = null;
		// 3.check PID exists
		if (!pid.isEmpty()) {
			// 3.1.exists
			// 3.1.1.check PID run real process
			if (!checkPocessRunning(pid)) {
				// 3.1.1.1.not run
				return DaemonCode.ONLY_PID;
			} else {
				// 3.1.1.2.is run
				if (cmd == null || cmd.isEmpty()) {
					return DaemonCode.STOP;
				}
				grepProcessList = grepProcessByCmd(cmd);
			}
		} else {
			// 3.2.not exists PID
			if (cmd == null || cmd.isEmpty()) {
				// cmd == null
				return DaemonCode.STOP;
			}

			// grep process
			grepProcessList = grepProcessByCmd(cmd);
			// Without a PID file, any matching process still means the daemon runs without a PID,
			// so the result is NO_PID, not RUN.
			if (!grepProcessList.isEmpty()) {
				return DaemonCode.NO_PID;
			}
			return DaemonCode.STOP;
		}

		// Reached only with a live PID and a non-empty command. For example, two matching ps lines
		// give MULTIPLE_RUN even though one PID was recorded.
		int returnValue = DaemonCode.STOP;

		// 4.check is run
		switch (grepProcessList.size()) {
			case 0 :
				returnValue = DaemonCode.STOP;
				break;
			case 1 :
				returnValue = DaemonCode.RUN;
				break;
			default :
				returnValue = DaemonCode.MULTIPLE_RUN;
		}
		return returnValue;
	}

	/**
	 * ps prints the PID right-aligned, e.g. "  1234", so the output is trimmed before the exact
	 * comparison. No such process yields empty output and false.
	 */
	public static boolean checkPocessRunning(String pid) {
		String command = "ps -p " + shellQuote(pid) + " --no-headers -o pid";
		String pocessId = processBuild(command).trim();

		return pid.equals(pocessId);
	}

	/**
	 * Joins stdout lines with newlines and drops the final one, so lines a and b give "a\nb".
	 * stderr is not read. On failure the text gathered so far, often empty, is returned.
	 */
	public static String processBuild(String command) {
		String output = "";
		int lastIndexOfLineSkip = 0;

		Process process = null;
		BufferedReader reader = null;

		try {
			process = makeProcess(command);

			reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

			String line = null;
			while ((line = reader.readLine()) != null) {
				output += line + "\n";
			}

			if ((lastIndexOfLineSkip = output.lastIndexOf("\n")) != -1) {
				output = output.substring(0, lastIndexOfLineSkip);
			}

			process.waitFor();
		}
		catch (Exception e) {
			logger.error("excute command failed: " + command);
			logger.error(CommonUtility.getPrintStacTraceString(e));
		}
		finally {
			if (reader != null) {
				try {
					reader.close();
				}
				catch (IOException e) {
				}
			}
			if (process != null) {
				process.destroy();
			}
		}

		return output;
	}

	/**
	 * grep treats the command as a basic regular expression. The second grep removes the
	 * pipeline's own grep entry, whose argument line contains grep followed by the command, so
	 * each returned line is another matching process.
	 */
	public static List<String> grepProcessByCmd(String command) {
		List<String> inputList = new ArrayList<String>();
		Process process = null;
		BufferedReader reader = null;
		String excuteCmd = "ps -ef | grep " + shellQuote(command) + " | grep -v " + shellQuote("grep " + command);

		try {
			process = makeProcess(excuteCmd);

			reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

			String line = null;
			while ((line = reader.readLine()) != null) {
				inputList.add(line);
			}

			process.waitFor();
		}
		catch (Exception e) {
			if (logger.isErrorEnabled()) {
				logger.error("excute command failed: " + excuteCmd);
				logger.error(CommonUtility.getPrintStacTraceString(e));
			}
		}
		finally {
			if (reader != null) {
				try {
					reader.close();
				}
				catch (IOException e) {
				}
			}
			if (process != null) {
				process.destroy();
			}
		}

		return inputList;
	}

	/**
	 * Returns stdout one element per line. If interrupted while waiting, it returns the lines read
	 * so far without logging.
	 */
	public static List<String> excuteCommandList(String excuteCmd) {
		List<String> inputList = new ArrayList<String>();
		Process process = null;
		BufferedReader reader = null;

		try {
			process = makeProcess(excuteCmd);

			reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

			String line = null;
			while ((line = reader.readLine()) != null) {
				inputList.add(line);
			}

			process.waitFor();
		}
		catch (InterruptedException e) {
		}
		catch (Exception e) {
			logger.error("excute command failed: " + excuteCmd);
			logger.error(CommonUtility.getPrintStacTraceString(e));
		}
		finally {
			if (reader != null) {
				try {
					reader.close();
				}
				catch (IOException e) {
				}
			}
			if (process != null) {
				process.destroy();
			}
		}

		return inputList;
	}

	/**
	 * Concatenates stdout lines with no separator, so lines a and b become "ab". On a nonzero
	 * exit, interruption or start failure, it returns [Error] followed by the stderr text, or the
	 * exception message when stderr was empty.
	 */
	public static String excuteCommandString(String excuteCmd) {
		Process process = null;
		BufferedReader success_reader = null, error_reader = null;

		StringBuffer successOutput = new StringBuffer();
		StringBuffer errorOutput = new StringBuffer();
		try {
			process = makeProcess(excuteCmd);

			success_reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

			error_reader = new BufferedReader(new InputStreamReader(process.getErrorStream()));

			// stderr is read beside stdout, so a child that fills the stderr pipe does not block.
			BufferedReader errorLines = error_reader;
			// The reader is copied to a separate local because error_reader is assigned twice and
			// so cannot be captured by the lambda. StringBuffer's synchronized appends let this
			// thread write while the caller later reads.
			Thread errorThread = new Thread(() -> errorLines.lines().forEach(errorOutput::append));
			errorThread.start();

			String line = null;
			while ((line = success_reader.readLine()) != null) {
				successOutput.append(line);
			}
			// Joining before the exit check makes errorOutput hold all stderr text when it is
			// logged and returned.
			errorThread.join();

			process.waitFor();

			if (process.exitValue() != 0) { // 0외의 값은 정상종료 아닌경우
				logger.error("fail execute command line. error={}", errorOutput.toString());
				// Thrown only to reach the generic handler below, which builds the [Error] result
				// from errorOutput.
				throw new Exception(errorOutput.toString());
			}
		}
		catch (InterruptedException e) {
			logger.error("InterruptedException Exception failed: " + excuteCmd);
			logger.debug(CommonUtility.getPrintStacTraceString(e));
			successOutput = new StringBuffer("[Error]");
			if (errorOutput.length() > 0) {
				successOutput.append(errorOutput.toString());
			}
			else {
				successOutput.append(e.getMessage());
			}
		}
		catch (Exception e) {
			logger.error("excute command failed: " + excuteCmd);
			logger.debug(CommonUtility.getPrintStacTraceString(e));
			successOutput = new StringBuffer("[Error]");
			if (errorOutput.length() > 0) {
				successOutput.append(errorOutput.toString());
			}
			else {
				successOutput.append(e.getMessage());
			}
		}
		finally {
			if (success_reader != null) {
				try {
					success_reader.close();
				}
				catch (IOException e) {
				}
			}
			if (error_reader != null) {
				try {
					error_reader.close();
				}
				catch (IOException e) {
				}
			}
			if (process != null) {
				process.destroy();
			}
		}

		return successOutput.toString();
	}

	private static Process makeProcess(String command) throws IOException {
		// Running through sh -c lets callers pass pipes, redirections and quoting in one string.
		ProcessBuilder pb = new ProcessBuilder("sh", "-c", command);
		return pb.start();
	}

	private static String shellQuote(String value) {
		return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
	}
}
