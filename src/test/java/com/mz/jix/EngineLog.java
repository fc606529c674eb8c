package com.mz.jix;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * What the engine stand-in received: the lines it appends to the file that IXENGINE_LOG names,
 * from the moment this log was made, without their "ixengine: " prefix.
 */
public final class EngineLog
{
	private static final String kPath = System.getenv("IXENGINE_LOG");
	private static final String kPrefix = "ixengine: ";

	private final long _start;

	public EngineLog() {
		_start = new java.io.File(kPath).length();
	}

	public List<String> lines() {
		return read(_start);
	}

	/** The calls received whose text starts with prefix, e.g. "ActivityDelegate.". */
	public List<String> lines(String prefix) {
		List<String> result = new ArrayList<>();
		for (String line : lines()) {
			if (line.startsWith(prefix)) {
				result.add(line);
			}
		}
		return result;
	}

	/** Every call received since the test run began. */
	public static List<String> all() {
		return read(0);
	}

	private static List<String> read(long from) {
		try (RandomAccessFile file = new RandomAccessFile(kPath, "r")) {
			byte[] bytes = new byte[(int) Math.max(0, file.length() - from)];
			file.seek(from);
			file.readFully(bytes);
			List<String> result = new ArrayList<>();
			for (String line : new String(bytes, StandardCharsets.UTF_8).split("\n")) {
				if (line.startsWith(kPrefix)) {
					result.add(line.substring(kPrefix.length()));
				}
			}
			return result;
		} catch (IOException e) {
			return new ArrayList<>();
		}
	}
}
