/*
 * Stand-in (test support, not app code) for the native client library libRSIOSNet and the
 * networked video recorders it talks to. stubs/native/rsiosnet.c forwards every native method of
 * com.dallatia.rxcam.MobileAPI to the static method of the same name here, with the same Java
 * arguments; this class simulates the recorders listed in a table file and reports back through
 * MobileAPI's static callbacks (update, requestRender, initAudio, write) as the real library does.
 *
 * Table file: system property "standin.table", default "stubs/recorders.txt" (relative to the
 * working directory). One account per line, columns separated by blanks:
 *   address port user password admin channels names previewMask ptzMask userPreview [recordings]
 *   - admin: 1 or 0; channels: channel count (1..64);
 *   - names: comma list without blanks ("Door,Yard") or "-" for CH1..CHn;
 *   - previewMask, ptzMask: hex, bit 0 = channel 0 ("3f" or "0x3f");
 *   - userPreview: 1, or 0 when the account may not preview at all;
 *   - recordings: "-" or items joined by ';', each ch@YYYY-MM-DD@HH:MM:SS-HH:MM:SS[@type]
 *     (channel 0-based, times of the day in the JVM's zone, end exclusive, type default 1).
 *   Lines starting with '#' and blank lines are ignored. A recorder (address:port) may have
 *   several lines, one per account: the first line fixes its channel count and names, every line
 *   adds its account and its recordings.
 *
 * Threads and units: every callback goes out from one daemon thread ("standin-recorder"), never
 * inside the native call. One-shot messages (login result, stream opened, search done) follow a
 * call after 20-60 ms. Periodic work (renders, sound, play clocks)
 * runs on a 100 ms tick of the same thread. Clocks run in real time (java.time, which Robolectric
 * does not replace). getPlayTime returns the play position as the JVM zone's wall-clock time
 * written as if it were UTC, in epoch microseconds (RemoteVideoPlayActivity divides by 1000 and
 * reads the fields in UTC); getLocalTime/getLocalRange return real epoch microseconds.
 */
package standin;

