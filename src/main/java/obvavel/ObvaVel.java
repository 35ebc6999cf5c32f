/*
 * Starts the app by opening the dial screen when stored settings were loaded, and the setup screen
 * otherwise.
 */
package obvavel;

import javax.microedition.midlet.MIDlet;

public class ObvaVel extends MIDlet {

	/**
	 * The four forms are built when the MIDlet is constructed, so they register with
	 * CommandHandler and the worker reads its settings before startApp runs.
	 */
	WebCallSettings webCallSettings = new WebCallSettings();
	RequestDlg requestDlg = new RequestDlg();
	SelectNumber selectNumber = new SelectNumber();
	SendSmsDlg sendSmsDlg = new SendSmsDlg();

	public void startApp() {
		CommandHandler.getInstance().initialize(this);
		if (MyWorker.getInstance().AreSettingsAvailable()) {
			CommandHandler.getInstance().start(selectNumber);
		} else {
			CommandHandler.getInstance().start(webCallSettings);
		}
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
	}

}
