/*
 * End-to-end tests of calls, SMS and balance requests, with the MIDlet in MicroEmulator talking to
 * GsmProxy, which runs as a separate java process for the account alice, secret and 5.00. Each
 * test wipes the record stores and fills Setup first, and the process is killed after each test.
 * Results are read from the status texts and command labels on screen and from GsmProxy's log
 * file.
 */
package obvavel;

import static obvavel.Phone.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Calls, SMS and balance against the gsm proxy stand-in, stubs/GsmProxy.java. */
public class ServerTest {

	private static final File LOG = new File("target/gsmproxy.log");
	private Process proxy;

	@Before
	public void startPhone() throws Exception {
		clear();
		start();
		setup();
	}

	@After
	public void stopProxy() throws Exception {
		if (proxy != null) {
			proxy.destroy();
			proxy.waitFor();
		}
	}

	/** Starts the stand-in with the account alice / secret / 5.00 as the README says. */
	private void startProxy() throws Exception {
		// Removes the old log so that a listening line from an earlier run cannot end the wait
		// early.
		LOG.delete();
		// Runs the source file with the compiled project classes on the classpath, so that both
		// sides code messages with the same GsmMessages; all output goes to the log.
		proxy = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", "target/classes", "stubs/GsmProxy.java", "alice", "secret", "5.00")
				.redirectErrorStream(true).redirectOutput(LOG).start();
		// Also stops waiting if the process dies, so the assertion below fails with the log of a
		// failed start.
		waitUntil("stand-in listening", () -> !proxy.isAlive() || log().contains("listening"));
		assertTrue(log(), proxy.isAlive());
	}

	private static String log() {
		try {
			// Any read error gives an empty log, which the waits treat as not yet written.
			return new String(Files.readAllBytes(LOG.toPath()));
		} catch (Exception e) {
			return "";
		}
	}

	private static void call(String number) throws Exception {
		press("cmdCall");
		waitTitle("Dial");
		type("Phonenr to call:", number);
		press("cmdCall");
		waitTitle("Call status");
	}

	@Test
	public void callShowsProgressTariffsAndEndCause() throws Exception {
		startProxy();
		call("0622");
		waitStatus("Connected");
		// Tariffs of 50000 and 120000 per 60 seconds, at a millionth per unit, show as 5 and 12
		// cents a minute.
		assertTrue(status(), status().contains("Your side:5 ct/min\nRemote side:12 ct/min"));
		// After the progress states and a watchdog round, GsmProxy waits 3 seconds and ends the
		// call as the other party, and Close is then the only command.
		waitStatus("Other party ended");
		assertEquals(Arrays.asList("Close"), commands());
		press("commandClose");
		waitTitle("Dial");
	}

	@Test
	public void cancelEndsCall() throws Exception {
		startProxy();
		call("0622");
		waitStatus("Connected");
		press("commandCancel");
		// The request text and Close appear at once, and the end cause follows after GsmProxy's
		// half-second pause.
		assertTrue(status(), status().startsWith("Cancel call requested"));
		assertEquals(Arrays.asList("Close"), commands());
		waitStatus("You ended the call");
	}

	@Test
	public void smsIsChargedAndEmptyDestinationFails() throws Exception {
		startProxy();
		press("cmdSms");
		waitTitle("Prepare SMS");
		type("Sms phonenr", "0622");
		type("Sms message", "hello");
		press("cmdSend");
		waitTitle("SMS status");
		// One part costs 150000, shown as 0.15, so the balance then drops from 5.00 to 4.85.
		waitStatus("Sms delivered, charge 0.15");
		press("commandClose");
		waitTitle("Prepare SMS");
		press("cmdBalance");
		waitStatus("Balance = 4.85");
		press("commandClose");
		waitTitle("Prepare SMS");
		// 160 chars, one of them not ASCII, still make one part: (160 + 159) / 160 is 1, so the
		// charge is again 0.15.
		StringBuilder text = new StringBuilder("h\u00e9llo");
		while (text.length() < 160) text.append('x');
		type("Sms message", text.toString());
		press("cmdSend");
		waitStatus("Sms delivered, charge 0.15");
		assertTrue(log(), log().contains("160 characters"));
		press("commandClose");
		waitTitle("Prepare SMS");
		// An empty destination gets the invalid-number end cause, shown after the failure text.
		type("Sms phonenr", "");
		press("cmdSend");
		waitStatus("Sms delivery failed Destination number is invalid");
	}

	@Test
	public void cancelOfSecondSmsReturnsToPrepareSms() throws Exception {
		startProxy();
		press("cmdSms");
		waitTitle("Prepare SMS");
		type("Sms phonenr", "0622");
		press("cmdSend");
		waitStatus("Sms delivered");
		press("commandClose");
		waitTitle("Prepare SMS");
		// Sends again and cancels while the result is awaited, which returns straight to Prepare
		// SMS.
		press("cmdSend");
		waitStatus("Sms request sent, wait result");
		press("commandCancel");
		waitTitle("Prepare SMS");
	}

	@Test
	public void balanceFromEachScreenAndWrongPassword() throws Exception {
		startProxy();
		// Each pair is a command and the title of the screen it opens; Close must return to the
		// screen the balance was asked from.
		String[][] screens = {{"cmdCall", "Dial"}, {"cmdSms", "Prepare SMS"}, {"cmdSetup", "Setup"}};
		for (String[] screen : screens) {
			press(screen[0]);
			waitTitle(screen[1]);
			press("cmdBalance");
			waitTitle("Request balance");
			waitStatus("Balance = 5.00");
			press("commandClose");
			waitTitle(screen[1]);
		}
		// Setup is the last screen of the loop, so the wrong password is used at once, with no
		// restart.
		type("Password:", "wrong");
		press("cmdBalance");
		waitStatus("Wrong username/password");
	}

	@Test
	public void noServerShowsConnectionError() throws Exception {
		// No GsmProxy is started, so the connection fails and its error is shown along with Close.
		call("0622");
		waitUntil("Close", () -> commands().contains("Close"));
		assertTrue(status(), status().contains("Connection refused"));
	}
}
