/*
 * Holds the account settings and the pending request data in one shared instance. It stores the
 * settings in the "VsnWebCallMidlet" record store and drives a Communicator, relaying its progress
 * to the status form. Dialogs fill fields such as sToDial and sSms, then call Start, which
 * prepares the RequestDlg registered through SetLogScreen and hands the mode to the Communicator.
 * The Communicator reports back through the CommDisplay callbacks, which write to that same form,
 * so SetLogScreen must run before Start or any callback. Settings are loaded once in the
 * constructor and written by SaveSettings as five strings in the same order.
 */
package obvavel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

public class MyWorker implements CommunicatorCallback { 

  String sServerName = new String();
  String sPort = new String();
  String sUserName = new String();
  String sPassword = new String();
  String sMyPhoneNumber = new String();
  String sToDial = new String();
  String sMd5Hash = new String();
  String sSms = new String();
  long uiCallId;
  int iWxxProduct = 125;
  int iCdrBrand = 324;
  int iCdrProduct = 100;
  
  /**
   * True only after all five settings were read or a save succeeded. ObvaVel uses it to choose the
   * first screen.
   */
  boolean bSettingsAvailable;
  
  private static MyWorker	myWorker = null;
  private Communicator comm;
  private RequestDlg statusDlg = null;
  	
  /**
   * Creates the instance on the first call, and later calls return that same one, so every form
   * reads and writes the same fields.
   */
  public static MyWorker getInstance()
  {
  	if (myWorker == null)
  		myWorker = new MyWorker();


  	return myWorker;

  }
  
  public MyWorker(){
	  comm = new Communicator(this);
	  // The defaults are set before ReadFromMemory, so a stored record overrides them. With no
	  // record they remain.
	  sServerName = "gsmproxy.obvavel.com";
	  sPort = "9000";
	  ReadFromMemory();
  }

  public void CalcMd5Hash(){
  	// Hashes the decimal text of the call id followed by the password. For example, uiCallId 42
  	// and password "pw" hash the string "42pw", so uiCallId must be set first.
  	sMd5Hash = MD5.getHashString(new StringBuffer(String.valueOf(uiCallId)).append(sPassword).toString());
  }

  public void SetLogScreen(RequestDlg myDlg) {
     statusDlg = myDlg;
  }
   
  /**
   * iComMode is Communicator's ComMode_Webcall, ComMode_Sms or ComMode_Balance. Any other value
   * leaves the title and back target unchanged. sCallingDlg becomes the screen Cancel or Close
   * returns to. SetLogScreen must have run first.
   */
  public void Start(int iComMode, String sCallingDlg){
	
	// Reverting must come first. It registers Cancel with a fixed target, and the
	// SetNameAndBackMenu call below then replaces that target with sCallingDlg.
	statusDlg.RevertToCancelKey();

	if (iComMode == Communicator.ComMode_Webcall) {
		statusDlg.SetNameAndBackMenu("Call status", sCallingDlg);
	} else if (iComMode == Communicator.ComMode_Sms) {
		statusDlg.SetNameAndBackMenu("SMS status", sCallingDlg);
	} else if (iComMode == Communicator.ComMode_Balance) {
		statusDlg.SetNameAndBackMenu("Request balance", sCallingDlg);
	}
        
	// The connection info is passed again on every request, so values saved since the last request
	// are used.
	comm.setConnInfo(sServerName,sPort);
       
    comm.TryExecute(iComMode);
	  
 }
  
  public boolean Stop(){
        // The user's own disconnect is not shown as a connection error.
        comm.abort();
        try 
        {
	       return comm.PerformDisconnectRequest();
        } 
        catch (IOException e) 
        {
            return true;
        }
  }
 
   private void ReadFromMemory() {
   	
   	ByteArrayInputStream baiStream;
	DataInputStream diStream;
	RecordStore rStore = null;
	
	try {
		// Cleared first, so an empty store, an early return or an exception all leave it false.
		bSettingsAvailable = false;
		rStore = RecordStore.openRecordStore("VsnWebCallMidlet", true);
		if (rStore.enumerateRecords(null, null, false).numRecords() < 1) {
			rStore.closeRecordStore();
			return;
		}
		
		// The settings live in the single record with id 1, the id RMS gives to the first record
		// added to a store.
		byte[] bytes = rStore.getRecord(1);
		baiStream = new ByteArrayInputStream(bytes);
		diStream = new DataInputStream(baiStream);
			
		
		// The read order must match the write order in SaveSettings. If a read fails partway, the
		// fields already read keep the stored values and the rest keep their earlier ones.
		sServerName = diStream.readUTF();
		sPort = diStream.readUTF();
		sUserName = diStream.readUTF();
		sPassword = diStream.readUTF();
		sMyPhoneNumber = diStream.readUTF();
		rStore.closeRecordStore();
	}
	catch (Exception e) {
		e.printStackTrace();
		try { if (rStore != null) rStore.closeRecordStore(); } catch (Exception eClose) { }
		return;
	}
	bSettingsAvailable = true;
 }
 
 	public boolean AreSettingsAvailable() {

	
		
		return bSettingsAvailable;
	}
	
	/**
	 * Opens the store without creating it, so it relies on ReadFromMemory, run by the constructor,
	 * having created it.
	 */
	public void SaveSettings() {
   	
		ByteArrayOutputStream baoStream;
		DataOutputStream doStream;
		RecordStore rStore;
	
		try {
			rStore = RecordStore.openRecordStore("VsnWebCallMidlet", false);
	
			baoStream = new ByteArrayOutputStream( );
	 		doStream = new DataOutputStream( baoStream );
			doStream.writeUTF(sServerName);
			doStream.writeUTF(sPort);
			doStream.writeUTF(sUserName);
			doStream.writeUTF(sPassword);
			doStream.writeUTF(sMyPhoneNumber);
			byte[] bytes = baoStream.toByteArray();
			// The first save adds record 1, and later saves overwrite it.
			if (rStore.enumerateRecords(null, null, false).numRecords() < 1) rStore.addRecord(bytes, 0, bytes.length);
			else rStore.setRecord(1, bytes, 0, bytes.length);
			rStore.closeRecordStore();
		}
		catch (Exception e) {
			// On failure bSettingsAvailable keeps its previous value.
			e.printStackTrace();
			return;
		}

		bSettingsAvailable = true;
	}
	
  /**
   * Error and success both swap Cancel for Close because the request is over. Progress leaves
   * Cancel in place so the user can still stop the request.
   */
  public void CommDisplayError(String msg) {
	statusDlg.getTicker().setString("Failed");
	statusDlg.stringStatus.setText(msg);
	statusDlg.ChangeCancelToCloseKey();
  }

  public void CommDisplayProgress(String msg) {
	statusDlg.getTicker().setString("Progress");
	statusDlg.stringStatus.setText(msg);
  }

  public void CommDisplaySuccess(String msg) {
	statusDlg.getTicker().setString("Finished");
	statusDlg.stringStatus.setText(msg);
	statusDlg.ChangeCancelToCloseKey();
  }

	/**
	 * These tariff texts stay on the form until RevertToCancelKey clears them at the next Start.
	 */
	public void CommDisplayTariff(String sAside, String sBside) {
	statusDlg.stringATariff.setText(sAside);
	statusDlg.stringBTariff.setText(sBside);
	}
}