import com.dallatia.rxcam.MobileAPI;
import com.dallatia.rxcam.network.ChannelParam;
import com.dallatia.rxcam.network.DeviceProperty;
import com.dallatia.rxcam.network.PlayInfo;
import com.dallatia.rxcam.network.SearchChannelObject;
import com.dallatia.rxcam.network.UserRightParam;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.DateTimeException;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class NativeRecorder {

	/** Message types and codes (see Intents and PlayInfo). */
	static final int TYPE_LOGIN = 0, TYPE_LIVE = 1, TYPE_PLAY = 2;
	static final int LOGIN_OK = 5, LOGIN_NO_USER = 7, LOGIN_BAD_PASSWORD = 8, LOGIN_FAIL = 9;
	static final int LIVE_OPENED = 15, LIVE_LOADING = 16;
	static final int PLAY_CLOSED = 22, PLAY_OPENED = 26, PLAY_FAILED = 27;
	static final int SEARCH_MONTH_DONE = 207, SEARCH_DAY_DONE = 208;

	static final long LIVE_RENDER_MS = 500, PLAY_RENDER_MS = 500, LOCAL_RENDER_MS = 200;
	static final long AUDIO_CHUNK_MS = 200, TICK_MS = 100, LOCAL_STEP_MS = 40;

	/** Real time. System.currentTimeMillis would be Robolectric's fake clock in the sandbox. */
	private static final Clock CLOCK = Clock.systemUTC();

	private static final Object LOCK = new Object();

	private NativeRecorder() {
	}

	// ------------------------------------------------------------------ state (guarded by LOCK)

	private static final class Session {
		final String address;
		final int port;
		final String user;

		Session(String address, int port, String user) {
			this.address = address;
			this.port = port;
			this.user = user;
		}
	}

	/** A live session resolved against the current table. */
	private static final class Ctx {
		final RecorderTable.Recorder rec;
		final RecorderTable.Account acc;

		Ctx(RecorderTable.Recorder rec, RecorderTable.Account acc) {
			this.rec = rec;
			this.acc = acc;
		}
	}

	/** Sound of one stream: muted until told otherwise (mute 0 = sound on). */
	private static final class Audio {
		boolean muted = true;
		boolean initSent;
		long samples;
		long lastWrite;

		void setMute(int mute) {
			muted = mute != 0;
			if (muted) {
				initSent = false;
			}
		}
	}

	/** A recording file being written. */
	private static final class Rec {
		final File file;
		final long startMillis;
		final long startReal;
		double playedAtStart; // playback: media time played when recording began

		Rec(File file, long startMillis, long startReal) {
			this.file = file;
			this.startMillis = startMillis;
			this.startReal = startReal;
		}
	}

	private static final class LiveStream {
		final int id, ch;
		boolean active = true, opened;
		long lastRender;
		final Audio audio = new Audio();
		Rec rec;

		LiveStream(int id, int ch) {
			this.id = id;
			this.ch = ch;
		}
	}

	/** Remote playback: a clock over the merged recorded spans of one day, skipping the gaps. */
	private static final class PlayStream {
		final int id, ch;
		boolean active = true, opened, paused, ended;
		LocalDate date;
		List<long[]> spans; // merged [startMs, endMs) of the day, clipped to the requested end
		int cur;
		double pos; // ms of the day
		double played; // media ms played so far (gaps skipped count nothing)
		long anchor;
		double speed = 1;
		long lastRender;
		final Audio audio = new Audio();
		Rec rec;

		PlayStream(int id, int ch) {
			this.id = id;
			this.ch = ch;
		}

		void advance(long now) {
			if (!paused && !ended) {
				double step = (now - anchor) * speed;
				pos += step;
				played += step;
			}
			anchor = now;
			while (!ended) {
				long[] span = spans.get(cur);
				if (pos < span[1]) {
					break;
				}
				if (cur + 1 < spans.size()) {
					double over = pos - span[1];
					cur++;
					pos = spans.get(cur)[0] + over;
				} else {
					pos = span[1];
					ended = true;
				}
			}
		}

		long epochMillis() {
			return date.atStartOfDay().plus(Duration.ofMillis((long) pos)).atZone(ZoneId.systemDefault())
					.toInstant().toEpochMilli();
		}

		long wallAsUtcMicros() {
			return (date.toEpochDay() * 86_400_000L + (long) pos) * 1000L;
		}
	}

	private static final class LocalPlayer {
		final int dvrId, channel;
		final long start, end; // real epoch ms
		double pos;
		long anchor;
		double speed = 1;
		boolean paused, ended, endSent;
		long lastRender;
		final Audio audio = new Audio();

		LocalPlayer(Media.Recording r, long now) {
			dvrId = r.dvrId;
			channel = r.channel;
			start = r.startMillis;
			end = r.endMillis;
			pos = start;
			anchor = now;
		}

		void advance(long now) {
			if (!paused && !ended) {
				pos += (now - anchor) * speed;
				if (pos >= end) {
					pos = end;
					ended = true;
				}
			}
			anchor = now;
		}
	}

	private static RecorderTable table;
	private static final Map<Integer, Session> sessions = new HashMap<>();
	private static final Map<Long, LiveStream> lives = new LinkedHashMap<>();
	private static final Map<Long, PlayStream> plays = new LinkedHashMap<>();
	private static final Map<Long, List<RecorderTable.Segment>> searches = new HashMap<>();
	private static final Map<Integer, Integer> lastSearchChannel = new HashMap<>();
	private static LocalPlayer local;
	private static final List<String> ptzLog = new ArrayList<>();
	private static final List<String> messageLog = new ArrayList<>();
	private static int nextOwnId = 1000;
	/** Bumped by reset() and destroy(): one-shot messages of an older generation are dropped. */
	private static volatile int generation;

	// ------------------------------------------------------------------ worker thread

	private static ScheduledExecutorService worker;

	private static synchronized ScheduledExecutorService worker() {
		if (worker == null) {
			final ClassLoader loader = NativeRecorder.class.getClassLoader();
			worker = Executors.newSingleThreadScheduledExecutor(r -> {
				Thread t = new Thread(r, "standin-recorder");
				t.setDaemon(true);
				t.setContextClassLoader(loader);
				return t;
			});
			worker.scheduleWithFixedDelay(NativeRecorder::tick, TICK_MS, TICK_MS, TimeUnit.MILLISECONDS);
		}
		return worker;
	}

	/** Runs a one-shot task on the worker after delayMs, unless reset()/destroy() came between. */
	private static void post(long delayMs, Runnable task) {
		final int gen = generation;
		worker().schedule(() -> {
			try {
				boolean current;
				synchronized (LOCK) {
					current = gen == generation;
				}
				if (current) {
					task.run();
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}, delayMs, TimeUnit.MILLISECONDS);
	}

	private static long now() {
		return CLOCK.millis();
	}

	private static long key(int id, int ch) {
		return ((long) id << 32) | (ch & 0xffffffffL);
	}

	// Callbacks. They run on the worker thread, outside LOCK, and never throw.

	private static void sendUpdate(int type, int code, int ch, int p1, int p2) {
		synchronized (LOCK) {
			messageLog.add(type + "," + code + "," + ch + "," + p1 + "," + p2);
		}
		try {
			MobileAPI.update(type, code, ch, p1, p2);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	private static void sendRender(int id, int ch) {
		try {
			MobileAPI.requestRender(id, ch);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	private static void sendInitAudio() {
		try {
			MobileAPI.initAudio(Media.AUDIO_CHANNELS, Media.AUDIO_RATE, Media.AUDIO_BITS);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	private static void sendAudio(byte[] pcm) {
		try {
			MobileAPI.write(pcm, 0, pcm.length);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/** Adds the sound due for a playing, unmuted stream to out (called under LOCK). */
	private static void audioDue(Audio a, int channel, long now, List<Runnable> out) {
		if (a.muted || now - a.lastWrite < AUDIO_CHUNK_MS) {
			return;
		}
		if (!a.initSent) {
			a.initSent = true;
			out.add(NativeRecorder::sendInitAudio);
		}
		int samples = (int) (Media.AUDIO_RATE * AUDIO_CHUNK_MS / 1000);
		final byte[] pcm = Media.tone(channel, a.samples, samples);
		a.samples += samples;
		a.lastWrite = now;
		out.add(() -> sendAudio(pcm));
	}

	/** The periodic work: renders, sound, play clocks and their ends. Never throws (that would stop it). */
	private static void tick() {
		try {
			tickOnce();
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	private static void tickOnce() {
		List<Runnable> out = new ArrayList<>();
		synchronized (LOCK) {
			long now = now();
			for (LiveStream s : lives.values()) {
				if (!s.opened) {
					continue;
				}
				if (now - s.lastRender >= LIVE_RENDER_MS) {
					s.lastRender = now;
					final int id = s.id, ch = s.ch;
					out.add(() -> sendRender(id, ch));
				}
				audioDue(s.audio, s.ch, now, out);
			}
			for (Iterator<PlayStream> it = plays.values().iterator(); it.hasNext();) {
				PlayStream p = it.next();
				p.advance(now);
				final int id = p.id, ch = p.ch;
				if (p.ended) {
					it.remove();
					p.active = false;
					finishPlayRecord(p);
					out.add(() -> sendUpdate(TYPE_PLAY, PLAY_CLOSED, ch, id, 0));
					continue;
				}
				if (!p.opened || p.paused) {
					continue;
				}
				if (now - p.lastRender >= PLAY_RENDER_MS) {
					p.lastRender = now;
					out.add(() -> sendRender(id, ch));
				}
				audioDue(p.audio, p.ch, now, out);
			}
			LocalPlayer l = local;
			if (l != null) {
				l.advance(now);
				if (l.ended) {
					if (!l.endSent) {
						l.endSent = true;
						out.add(() -> sendUpdate(PlayInfo.PlayMsgMediaEnd.getValue(), 0, 0, 0, 0));
					}
				} else if (!l.paused) {
					if (now - l.lastRender >= LOCAL_RENDER_MS) {
						l.lastRender = now;
						out.add(() -> sendRender(0, 0));
					}
					audioDue(l.audio, l.channel, now, out);
				}
			}
		}
		for (Runnable r : out) {
			r.run();
		}
	}

	// ------------------------------------------------------------------ helpers (under LOCK)

	private static RecorderTable table() {
		if (table == null) {
			table = RecorderTable.load(System.getProperty("standin.table", "stubs/recorders.txt"));
		}
		return table;
	}

	private static Ctx ctx(int id) {
		Session s = sessions.get(id);
		if (s == null) {
			return null;
		}
		RecorderTable.Recorder rec = table().find(s.address, s.port);
		RecorderTable.Account acc = rec == null ? null : rec.accounts.get(s.user);
		return acc == null ? null : new Ctx(rec, acc);
	}

	private static Ctx ctx(int id, int ch) {
		Ctx c = ctx(id);
		return c == null || ch < 0 || ch >= c.rec.channels ? null : c;
	}

	private static boolean bit(long mask, int ch) {
		return ch >= 0 && ch < 64 && ((mask >>> ch) & 1L) != 0;
	}

	private static void finishLiveRecord(LiveStream s) {
		Rec r = s.rec;
		s.rec = null;
		if (r != null) {
			long elapsed = Math.max(1000L, now() - r.startReal);
			finish(r, r.startMillis + elapsed);
		}
	}

	private static void finishPlayRecord(PlayStream p) {
		Rec r = p.rec;
		p.rec = null;
		if (r != null) {
			long length = Math.max(1000L, (long) (p.played - r.playedAtStart));
			finish(r, r.startMillis + length);
		}
	}

	private static void finish(Rec r, long endMillis) {
		try {
			Media.finishRecording(r.file, r.startMillis, endMillis);
		} catch (IOException e) {
			System.err.println("standin: cannot finish recording " + r.file + ": " + e);
		}
	}

	private static Rec startRec(String path, int dvrId, int ch, long startMillis) {
		if (path == null || path.isEmpty()) {
			return null;
		}
		File file = new File(path);
		try {
			Media.startRecording(file, dvrId, ch, startMillis);
			return new Rec(file, startMillis, now());
		} catch (IOException e) {
			System.err.println("standin: cannot write recording " + path + ": " + e);
			return null;
		}
	}

	private static void stopLive(long k) {
		LiveStream s = lives.remove(k);
		if (s != null) {
			s.active = false;
			finishLiveRecord(s);
		}
	}

	private static void stopPlay(long k) {
		PlayStream p = plays.remove(k);
		if (p != null) {
			p.advance(now());
			p.active = false;
			finishPlayRecord(p);
		}
	}

	/** Stops the streams of one session (all when id is null). */
	private static void stopStreams(Integer id) {
		for (Long k : new ArrayList<>(lives.keySet())) {
			if (id == null || lives.get(k).id == id) {
				stopLive(k);
			}
		}
		for (Long k : new ArrayList<>(plays.keySet())) {
			if (id == null || plays.get(k).id == id) {
				stopPlay(k);
			}
		}
	}

	private static void stopAll() {
		stopStreams(null);
		local = null;
		sessions.clear();
		searches.clear();
		lastSearchChannel.clear();
		generation++;
	}

	private static double rate(int speed) {
		return speed < 0 ? 1.0 / -speed : speed == 0 ? 1.0 : speed;
	}

	// ------------------------------------------------------------------ life cycle

	public static int init() {
		worker();
		return 0;
	}

	public static int initP2P(String uid) {
		return 0;
	}

	/** Stops all streams, recordings and the local player and forgets all sessions. */
	public static void destroy() {
		synchronized (LOCK) {
			stopAll();
		}
	}

	public static int cpuSupportNeon() {
		return 0;
	}

	// Renderer stand-in: draws nothing.
	public static void render(int width, int height) {
	}

	public static void setFocusedView(int x, int y) {
	}

	public static void opengl2Init() {
	}

	public static void snapshotCapture() {
	}

	public static void releaseSnapshotCapture() {
	}

	public static void setNativeMediaMode(int mode) {
	}

	// ------------------------------------------------------------------ login

	/**
	 * device = {address, port, user, password}. Returns the session id at once (sessionId, or an
	 * own id from 1000 up when it is not positive); about 50 ms later sends
	 * update(0, code, 0, id, id) with 5 success, 7 unknown user, 8 wrong password, 9 no recorder.
	 */
	public static int login(String[] device, int sessionId, int type) {
		if (device == null || device.length < 4 || device[0] == null || device[1] == null
				|| device[2] == null || device[3] == null) {
			return -1;
		}
		final int id;
		synchronized (LOCK) {
			id = sessionId > 0 ? sessionId : nextOwnId++;
		}
		final String address = device[0].trim();
		final String portText = device[1].trim();
		final String user = device[2];
		final String password = device[3];
		post(50, () -> {
			int code;
			synchronized (LOCK) {
				int port = -1;
				try {
					port = Integer.parseInt(portText);
				} catch (NumberFormatException e) {
					// no recorder listens there
				}
				RecorderTable.Recorder rec = table().find(address, port);
				RecorderTable.Account acc = rec == null ? null : rec.accounts.get(user);
				if (rec == null) {
					code = LOGIN_FAIL;
				} else if (acc == null) {
					code = LOGIN_NO_USER;
				} else if (!acc.password.equals(password)) {
					code = LOGIN_BAD_PASSWORD;
				} else {
					code = LOGIN_OK;
				}
				if (code == LOGIN_OK) {
					sessions.put(id, new Session(address, port, user));
				} else if (sessions.remove(id) != null) {
					stopStreams(id);
				}
			}
			sendUpdate(TYPE_LOGIN, code, 0, id, id);
		});
		return id;
	}

	public static int loginOut(int id) {
		synchronized (LOCK) {
			stopStreams(id);
			searches.keySet().removeIf(k -> (int) (k >> 32) == id);
			lastSearchChannel.remove(id);
			return sessions.remove(id) != null ? 0 : -1;
		}
	}

	public static int getDeviceProperty(int id, DeviceProperty property) {
		synchronized (LOCK) {
			return ctx(id) != null ? 0 : -1;
		}
	}

	public static int isAdmin(int id) {
		synchronized (LOCK) {
			Ctx c = ctx(id);
			return c == null ? -1 : c.acc.admin ? 1 : 0;
		}
	}

	/** Sets the session account's password (kept until reset()); 1 done, 0 null password, -1 no session. */
	public static int resetUserPassword(int id, String newPassword) {
		synchronized (LOCK) {
			Ctx c = ctx(id);
			if (c == null) {
				return -1;
			}
			if (newPassword == null) {
				return 0;
			}
			c.acc.password = newPassword;
			return 1;
		}
	}

	public static int getUserRight(int id, UserRightParam right) {
		synchronized (LOCK) {
			Ctx c = ctx(id);
			if (c == null || right == null) {
				return -1;
			}
			right.UserPreview = c.acc.userPreview;
			right.PreviewChannel = c.acc.previewMask;
			right.PtzControlChannel = c.acc.ptzMask;
			return 0;
		}
	}

	// ------------------------------------------------------------------ channels

	public static int getChannelNum(int id) {
		synchronized (LOCK) {
			Ctx c = ctx(id);
			return c == null ? -1 : c.rec.channels;
		}
	}

	/** The channel names in UTF-8, separated by one '\0' byte (no trailing one); null without session. */
	public static byte[] getChannelName(int id) {
		synchronized (LOCK) {
			Ctx c = ctx(id);
			return c == null ? null : String.join("\0", c.rec.names).getBytes(StandardCharsets.UTF_8);
		}
	}

	public static int getParam(int id, int ch, ChannelParam param) {
		synchronized (LOCK) {
			Ctx c = ctx(id, ch);
			if (c == null || param == null) {
				return -1;
			}
			param.name = c.rec.names[ch];
			return 0;
		}
	}

	/** Stores param.name as the channel's name (kept until reset()). */
	public static int setParam(int id, int ch, ChannelParam param) {
		synchronized (LOCK) {
			Ctx c = ctx(id, ch);
			if (c == null || param == null || param.name == null) {
				return -1;
			}
			c.rec.names[ch] = param.name;
			return 0;
		}
	}

	// ------------------------------------------------------------------ ptz

	public static int ptzControl(int id, int ch, int command, int p1, int p2, int p3) {
		synchronized (LOCK) {
			if (ctx(id, ch) == null) {
				return -1;
			}
			ptzLog.add(id + "," + ch + "," + command + "," + p1 + "," + p2 + "," + p3);
			return 0;
		}
	}

	// ------------------------------------------------------------------ live view

	/**
	 * -1 without session, for a channel out of range, for an account with UserPreview 0 or a
	 * channel outside its preview mask (nothing is sent then). Else 0, then update(1, 16, ch, id, 0)
	 * (loading), update(1, 15, ch, id, 0) (opened) and requestRender(id, ch) every 500 ms.
	 */
	public static int liveStart(int id, int ch) {
		final LiveStream s;
		synchronized (LOCK) {
			Ctx c = ctx(id, ch);
			if (c == null || c.acc.userPreview == 0 || !bit(c.acc.previewMask, ch)) {
				return -1;
			}
			stopLive(key(id, ch));
			s = new LiveStream(id, ch);
			lives.put(key(id, ch), s);
		}
		post(20, () -> {
			synchronized (LOCK) {
				if (!s.active) {
					return;
				}
			}
			sendUpdate(TYPE_LIVE, LIVE_LOADING, ch, id, 0);
		});
		post(60, () -> {
			synchronized (LOCK) {
				if (!s.active) {
					return;
				}
				s.opened = true;
			}
			sendUpdate(TYPE_LIVE, LIVE_OPENED, ch, id, 0);
		});
		return 0;
	}

	public static int liveStop(int id, int ch) {
		synchronized (LOCK) {
			boolean had = lives.containsKey(key(id, ch));
			stopLive(key(id, ch));
			return had ? 0 : -1;
		}
	}

	/** mute 0 = sound on, anything else = muted. */
	public static int liveMute(int id, int ch, int mute) {
		synchronized (LOCK) {
			LiveStream s = lives.get(key(id, ch));
			if (s == null) {
				return -1;
			}
			s.audio.setMute(mute);
			return 0;
		}
	}

	public static int liveStartRecord(int id, int ch, String path) {
		synchronized (LOCK) {
			LiveStream s = lives.get(key(id, ch));
			if (s == null) {
				return -1;
			}
			finishLiveRecord(s);
			s.rec = startRec(path, id, ch, now());
			return s.rec != null ? 0 : -1;
		}
	}

	public static int liveStopRecord(int id, int ch) {
		synchronized (LOCK) {
			LiveStream s = lives.get(key(id, ch));
			if (s == null || s.rec == null) {
				return -1;
			}
			finishLiveRecord(s);
			return 0;
		}
	}

	// ------------------------------------------------------------------ remote playback

	/**
	 * Arguments as SCDevice's callers pass them: (dvrId, channel, year, month, day, hour, minute,
	 * second, endHour, endMinute, endSecond). Plays from the start time when it lies in a recorded
	 * span, else from the next span's start, up to the end time (inclusive second).
	 */
	public static int playStart(int id, int ch, int year, int month, int day, int hour, int minute,
			int second, int endHour, int endMinute, int endSecond) {
		return play(false, id, ch, year, month, day, hour, minute, second, endHour, endMinute, endSecond);
	}

	/** Same arguments as playStart; moves a running stream (or starts one). */
	public static int playSeek(int id, int ch, int year, int month, int day, int hour, int minute,
			int second, int endHour, int endMinute, int endSecond) {
		return play(true, id, ch, year, month, day, hour, minute, second, endHour, endMinute, endSecond);
	}

	private static int play(boolean seek, int id, int ch, int year, int month, int day, int hour,
			int minute, int second, int endHour, int endMinute, int endSecond) {
		final PlayStream p;
		synchronized (LOCK) {
			Ctx c = ctx(id, ch);
			if (c == null) {
				return -1;
			}
			long k = key(id, ch);
			PlayStream old = plays.get(k);
			if (!seek || old == null) {
				stopPlay(k);
				old = null;
			}
			LocalDate date = null;
			try {
				date = LocalDate.of(year, month, day);
			} catch (DateTimeException e) {
				// no such day: nothing recorded
			}
			long startMs = (hour * 3600L + minute * 60L + second) * 1000L;
			long limit = Math.min(86_400_000L, (endHour * 3600L + endMinute * 60L + endSecond + 1) * 1000L);
			List<long[]> spans = new ArrayList<>();
			if (date != null) {
				for (RecorderTable.Segment s : c.rec.day(ch, date)) {
					long start = s.startSec * 1000L;
					long end = Math.min(s.endSec * 1000L, limit);
					if (end <= start || end <= startMs) {
						continue;
					}
					long[] last = spans.isEmpty() ? null : spans.get(spans.size() - 1);
					if (last != null && start <= last[1]) {
						last[1] = Math.max(last[1], end);
					} else {
						spans.add(new long[] { start, end });
					}
				}
			}
			if (spans.isEmpty()) {
				post(30, () -> sendUpdate(TYPE_PLAY, PLAY_FAILED, ch, id, 0));
				return -1;
			}
			p = old != null ? old : new PlayStream(id, ch);
			if (old != null) {
				p.advance(now()); // settle the clock before moving it
				finishPlayRecord(p);
			}
			p.date = date;
			p.spans = spans;
			p.cur = 0;
			p.pos = Math.max(startMs, spans.get(0)[0]);
			p.anchor = now();
			p.ended = false;
			p.opened = false;
			plays.put(k, p);
		}
		post(30, () -> {
			synchronized (LOCK) {
				if (!p.active) {
					return;
				}
				p.opened = true;
			}
			sendUpdate(TYPE_PLAY, PLAY_OPENED, ch, id, 0);
		});
		return 0;
	}

	public static int playPause(int id, int ch) {
		synchronized (LOCK) {
			PlayStream p = plays.get(key(id, ch));
			if (p == null) {
				return -1;
			}
			p.advance(now());
			p.paused = true;
			return 0;
		}
	}

	public static int playResume(int id, int ch) {
		synchronized (LOCK) {
			PlayStream p = plays.get(key(id, ch));
			if (p == null) {
				return -1;
			}
			p.advance(now());
			p.paused = false;
			return 0;
		}
	}

	public static int playStop(int id, int ch) {
		synchronized (LOCK) {
			boolean had = plays.containsKey(key(id, ch));
			stopPlay(key(id, ch));
			return had ? 0 : -1;
		}
	}

	/** mute 0 = sound on, anything else = muted. */
	public static void playMute(int id, int ch, int mute) {
		synchronized (LOCK) {
			PlayStream p = plays.get(key(id, ch));
			if (p != null) {
				p.audio.setMute(mute);
			}
		}
	}

	/** speed n > 0 plays n times as fast, n < 0 at 1/|n| speed. */
	public static void playFF(int id, int ch, int speed) {
		synchronized (LOCK) {
			PlayStream p = plays.get(key(id, ch));
			if (p != null) {
				p.advance(now());
				p.speed = rate(speed);
			}
		}
	}

	public static int playRecordStart(int id, int ch, String path) {
		synchronized (LOCK) {
			PlayStream p = plays.get(key(id, ch));
			if (p == null) {
				return -1;
			}
			p.advance(now());
			finishPlayRecord(p);
			p.rec = startRec(path, id, ch, p.epochMillis());
			if (p.rec == null) {
				return -1;
			}
			p.rec.playedAtStart = p.played;
			return 0;
		}
	}

	public static int playRecordStop(int id, int ch) {
		synchronized (LOCK) {
			PlayStream p = plays.get(key(id, ch));
			if (p == null || p.rec == null) {
				return -1;
			}
			p.advance(now());
			finishPlayRecord(p);
			return 0;
		}
	}

	/** Play position: wall-clock time of the JVM's zone written as UTC, epoch microseconds; 0 when none. */
	public static long getPlayTime(int id, int ch) {
		synchronized (LOCK) {
			PlayStream p = plays.get(key(id, ch));
			if (p == null) {
				return 0;
			}
			p.advance(now());
			return p.wallAsUtcMicros();
		}
	}

	/**
	 * Keeps the channel's segments of that day for searchDayDetail and sends
	 * update(2, 208, ch, id, 0). The type argument is not used: every type is returned.
	 */
	public static int searchDay(int id, int ch, int year, int month, int day, int type) {
		synchronized (LOCK) {
			Ctx c = ctx(id, ch);
			if (c == null) {
				return -1;
			}
			LocalDate date;
			try {
				date = LocalDate.of(year, month, day);
			} catch (DateTimeException e) {
				return -1;
			}
			searches.put(key(id, ch), c.rec.day(ch, date));
			lastSearchChannel.put(id, ch);
		}
		post(30, () -> sendUpdate(TYPE_PLAY, SEARCH_DAY_DONE, ch, id, 0));
		return 0;
	}

	/** The segments found by the last searchDay of (id, ch), in start order; empty when none. */
	public static SearchChannelObject[] searchDayDetail(int id, int ch) {
		synchronized (LOCK) {
			List<RecorderTable.Segment> found = searches.get(key(id, ch));
			if (found == null) {
				return new SearchChannelObject[0];
			}
			SearchChannelObject[] out = new SearchChannelObject[found.size()];
			for (int i = 0; i < out.length; i++) {
				RecorderTable.Segment s = found.get(i);
				SearchChannelObject o = new SearchChannelObject();
				o.type = s.type;
				o.startHour = s.startSec / 3600;
				o.startMin = s.startSec / 60 % 60;
				o.startSec = s.startSec % 60;
				o.endHour = s.endSec / 3600;
				o.endMin = s.endSec / 60 % 60;
				o.endSec = s.endSec % 60;
				out[i] = o;
			}
			return out;
		}
	}

	/**
	 * Arguments as the callers pass them: (dvrId, year, month). For the channel playing back on the
	 * session (the latest started), else the last searched one, else 0: sends
	 * update(2, 207, ch, id, mask) with bit i set when day i + 1 has a recording.
	 */
	public static int searchMonth(int id, int year, int month) {
		final int ch;
		final int mask;
		synchronized (LOCK) {
			Ctx c = ctx(id);
			if (c == null || month < 1 || month > 12) {
				return -1;
			}
			int chosen = lastSearchChannel.getOrDefault(id, 0);
			for (PlayStream p : plays.values()) {
				if (p.id == id) {
					chosen = p.ch; // insertion order: the last one is the latest started
				}
			}
			int m = 0;
			for (RecorderTable.Segment s : c.rec.segments) {
				if (s.channel == chosen && s.date.getYear() == year && s.date.getMonthValue() == month) {
					m |= 1 << (s.date.getDayOfMonth() - 1);
				}
			}
			ch = chosen;
			mask = m;
		}
		post(30, () -> sendUpdate(TYPE_PLAY, SEARCH_MONTH_DONE, ch, id, mask));
		return 0;
	}

	// ------------------------------------------------------------------ snapshot

	/**
	 * Writes a 64x48 JPEG at path (type is not used) from a running live or playback stream of
	 * (id, ch), or for id 0 from the local player. 1 written, 0 nothing to capture, -1 write error.
	 */
	public static int snapshot(int id, int ch, String path, int type) {
		int dvrId = id, channel = ch;
		long time;
		synchronized (LOCK) {
			if (path == null || path.isEmpty()) {
				return -1;
			}
			LiveStream s = lives.get(key(id, ch));
			PlayStream p = plays.get(key(id, ch));
			if (s != null) {
				time = now();
			} else if (p != null) {
				p.advance(now());
				time = p.epochMillis();
			} else if (id == 0 && local != null) {
				local.advance(now());
				time = (long) local.pos;
				dvrId = local.dvrId;
				channel = local.channel;
			} else {
				return 0;
			}
		}
		return Media.writeSnapshot(new File(path), dvrId, channel, time) ? 1 : -1;
	}

	// ------------------------------------------------------------------ local playback

	/** Plays a stand-in recording file: 1 started, -1 missing or not a stand-in recording. */
	public static int localStart(String path) {
		Media.Recording r = path == null ? null : Media.readRecording(new File(path));
		synchronized (LOCK) {
			if (r == null) {
				return -1;
			}
			local = new LocalPlayer(r, now());
			worker();
			return 1;
		}
	}

	public static int localStop() {
		synchronized (LOCK) {
			boolean had = local != null;
			local = null;
			return had ? 0 : -1;
		}
	}

	public static int localPause() {
		synchronized (LOCK) {
			if (local == null) {
				return -1;
			}
			local.advance(now());
			local.paused = true;
			return 0;
		}
	}

	public static int localResume() {
		synchronized (LOCK) {
			if (local == null) {
				return -1;
			}
			local.advance(now());
			local.paused = false;
			return 0;
		}
	}

	/** speed n > 0 plays n times as fast, n < 0 at 1/|n| speed. */
	public static int localPlayFF(int speed) {
		synchronized (LOCK) {
			if (local == null) {
				return -1;
			}
			local.advance(now());
			local.speed = rate(speed);
			return 0;
		}
	}

	/** One frame (40 ms) forward while paused: 0 done, -1 not paused or no player. */
	public static int localStep() {
		synchronized (LOCK) {
			if (local == null || !local.paused) {
				return -1;
			}
			local.pos = Math.min(local.end, local.pos + LOCAL_STEP_MS);
			return 0;
		}
	}

	/** Moves to seekTime (epoch microseconds, clamped to the range). */
	public static int localSeek(long seekTime) {
		synchronized (LOCK) {
			if (local == null) {
				return -1;
			}
			local.advance(now());
			local.pos = Math.max(local.start, Math.min(local.end, seekTime / 1000.0));
			if (local.pos < local.end) {
				local.ended = false;
				local.endSent = false;
			}
			return 0;
		}
	}

	/** mute 0 = sound on, anything else = muted. */
	public static void localPlayMute(int mute) {
		synchronized (LOCK) {
			if (local != null) {
				local.audio.setMute(mute);
			}
		}
	}

	/** Current position, real epoch microseconds; 0 without a player. */
	public static long getLocalTime() {
		synchronized (LOCK) {
			if (local == null) {
				return 0;
			}
			local.advance(now());
			return (long) local.pos * 1000L;
		}
	}

	/** range[0] = start, range[1] = end, real epoch microseconds: 0, or -1 without a player. */
	public static int getLocalRange(long[] range) {
		synchronized (LOCK) {
			if (local == null || range == null || range.length < 2) {
				return -1;
			}
			range[0] = local.start * 1000L;
			range[1] = local.end * 1000L;
			return 0;
		}
	}

	// ------------------------------------------------------------------ test hooks

	/** Adds one table line (same format as the file) to the current table. */
	public static void addRecorder(String line) {
		synchronized (LOCK) {
			table().addLine(line);
		}
	}

	/**
	 * Clears all runtime state (sessions, streams, searches, local player, PTZ and message logs,
	 * password and channel-name changes) and reloads the table from "standin.table". One-shot
	 * messages still pending are dropped.
	 */
	public static void reset() {
		synchronized (LOCK) {
			stopAll();
			ptzLog.clear();
			messageLog.clear();
			nextOwnId = 1000;
			table = null;
			table();
		}
	}

	/** PTZ commands received, oldest first, each "dvrId,channel,command,p1,p2,p3". */
	public static List<String> ptzLog() {
		synchronized (LOCK) {
			return new ArrayList<>(ptzLog);
		}
	}

	/** update(...) messages sent, oldest first, each "type,msgType,channel,dvrId,value". */
	public static List<String> messageLog() {
		synchronized (LOCK) {
			return new ArrayList<>(messageLog);
		}
	}

	public static boolean isLiveRunning(int id, int ch) {
		synchronized (LOCK) {
			return lives.containsKey(key(id, ch));
		}
	}

	/** True when the live stream is muted or does not run. */
	public static boolean isLiveMuted(int id, int ch) {
		synchronized (LOCK) {
			LiveStream s = lives.get(key(id, ch));
			return s == null || s.audio.muted;
		}
	}

	public static boolean isLiveRecording(int id, int ch) {
		synchronized (LOCK) {
			LiveStream s = lives.get(key(id, ch));
			return s != null && s.rec != null;
		}
	}

	public static boolean isPlaybackRunning(int id, int ch) {
		synchronized (LOCK) {
			return plays.containsKey(key(id, ch));
		}
	}

	public static boolean isPlayPaused(int id, int ch) {
		synchronized (LOCK) {
			PlayStream p = plays.get(key(id, ch));
			return p != null && p.paused;
		}
	}

	/** True when the playback stream is muted or does not run. */
	public static boolean isPlayMuted(int id, int ch) {
		synchronized (LOCK) {
			PlayStream p = plays.get(key(id, ch));
			return p == null || p.audio.muted;
		}
	}

	/** True when the local player is muted or there is none. */
	public static boolean isLocalMuted() {
		synchronized (LOCK) {
			return local == null || local.audio.muted;
		}
	}
}
