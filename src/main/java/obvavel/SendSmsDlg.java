/*
 * A form for writing an SMS: a destination number and a message. Both are kept in the "SendSmsDlg"
 * record store between uses. Send copies both to MyWorker and starts an SMS request, and Balance
 * starts a balance request. The other commands are handled by CommandHandler, which navigates by
 * target class name. As on the dial form, CommandHandler runs first, and its false result stops
 * both the save and any request.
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

public class SendSmsDlg extends Form
      implements CommandListener {
  
  	/**
  	 * The SendSmsDlg constructor. 
  	 * @param title
  	 * @param items
  	 */
  	public SendSmsDlg(String title, Item[] items)	{
  	  super(title,items);
  	}
  	/**
  	 * The SendSmsDlg constructor. 
  	 */
  	public SendSmsDlg(String title) {
  		super(title);
  	}
  
  	/**
  	 * Builds an untitled form, then ndsInit sets the title, fields and commands. Any exception
  	 * from ndsInit is discarded.
  	 */
  	public SendSmsDlg() {
  		this("");
  		try { ndsInit(); } catch(Exception e) { }
  	}
  
  	/**
  	 * Send is the only Back-type command here, so it sits apart from the Screen-type menu entries.
  	 */
  	public static final Command cmdSend = new Command("Send",Command.BACK,0);
  	/**
  	 * Call here only navigates to the dial form. It starts no request itself.
  	 */
  	public static final Command cmdCall = new Command("Call",Command.SCREEN,0);
  	public static final Command cmdBalance = new Command("Balance",Command.SCREEN,1);
  	public static final Command cmdSetup = new Command("Setup",Command.SCREEN,2);
  	public static final Command cmdExit = new Command("Exit",Command.SCREEN,3);
  	
  	/**
  	 * The destination accepts up to 32 characters as a phone number.
  	 */
  	TextField stringSMSdestination = new TextField("Sms phonenr","",32,TextField.PHONENUMBER);
  	/**
  	 * The message holds up to 160 characters of any kind.
  	 */
  	TextField stringSMS = new TextField("Sms message","",160,TextField.ANY);
  		
  	/**
  	 * Called in the constructor.
  	 * Initializes fields of a form and adds other initialization sections.
  	 */
  	void ndsInit() throws Exception {
  		CommandHandler.getInstance().registerDisplayable(this);
  		setCommandListener(this);
  		
  			setTitle("Prepare SMS");
  			append(stringSMSdestination);
  			append(stringSMS);
  			addCommand(cmdSend);
  			// Send targets the status form, which then shows the progress of the SMS request.
  			CommandHandler.getInstance().registerCommand(cmdSend,"obvavel.RequestDlg");
  			addCommand(cmdSetup);
  			CommandHandler.getInstance().registerCommand(cmdSetup,"obvavel.WebCallSettings");
  			addCommand(cmdCall);
  			CommandHandler.getInstance().registerCommand(cmdCall,"obvavel.SelectNumber");
  			addCommand(cmdBalance);
  			CommandHandler.getInstance().registerCommand(cmdBalance,"obvavel.RequestDlg");
  			addCommand(cmdExit);
  			// Exit goes through the exit registration instead of naming a screen.
  			CommandHandler.getInstance().registerExitCommand(cmdExit,"MIDletExit@7ppye722fvnws===");
  
  		// Runs after both fields are appended. Opening with create set to true also makes the
  		// store that SaveMyData opens without create.
  		LoadMyData();
		
  	}
  
  	/**
  	 * Writes the destination and then the message as two UTF strings in record 1. The record is
  	 * added when the store is empty and overwritten otherwise, and errors are printed and dropped.
  	 */
  	public void SaveMyData() {
		
		ByteArrayOutputStream baoStream;
		DataOutputStream doStream;
		RecordStore rStore;
	
		try {
			rStore = RecordStore.openRecordStore("SendSmsDlg", false);
	
			baoStream = new ByteArrayOutputStream( );
	 		doStream = new DataOutputStream( baoStream );
			doStream.writeUTF(stringSMSdestination.getString());
			doStream.writeUTF(stringSMS.getString());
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
	  * Reads the two strings in the order SaveMyData writes them. If the second read fails, the
	  * destination is already set and the message keeps its current text.
	  */
	 public void LoadMyData() {
		
		ByteArrayInputStream baiStream;
		DataInputStream diStream;
		RecordStore rStore = null;
	
		try {
			rStore = RecordStore.openRecordStore("SendSmsDlg", true);
			if (rStore.enumerateRecords(null, null, false).numRecords() < 1) {
				rStore.closeRecordStore();
				return;
			}
		
			byte[] bytes = rStore.getRecord(1);
			baiStream = new ByteArrayInputStream(bytes);
			diStream = new DataInputStream(baiStream);
			
		
			stringSMSdestination.setString(diStream.readUTF());
			stringSMS.setString(diStream.readUTF());
			rStore.closeRecordStore();
		}
		catch (Exception e) {
			e.printStackTrace();
			try { if (rStore != null) rStore.closeRecordStore(); } catch (Exception eClose) { }
			return;
		}
	}


	public void commandAction(Command command, Displayable displayable) {
   	
		// A false result from CommandHandler ends the handling here, with nothing saved or
		// started.
		if( ! CommandHandler.getInstance().handleCommand(command)) return;
		// Saving on every handled command keeps the draft when the user moves to another screen.
		SaveMyData();
		if (command == cmdSend) {
			// Both destination and message must be on MyWorker before Start reads them.
			MyWorker.getInstance().sToDial = stringSMSdestination.getString();
			MyWorker.getInstance().sSms = stringSMS.getString();
			MyWorker.getInstance().Start(Communicator.ComMode_Sms,"obvavel.SendSmsDlg");

			
		}
		// Passing this form as the back target returns the user here from the status screen.
		if(command == cmdBalance) {				
			MyWorker.getInstance().Start(Communicator.ComMode_Balance,"obvavel.SendSmsDlg");
		}
  			   			
  	}
  
}
