/*
 * Runs a command line through the platform shell and returns its standard output as text. exec
 * rejects null or empty input, generateCommand prefixes bash or cmd by OS name, and myExec starts
 * the process, drains stderr on a separate thread, and collects trimmed stdout lines.
 */
package com.brimemex.op.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class RuntimeUtil {

	/**
	 * For example, "ls" on Linux becomes "/bin/bash -c ls"; a null or empty command throws
	 * IllegalArgumentException.
	 */
	public static String exec(String command) throws Exception{
		check(command);
		String finalCommand =  generateCommand(command);
		return myExec(finalCommand);
	}
	
	

	private static String generateCommand(String srcCommand) {
		
		String linuxCommand = "/bin/bash -c ";
		String windowsCommand = "cmd /c ";
		
		if(isWindows()){
			windowsCommand += srcCommand;
			return windowsCommand;
		}
		
		linuxCommand += srcCommand;
		return linuxCommand;
				
	}



	private static boolean isWindows() {
		String wintype = System.getProperty("os.name");
		// An os.name such as "Windows 10" contains "indow"; every other OS gets bash.
		return wintype.indexOf("indow") != -1;
	}


	private static String myExec(String commands) throws Exception {

		Runtime runtime = Runtime.getRuntime();
		
		StringBuilder result = new StringBuilder();
				
		// The shell and its switch, then the whole command as one argument.
		Process process = runtime.exec(commands.split(" ", 3));
		
		String tempLine = null;
		
		// Standard error is read to its end on another thread, so a full pipe never blocks the command.
		final BufferedReader errorReader = new BufferedReader(new InputStreamReader(process.getErrorStream(),"UTF-8"));
		new Thread(new Runnable() {
			public void run() {
				try {
					while (errorReader.readLine() != null) {
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();

		BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(),"UTF-8"));

		while ((tempLine = reader.readLine()) != null) {
			result.append(tempLine.trim());
			result.append(System.getProperty("line.separator"));
		}
		// The exit code is never checked, so a failing command still returns whatever it printed.
		process.destroy();
		// This trim drops the trailing separator; a command with no output yields an empty string.
		return  result.toString().trim();
	}

	private static void check(String command) throws Exception {
		if(command == null || command.isEmpty()){
			throw new IllegalArgumentException();
		}
	}
	

	
	
}
