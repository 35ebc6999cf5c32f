/*
 * A form where the user types a number to dial. It keeps the last entry in the "SelectNumber"
 * record store and starts a call or a balance request through MyWorker. Each menu command is
 * registered with CommandHandler, which navigates by target class name. When a command is chosen,
 * CommandHandler decides first; only if it returns true is the number saved and, for Call or
 * Balance, a request started.
 */
package obvavel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

/**
 * Purpose: to be used for communicator client.
 */
public class SelectNumber extends Form
      implements CommandListener {
   
   
	/**
	 * The SelectNumber constructor. 
	 * @param title
	 * @param items
	 */
	public SelectNumber(String title, Item[] items)	{
  	super(title,items);
  }
/**
 * The SelectNumber constructor. 
 */
  	public SelectNumber(String title) {
  		super(title);
  	}
  
  	/**
  	 * Builds an untitled form, then ndsInit sets the title, commands and field. Any exception from
  	 * ndsInit is discarded, so construction itself never fails.
  	 */
  	public SelectNumber() {
  		this("");
  		try { ndsInit(); } catch(Exception e) { }
  	}
  
  	public static final Command cmdSms = new Command("Sms",Command.SCREEN,0);
  	public static final Command cmdBalance = new Command("Balance",Command.SCREEN,1);
  	public static final Command cmdSetup = new Command("Setup",Command.SCREEN,2);
  	public static final Command cmdExit = new Command("Exit",Command.SCREEN,3);
  	public static final Command cmdCall = new Command("Call",Command.BACK,0);
  	/**
  	 * Holds up to 50 characters. The ANY constraint given here is replaced by PHONENUMBER in
  	 * ndsInit.
  	 */
  	TextField textFieldToDial = new TextField("TextField","",50,TextField.ANY);
  		
  	/**
  	 * Called in the constructor.
  	 * Initializes fields of a form and adds other initialization sections.
  	 */
  	void ndsInit() throws Exception {
  		CommandHandler.getInstance().registerDisplayable(this);
  		setCommandListener(this);
  		
  			setTitle("Dial");
  			addCommand(cmdSetup);
  			CommandHandler.getInstance().registerCommand(cmdSetup,"obvavel.WebCallSettings");
  			addCommand(cmdSms);
  			CommandHandler.getInstance().registerCommand(cmdSms,"obvavel.SendSmsDlg");
  			
  			addCommand(cmdBalance);
  			CommandHandler.getInstance().registerCommand(cmdBalance,"obvavel.RequestDlg");
  			addCommand(cmdExit);
  			// Exit goes through the exit registration instead of naming a screen to show.
  			CommandHandler.getInstance().registerExitCommand(cmdExit,"MIDletExit@7ppye722fvnws===");
  
  			addCommand(cmdCall);
  			CommandHandler.getInstance().registerCommand(cmdCall,"obvavel.RequestDlg");
  			
  			append(textFieldToDial);
  			textFieldToDial.setLabel("Phonenr to call:");
  			textFieldToDial.setConstraints(TextField.PHONENUMBER);
  		
  		// Runs last, after the field is on the form. Its openRecordStore call with create set to
  		// true also makes the store that SaveMyData opens without create.
  		LoadMyData();
  	}

	/**
	 * Writes the field as one UTF string into record 1, adding the record when the store is empty
	 * and overwriting it otherwise. Errors are printed and dropped, so the previous saved number
	 * stays.
	 */
	public void SaveMyData() {
		
		ByteArrayOutputStream baoStream;
		DataOutputStream doStream;
		RecordStore rStore;
	
		try {
			rStore = RecordStore.openRecordStore("SelectNumber", false);
	
			baoStream = new ByteArrayOutputStream( );
	 		doStream = new DataOutputStream( baoStream );
			doStream.writeUTF(textFieldToDial.getString());
			
			byte[] bytes = baoStream.toByteArray();
			if (rStore.enumerateRecords(null, null, false).numRecords() < 1) rStore.addRecord(bytes, 0, bytes.length);
			else rStore.setRecord(1, bytes, 0, bytes.length);
			rStore.closeRecordStore();
		}
		catch (Exception e) {
			e.printStackTrace();
			return;
		}

	}
		
	 /**
	  * An empty store leaves the field empty. On a read error the store is still closed and the
	  * field keeps its current text.
	  */
	 public void LoadMyData() {
		
		ByteArrayInputStream baiStream;
		DataInputStream diStream;
		RecordStore rStore = null;
	
		try {
			rStore = RecordStore.openRecordStore("SelectNumber", true);
			if (rStore.enumerateRecords(null, null, false).numRecords() < 1) {
				rStore.closeRecordStore();
				return;
			}
		
			byte[] bytes = rStore.getRecord(1);
			baiStream = new ByteArrayInputStream(bytes);
			diStream = new DataInputStream(baiStream);
			
		
			textFieldToDial.setString(diStream.readUTF());
			rStore.closeRecordStore();
		}
		catch (Exception e) {
			e.printStackTrace();
			try { if (rStore != null) rStore.closeRecordStore(); } catch (Exception eClose) { }
			return;
		}
	}

	/**
  	 * Called by a system to notify a LISTENER that a Command
  	 * has been invoked.
  	 */
  	public void commandAction(Command command, Displayable displayable) {
  		
  		if( ! CommandHandler.getInstance().handleCommand(command)) return;
		
		// Saving here happens for every handled command, so the typed number survives navigation
		// and restarts.
		SaveMyData();  			
  		
  		if(command == cmdCall) {
			// sToDial must be set before Start, because the call reads it from MyWorker.
			MyWorker.getInstance().sToDial = textFieldToDial.getString();
	        MyWorker.getInstance().Start(Communicator.ComMode_Webcall,"obvavel.SelectNumber");
  		 
  		}
  		// Balance needs no number, so only the mode and the return screen are passed.
  		if(command == cmdBalance) {
  			// Back from the status screen returns here.
  			MyWorker.getInstance().Start(Communicator.ComMode_Balance,"obvavel.SelectNumber");
  		}
  		   		   			
  	}
}
