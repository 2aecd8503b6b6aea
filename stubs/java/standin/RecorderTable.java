/*
 * Stand-in recorder (test support, not app code): the table of simulated network video recorders
 * that standin.NativeRecorder plays. It is read from a plain text file (stubs/recorders.txt);
 * the format is described at the top of that file and in NativeRecorder.
 */
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** The recorders of one table file. Not thread-safe: NativeRecorder guards it with its lock. */
final class RecorderTable {

	/** One account of a recorder. The password and the rights can change at run time. */
	static final class Account {
		final String user;
		String password;
		boolean admin;
		long previewMask;
		long ptzMask;
		int userPreview;

		Account(String user) {
			this.user = user;
		}
	}

	/** One recorded stretch of a channel on a day, in seconds of the day, end exclusive. */
	static final class Segment {
		final int channel;
		final LocalDate date;
		final int startSec;
		final int endSec;
		final int type;

		Segment(int channel, LocalDate date, int startSec, int endSec, int type) {
			this.channel = channel;
			this.date = date;
			this.startSec = startSec;
			this.endSec = endSec;
			this.type = type;
		}
	}

	/** One recorder (address and port), with its channels, accounts and recordings. */
	static final class Recorder {
		final String address;
		final int port;
		final int channels;
		final String[] names;
		final Map<String, Account> accounts = new LinkedHashMap<>();
		final List<Segment> segments = new ArrayList<>();

		Recorder(String address, int port, int channels, String[] names) {
			this.address = address;
			this.port = port;
			this.channels = channels;
			this.names = names;
		}

		/** The segments of a channel on a day, sorted by start (overlaps are kept as listed). */
		List<Segment> day(int channel, LocalDate date) {
			List<Segment> out = new ArrayList<>();
			for (Segment s : segments) {
				if (s.channel == channel && s.date.equals(date)) {
					out.add(s);
				}
			}
			out.sort((a, b) -> a.startSec != b.startSec ? Integer.compare(a.startSec, b.startSec)
					: Integer.compare(a.endSec, b.endSec));
			return out;
		}
	}

	private final Map<String, Recorder> recorders = new LinkedHashMap<>();

	static String key(String address, int port) {
		return address.trim().toLowerCase(Locale.ROOT) + ":" + port;
	}

	Recorder find(String address, int port) {
		return address == null ? null : recorders.get(key(address, port));
	}

	/** Reads a table file. A missing file gives an empty table (with a warning on stderr). */
	static RecorderTable load(String path) {
		RecorderTable table = new RecorderTable();
		Path file = Paths.get(path);
		if (!Files.isRegularFile(file)) {
			System.err.println("standin: recorder table " + file.toAbsolutePath() + " not found; no recorders");
			return table;
		}
		List<String> lines;
		try {
			lines = Files.readAllLines(file, StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new IllegalStateException("standin: cannot read " + path, e);
		}
		for (int i = 0; i < lines.size(); i++) {
			try {
				table.addLine(lines.get(i));
			} catch (IllegalArgumentException e) {
				throw new IllegalArgumentException(path + ":" + (i + 1) + ": " + e.getMessage(), e);
			}
		}
		return table;
	}

	/**
	 * Adds one table line (blank lines and lines starting with '#' are ignored). The first line of
	 * a recorder fixes its channel count and names; every line adds (or replaces) one account and
	 * adds its recordings.
	 */
	void addLine(String line) {
		String text = line == null ? "" : line.trim();
		if (text.isEmpty() || text.startsWith("#")) {
			return;
		}
		String[] f = text.split("\\s+");
		if (f.length < 10 || f.length > 11) {
			throw new IllegalArgumentException("expected 10 or 11 columns, got " + f.length + ": " + text);
		}
		String address = f[0];
		int port = parseInt(f[1], "port");
		int channels = parseInt(f[5], "channel count");
		if (channels < 1 || channels > 64) {
			throw new IllegalArgumentException("channel count out of 1..64: " + f[5]);
		}
		Recorder rec = recorders.get(key(address, port));
		if (rec == null) {
			String[] names = new String[channels];
			String[] given = "-".equals(f[6]) ? new String[0] : f[6].split(",", -1);
			for (int c = 0; c < channels; c++) {
				names[c] = c < given.length && !given[c].isEmpty() ? given[c] : "CH" + (c + 1);
			}
			rec = new Recorder(address, port, channels, names);
			recorders.put(key(address, port), rec);
		}
		Account acc = new Account(f[2]);
		acc.password = f[3];
		acc.admin = parseFlag(f[4], "admin");
		acc.previewMask = parseMask(f[7], "preview mask");
		acc.ptzMask = parseMask(f[8], "PTZ mask");
		acc.userPreview = parseFlag(f[9], "user-preview flag") ? 1 : 0;
		rec.accounts.put(acc.user, acc);
		if (f.length == 11 && !"-".equals(f[10])) {
			for (String item : f[10].split(";")) {
				if (!item.isEmpty()) {
					rec.segments.add(parseSegment(item, rec.channels));
				}
			}
		}
	}

	/** ch@YYYY-MM-DD@HH:MM:SS-HH:MM:SS[@type] */
	private static Segment parseSegment(String item, int channels) {
		String[] p = item.split("@");
		if (p.length < 3 || p.length > 4) {
			throw new IllegalArgumentException("bad recording '" + item + "', want ch@YYYY-MM-DD@HH:MM:SS-HH:MM:SS@type");
		}
		int ch = parseInt(p[0], "recording channel");
		if (ch < 0 || ch >= channels) {
			throw new IllegalArgumentException("recording channel out of range: " + item);
		}
		LocalDate date;
		try {
			date = LocalDate.parse(p[1]);
		} catch (RuntimeException e) {
			throw new IllegalArgumentException("bad recording date: " + item);
		}
		String[] span = p[2].split("-");
		if (span.length != 2) {
			throw new IllegalArgumentException("bad recording times: " + item);
		}
		int start = parseTime(span[0]);
		int end = parseTime(span[1]);
		if (end <= start) {
			throw new IllegalArgumentException("recording ends before it starts: " + item);
		}
		int type = p.length == 4 ? parseInt(p[3], "recording type") : 1;
		return new Segment(ch, date, start, end, type);
	}

	private static int parseTime(String hms) {
		String[] p = hms.split(":");
		if (p.length != 3) {
			throw new IllegalArgumentException("bad time " + hms);
		}
		int h = parseInt(p[0], "hour");
		int m = parseInt(p[1], "minute");
		int s = parseInt(p[2], "second");
		if (h < 0 || h > 23 || m < 0 || m > 59 || s < 0 || s > 59) {
			throw new IllegalArgumentException("bad time " + hms);
		}
		return h * 3600 + m * 60 + s;
	}

	private static int parseInt(String s, String what) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("bad " + what + ": " + s);
		}
	}

	private static boolean parseFlag(String s, String what) {
		if ("1".equals(s)) {
			return true;
		}
		if ("0".equals(s)) {
			return false;
		}
		throw new IllegalArgumentException("bad " + what + " (want 1 or 0): " + s);
	}

	private static long parseMask(String s, String what) {
		String hex = s.startsWith("0x") || s.startsWith("0X") ? s.substring(2) : s;
		try {
			return Long.parseUnsignedLong(hex, 16);
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("bad " + what + " (hex): " + s);
		}
	}
}
