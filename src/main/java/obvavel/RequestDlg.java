package obvavel;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.Ticker;

/**
 * Purpose: to be used for communicator client.
 */
public class RequestDlg extends Form      implements CommandListener {
	
	/**
	 * Cancel and Close share type and priority. Only one of them is on the form at a time, tracked
	 * by bCloseButtonActive.
	 */
	public static final Command commandCancel = new Command("Cancel",Command.SCREEN,0);

	public static final Command commandClose = new Command("Close",Command.SCREEN,0);

	Ticker ticker1 = new Ticker("");
	StringItem stringStatus = new StringItem("StringItem","N/A",StringItem.PLAIN);
	StringItem stringATariff = new StringItem(" ","",StringItem.PLAIN);
	StringItem stringBTariff = new StringItem(" ","",StringItem.PLAIN);
	private boolean bCloseButtonActive;
	private String sBackMenu = "obvavel.SelectNumber";

	/**
	 * The RequestDlg constructor. 
	 * @param title
	 */
	public RequestDlg(String title) {
		super(title);
	}

  public RequestDlg(String title, Item[] items)	{
  	super(title,items);
  }
/**
 * The RequestDlg constructor. 
 */
	public RequestDlg() {
		this("");
		// Exceptions from ndsInit are swallowed, so a failure leaves the form partly set up.
		try { ndsInit(); } catch(Exception e) { }
	}

	/**
	 * Called in the constructor.
	 * Initializes fields of a form and adds other initialization sections.
	 */
	void ndsInit() throws Exception {
		CommandHandler.getInstance().registerDisplayable(this);
		setCommandListener(this);

		addCommand(commandCancel);
		CommandHandler.getInstance().registerCommand(commandCancel,sBackMenu);
		setTicker(ticker1);
		append(stringStatus);
		stringStatus.setLabel("");
		stringStatus.setText("");
		append(stringATariff);
		append(stringBTariff);
	    
		// Makes this form the one MyWorker reports progress to. It must run before MyWorker.Start
		// is called.
		MyWorker.getInstance().SetLogScreen(this);
		
		bCloseButtonActive = false;		
	
	}
	
	/**
	 * Re-registers Cancel so that it navigates back to the screen that started the request.
	 */
	public  void SetNameAndBackMenu(String sName, String sBack) {
		setTitle(sName);
		sBackMenu = sBack;
		CommandHandler.getInstance().unregisterCommand(commandCancel);
		CommandHandler.getInstance().registerCommand(commandCancel,sBackMenu);
	}
	
	public	 void ChangeCancelToCloseKey() {
   	
   		// The guard makes repeated calls harmless: progress callbacks may each ask for Close.
   		if (bCloseButtonActive) return;
   		if (commandCancel == null) return;
   		removeCommand(commandCancel);
		CommandHandler.getInstance().unregisterCommand(commandCancel);
   		addCommand(commandClose);
		CommandHandler.getInstance().registerCommand(commandClose,sBackMenu);

   		bCloseButtonActive = true;
   	
 	}
	
	/**
	 * Cancel is registered with the fixed target "obvavel.SelectNumber". A following
	 * SetNameAndBackMenu call overrides it.
	 */
	public	 void RevertToCancelKey() {
   	
   		if (! bCloseButtonActive) return;
	
   		removeCommand(commandClose);
		CommandHandler.getInstance().unregisterCommand(commandClose);
   		addCommand(commandCancel);
		CommandHandler.getInstance().registerCommand(commandCancel,"obvavel.SelectNumber");
   		bCloseButtonActive = false;
   		stringATariff.setText("");
   		stringBTariff.setText("");
   	
 	}
	
	/**
	 * Called by a system to notify a LISTENER that a Command
	 * has been invoked.
	 */
	public void commandAction(Command command, Displayable displayable) {
		// A Cancel whose Stop returns false stays on the screen and swaps in Close. Only a
		// successful stop navigates back.
		if((command == commandCancel) && (! MyWorker.getInstance().Stop())) {
			ChangeCancelToCloseKey();
			return;
		} 
		
		// Close also calls Stop, and ignores the result, before navigating.
		if(command == commandClose) MyWorker.getInstance().Stop();
		
		CommandHandler.getInstance().handleCommand(command);
	}
}
