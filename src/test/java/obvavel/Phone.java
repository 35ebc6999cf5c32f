package obvavel;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's window-less Headless with file record stores under
 * target/phone-home, and works its screens as a user would.
 */
class Phone {

	static final File HOME = new File("target/phone-home");

	/** Deletes the record stores, as on a phone that never ran the MIDlet. */
	static void clear() {
		// Must match where start points user.home, under which the file record stores are kept.
		delete(new File(HOME, ".microemulator"));
	}

	private static void delete(File file) {
		File[] files = file.listFiles();
		// Children go first, because a directory that still has entries is not deleted.
		if (files != null)
			for (File f : files) delete(f);
		file.delete();
	}

	/** Starts the MIDlet (its classes loaded afresh) and waits for its first screen. */
	static void start() {
		// Set before every start so the record stores of this run stay under HOME.
		System.setProperty("user.home", HOME.getAbsolutePath());
		// The wait passes only once a new MIDlet instance is current, not while the previous one
		// is still shown.
		final MIDlet before = MIDletBridge.getCurrentMIDlet();
		Headless.main(new String[] {"--rms", "file", "obvavel.ObvaVel"});
		waitUntil("MIDlet started", () -> MIDletBridge.getCurrentMIDlet() != before && screen() != null);
	}

	static boolean running() {
		return MIDletBridge.getCurrentMIDlet().getClass().getName().equals("obvavel.ObvaVel");
	}

	static Displayable screen() {
		return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
	}

	static String title() {
		return screen().getTitle();
	}

	/** A key press on the running screen's own Command, named by its field. */
	static void press(String command) throws Exception {
		Displayable screen = screen();
		// get(null) needs a public static field on the screen's class; commandAction then runs on
		// the test thread, so later screen changes are awaited with waitTitle or waitStatus.
		Command c = (Command) screen.getClass().getField(command).get(null);
		((CommandListener) screen).commandAction(c, screen);
	}

	static void waitTitle(final String title) {
		waitUntil("screen " + title, () -> title.equals(title()));
	}

	static TextField field(String label) {
		Form form = (Form) screen();
		for (int i = 0; i < form.size(); i++)
			if (label.equals(form.get(i).getLabel())) return (TextField) form.get(i);
		throw new AssertionError("no field " + label + " on " + form.getTitle());
	}

	/** Fills Setup with the account that the stand-in is started with in the README. */
	static void setup() {
		type("UserName:", "alice");
		type("Password:", "secret");
		type("My PhoneNumber:", "0611");
	}

	static void type(String label, String text) {
		field(label).setString(text);
	}

	static String text(String label) {
		return field(label).getString();
	}

	/** The texts of the screen's StringItems, a line each. */
	static String status() {
		Form form = (Form) screen();
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < form.size(); i++)
			if (form.get(i) instanceof StringItem) s.append(((StringItem) form.get(i)).getText()).append('\n');
		return s.toString();
	}

	static void waitStatus(final String text) {
		waitUntil("status " + text, () -> status().contains(text));
	}

	/** The labels of the commands on the screen. */
	static List<String> commands() {
		List<String> labels = new ArrayList<String>();
		try {
			// Relies on a declared getCommands in MicroEmulator's Displayable that returns a
			// Vector; a missing one ends in AssertionError.
			Method m = Displayable.class.getDeclaredMethod("getCommands");
			m.setAccessible(true);
			for (Object c : (Vector<?>) m.invoke(screen())) labels.add(((Command) c).getLabel());
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		return labels;
	}

	static void waitUntil(String what, BooleanSupplier done) {
		// Polled every 50 ms for at most 10 s; the failure names the screen and its status lines.
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				Displayable s = screen();
				throw new AssertionError("timed out waiting for " + what + "; on "
						+ (s == null ? "no screen" : s.getTitle() + ": " + (s instanceof Form ? status() : "")));
			}
			try { Thread.sleep(50); } catch (InterruptedException e) { throw new AssertionError(e); }
		}
	}
}
