/*
 * Stand-in recorder (test support, not app code): the media that standin.NativeRecorder produces
 * in place of a real recorder's: snapshot images, sound (a generated tone) and the stand-in
 * recording file that the local player plays back.
 *
 * Recording file format (UTF-8 text):
 *   line 1, written when recording starts:  STANDIN-REC <dvrId> <channel> <startEpochMillis>
 *   line 2, appended when recording stops:  END <endEpochMillis> <durationMillis>
 * The times are real epoch milliseconds of what was recorded: for live view the wall clock, the
 * duration being the real time elapsed; for remote playback the play clock's position when
 * recording began, the duration being the media time played (gaps skipped count nothing). The
 * duration is at least one second. A file without its END line plays as one second.
 */
package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.List;

import javax.imageio.ImageIO;

final class Media {

	static final String MAGIC = "STANDIN-REC";

	/** Sound sent to MobileAPI.initAudio / write: mono, 8000 Hz, 16-bit little-endian PCM. */
	static final int AUDIO_CHANNELS = 1;
	static final int AUDIO_RATE = 8000;
	static final int AUDIO_BITS = 16;

	private Media() {
	}

	/** A recording file read back: its ids and its real epoch-millisecond range. */
	static final class Recording {
		final int dvrId;
		final int channel;
		final long startMillis;
		final long endMillis;

		Recording(int dvrId, int channel, long startMillis, long endMillis) {
			this.dvrId = dvrId;
			this.channel = channel;
			this.startMillis = startMillis;
			this.endMillis = endMillis;
		}
	}

	/** Creates the parent directories and writes the header line (replacing any old file). */
	static void startRecording(File file, int dvrId, int channel, long startMillis) throws IOException {
		File parent = file.getAbsoluteFile().getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
		Files.write(file.toPath(), (MAGIC + " " + dvrId + " " + channel + " " + startMillis + "\n")
				.getBytes(StandardCharsets.UTF_8));
	}

	/** Appends the END line. */
	static void finishRecording(File file, long startMillis, long endMillis) throws IOException {
		try (Writer w = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8, StandardOpenOption.APPEND)) {
			w.write("END " + endMillis + " " + (endMillis - startMillis) + "\n");
		}
	}

	/** Reads a recording file; null when it is missing or not a stand-in recording. */
	static Recording readRecording(File file) {
		if (file == null || !file.isFile() || file.length() > 4096) {
			return null;
		}
		try {
			List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
			if (lines.isEmpty()) {
				return null;
			}
			String[] head = lines.get(0).trim().split(" ");
			if (head.length != 4 || !MAGIC.equals(head[0])) {
				return null;
			}
			int dvrId = Integer.parseInt(head[1]);
			int channel = Integer.parseInt(head[2]);
			long start = Long.parseLong(head[3]);
			long end = start + 1000;
			for (int i = 1; i < lines.size(); i++) {
				String[] p = lines.get(i).trim().split(" ");
				if (p.length >= 2 && "END".equals(p[0])) {
					end = Math.max(start + 1, Long.parseLong(p[1]));
				}
			}
			return new Recording(dvrId, channel, start, end);
		} catch (IOException | RuntimeException e) {
			return null;
		}
	}

	/**
	 * Writes a 64x48 JPEG whose colour depends on the device and channel and whose two bars show
	 * the second and the minute of the given time. Returns false when it could not be written.
	 */
	static boolean writeSnapshot(File file, int dvrId, int channel, long epochMillis) {
		if (System.getProperty("java.awt.headless") == null) {
			System.setProperty("java.awt.headless", "true");
		}
		BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		try {
			g.setColor(Color.getHSBColor(((channel * 37 + dvrId * 11) % 100) / 100f, 0.6f, 0.8f));
			g.fillRect(0, 0, 64, 48);
			long seconds = Math.floorDiv(epochMillis, 1000L);
			g.setColor(Color.WHITE);
			g.fillRect((int) Math.floorMod(seconds, 60L), 0, 4, 48);
			g.setColor(Color.BLACK);
			g.fillRect(0, (int) (Math.floorMod(seconds / 60, 60L) * 44 / 60), 64, 4);
		} finally {
			g.dispose();
		}
		try {
			File parent = file.getAbsoluteFile().getParentFile();
			if (parent != null) {
				parent.mkdirs();
			}
			return ImageIO.write(img, "jpg", file);
		} catch (IOException | RuntimeException e) {
			return false;
		}
	}

	/**
	 * A chunk of a sine tone (400 Hz plus 100 Hz per channel), continuing at sample index
	 * firstSample so consecutive chunks join smoothly.
	 */
	static byte[] tone(int channel, long firstSample, int samples) {
		double freq = 400 + 100 * (Math.floorMod(channel, 8));
		byte[] pcm = new byte[samples * 2];
		for (int i = 0; i < samples; i++) {
			double t = (firstSample + i) / (double) AUDIO_RATE;
			short v = (short) Math.round(3000 * Math.sin(2 * Math.PI * freq * t));
			pcm[2 * i] = (byte) v;
			pcm[2 * i + 1] = (byte) (v >> 8);
		}
		return pcm;
	}
}
