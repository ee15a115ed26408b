/*
 * Exposes shared stdout and stderr PrintStreams built directly on the process file descriptors,
 * plus thin print helpers that write through OUT or through a given stream.
 */
package com.zoho.dbanalyzer.io;

import java.io.BufferedOutputStream;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;

public class ConsoleOut {
	
	public static final PrintStream OUT;
	public static final PrintStream ERR;
	
	static {
		FileOutputStream fdOut = new FileOutputStream(FileDescriptor.out);
	    BufferedOutputStream bos = new BufferedOutputStream(fdOut, 128);
		// Autoflush is on, so println flushes and lines are not held in the 128-byte buffer.
		OUT = new PrintStream(bos, true);
		
		FileOutputStream fdErr = new FileOutputStream(FileDescriptor.err);
		BufferedOutputStream bosErr = new BufferedOutputStream(fdErr, 128);
		ERR = new PrintStream(bosErr, true);
	}
	
	public static void print(String msg) {
		OUT.print(msg);
	}
	
	public static void println(String msg) {
		OUT.println(msg);
	}
	
	public static void println(PrintStream stream, String msg) {
		stream.println(msg);
	}
}
