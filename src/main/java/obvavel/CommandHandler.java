package obvavel;

import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * Singleton navigator: each screen registers under its class name, and each command under the
 * screen it makes current, or as a command that ends the MIDlet.
 */
public class CommandHandler {

	/**
	 * Created on the first getInstance; initialize must run before start or handleCommand, since
	 * both use midlet.
	 */
	private static CommandHandler commandHandler = null;
	private MIDlet midlet;
	private Hashtable displayables = new Hashtable();
	private Hashtable targets = new Hashtable();
	private Hashtable exitCommands = new Hashtable();

	public static CommandHandler getInstance() {
		if (commandHandler == null)
			commandHandler = new CommandHandler();
		return commandHandler;
	}

	public void initialize(MIDlet midlet) {
		this.midlet = midlet;
	}

	public void start(Displayable displayable) {
		Display.getDisplay(midlet).setCurrent(displayable);
	}

	public void registerDisplayable(Displayable displayable) {
		// Keyed by full class name, so a second screen of one class replaces the first, and a
		// command target must be that same class name.
		displayables.put(displayable.getClass().getName(), displayable);
	}

	/**
	 * A command registered again gets the new target.
	 */
	public void registerCommand(Command command, String sTarget) {
		targets.put(command, sTarget);
	}

	/**
	 * The exit string is kept as it is given.
	 */
	public void registerExitCommand(Command command, String sExit) {
		exitCommands.put(command, sExit);
	}

	public void unregisterCommand(Command command) {
		targets.remove(command);
		exitCommands.remove(command);
	}

	/**
	 * Returns false for a command with no registration. An exit command ends the MIDlet and
	 * returns true, so the caller still saves its fields.
	 */
	public boolean handleCommand(Command command) {
		// Exit is checked first, so a command in both tables ends the MIDlet instead of changing
		// screen.
		if (exitCommands.containsKey(command)) {
			midlet.notifyDestroyed();
			return true;
		}
		String sTarget = (String) targets.get(command);
		if (sTarget == null) return false;
		Display.getDisplay(midlet).setCurrent((Displayable) displayables.get(sTarget));
		return true;
	}
}
