/*
 * End-to-end tests that run the MIDlet in MicroEmulator through Phone and start it again on the
 * same record stores to check what it saved. Each test begins with wiped stores, so the first
 * start shows Setup.
 */
package obvavel;

import static obvavel.Phone.*;
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** Start, Setup, navigation and exit, with the MIDlet run in MicroEmulator. */
public class MidletTest {

	@Before
	public void freshPhone() {
		clear();
	}

	@Test
	public void startOpensSetupThenDialWithSavedSettings() throws Exception {
		start();
		assertEquals("Setup", title());
		setup();
		press("cmdCall");
		waitTitle("Dial");
		// A second start on the same stores opens Dial, which shows that the account typed before
		// cmdCall was saved.
		start();
		assertEquals("Dial", title());
		press("cmdSetup");
		waitTitle("Setup");
		assertEquals("alice", text("UserName:"));
		assertEquals("secret", text("Password:"));
		assertEquals("0611", text("My PhoneNumber:"));
	}

	@Test
	public void commandsMoveBetweenScreensAndFieldsAreKept() throws Exception {
		start();
		setup();
		press("cmdSms");
		waitTitle("Prepare SMS");
		type("Sms phonenr", "0622");
		type("Sms message", "hello");
		press("cmdCall");
		waitTitle("Dial");
		type("Phonenr to call:", "0633");
		press("cmdSetup");
		waitTitle("Setup");
		press("cmdSms");
		waitTitle("Prepare SMS");
		press("cmdSetup");
		waitTitle("Setup");
		// After a restart, the fields typed on Dial and Prepare SMS are back, even though both
		// screens were left through several commands.
		start();
		assertEquals("0633", text("Phonenr to call:"));
		press("cmdSms");
		waitTitle("Prepare SMS");
		assertEquals("0622", text("Sms phonenr"));
		assertEquals("hello", text("Sms message"));
	}

	@Test
	public void exitEndsMidletAndKeepsSetup() throws Exception {
		start();
		setup();
		press("cmdExit");
		// running() turns false once the emulator's current MIDlet is no longer ObvaVel.
		waitUntil("MIDlet ended", () -> !running());
		// The restart opens Dial with the account kept, so the fields are also saved on exit.
		start();
		assertEquals("Dial", title());
		press("cmdSetup");
		waitTitle("Setup");
		assertEquals("alice", text("UserName:"));
	}
}
