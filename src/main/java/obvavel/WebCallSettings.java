/*
 * The setup form where the user enters a user name, password and own phone number. It is filled
 * from MyWorker when built, and on commands it copies the fields back to MyWorker, which writes
 * them to its record store. It also offers navigation to the dial and SMS forms and a balance
 * request. It is the first screen when no settings were loaded, so saving here is what lets later
 * launches open the dial form.
 */
package obvavel;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;

public class WebCallSettings extends Form implements CommandListener {

	/**
	 * Two exit commands are added, this EXIT-type key and a SCREEN-type menu entry below, and both
	 * go through the exit registration.
	 */
	public static final Command cmdExitKey = new Command("Exit", Command.EXIT, 0);
  	public static final Command cmdCall = new Command("Call",Command.SCREEN,0);
  	public static final Command cmdSms = new Command("Sms",Command.SCREEN,1);
  	public static final Command cmdBalance = new Command("Balance",Command.SCREEN,2);
	public static final Command cmdExit = new Command("Exit",Command.SCREEN,3);
  	
  	Ticker ticker1 = new Ticker("");
  	
  	TextField textFieldUser = new TextField("TextField","",50,TextField.ANY);
	TextField textFieldPassword = new TextField("TextField","",50,TextField.PASSWORD);
	TextField textFieldMyNumber = new TextField("TextField","",50,TextField.ANY);

	/**
	 * The WebCallSettings constructor. 
	 * @param title
	 * @param items
	 */
	public WebCallSettings(String title, Item[] items) {
		super(title, items);
	}
/**
 * The WebCallSettings constructor. 
 */
	public WebCallSettings(String title) {
		super(title);
	}

	public WebCallSettings() {
		this("");
		try {
			ndsInit();
		} catch (Exception e) {
		}
	}

	/**
	 * Called in the constructor.
	 * Initializes fields of a form and adds other initialization sections.
	 */
	void ndsInit() throws Exception {
  		CommandHandler.getInstance().registerDisplayable(this);
  		setCommandListener(this);
  		
			addCommand(cmdExitKey);
  			CommandHandler.getInstance().registerExitCommand(cmdExitKey,"MIDletExit@7ppye722fvnws===");
  			
  			addCommand(cmdCall);
  			CommandHandler.getInstance().registerCommand(cmdCall,"obvavel.SelectNumber");
  			addCommand(cmdSms);
  			CommandHandler.getInstance().registerCommand(cmdSms,"obvavel.SendSmsDlg");
  			addCommand(cmdBalance);
  			CommandHandler.getInstance().registerCommand(cmdBalance,"obvavel.RequestDlg");
  			addCommand(cmdExit);
  			CommandHandler.getInstance().registerExitCommand(cmdExit,"MIDletExit@7ppye722fvnws===");
  
  			setTitle("Setup");
			setTicker(ticker1);
			append(textFieldUser);
			textFieldUser.setLabel("UserName:");
			append(textFieldPassword);
			textFieldPassword.setLabel("Password:");
		// The password is capped at 32 characters, down from the 50 given at construction.
		textFieldPassword.setMaxSize(32);
		append(textFieldMyNumber);
		textFieldMyNumber.setLabel("My PhoneNumber:");
		textFieldMyNumber.setConstraints(TextField.PHONENUMBER);
		// The own number is also capped at 32 characters and restricted to phone-number input.
		textFieldMyNumber.setMaxSize(32);
		// These values were loaded when MyWorker was first created, which happens before this form
		// is built.
		textFieldUser.setString(MyWorker.getInstance().sUserName);
		textFieldPassword.setString(MyWorker.getInstance().sPassword);
		textFieldMyNumber.setString(MyWorker.getInstance().sMyPhoneNumber);
	}

	public void commandAction(Command command, Displayable displayable) {

		// Even when CommandHandler returns false, the fields are still saved.
		if( ! CommandHandler.getInstance().handleCommand(command)) SaveToMemory();
		else {
			if (command == cmdSms) SaveToMemory();
			if (command == cmdCall) SaveToMemory();
			if (command == cmdExit) SaveToMemory();
			if (command == cmdExitKey) SaveToMemory();
			if(command == cmdBalance) {
				// Saving before Start puts the fields just typed on MyWorker before the balance
				// request begins.
				SaveToMemory();
				MyWorker.getInstance().Start(Communicator.ComMode_Balance,"obvavel.WebCallSettings");
			}
		}		

	}
  
	/**
	 * The server name and port are reset to fixed values on every save, replacing any stored ones.
	 * SaveSettings then writes all five values and sets bSettingsAvailable after a successful
	 * write.
	 */
	public void SaveToMemory() {
		
		MyWorker.getInstance().sServerName = "gsmproxy.obvavel.com";
		MyWorker.getInstance().sPort = "9000";
		MyWorker.getInstance().sUserName= textFieldUser.getString();
		MyWorker.getInstance().sPassword = textFieldPassword.getString();
		MyWorker.getInstance().sMyPhoneNumber = textFieldMyNumber.getString();
		MyWorker.getInstance().SaveSettings();
			
	}

}
