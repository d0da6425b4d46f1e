/*
 * Runnable that drains a stream line by line into the log at info level, decoding with the
 * platform default charset, until end of stream. The reader, and the stream with it, is closed on
 * exit, and a read failure is logged rather than thrown.
 */
package com.branonor.radius.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Copies each line of a child process output into the log until the stream ends.
 */
public class LogStreamReader implements Runnable {

	private static final Logger LOGGER = LoggerFactory.getLogger(LogStreamReader.class);

	private final InputStream inputStream;

	public LogStreamReader(InputStream inputStream) {
		this.inputStream = inputStream;
	}

	@Override
	public void run() {
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, Charset.defaultCharset()))) {
			String line;
			while ((line = reader.readLine()) != null) {
				LOGGER.info(line);
			}
		} catch (IOException e) {
			LOGGER.error("Failed to read the process output", e);
		}
	}
}
