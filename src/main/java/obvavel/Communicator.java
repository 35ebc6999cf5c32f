/*
 * Runs one request to a socket server on a background thread and reports progress and outcome
 * through a CommunicatorCallback. The caller sets server and port, then calls TryExecute with a
 * mode. run connects and reads 5-byte frame headers (a 4-byte length plus a type byte). It answers
 * watchdog requests and passes each VSN message to the handler for the chosen mode. Each handler
 * decodes a GsmMessages reply, sends its request once the server hands out a call id (kept in
 * MyWorker), and on a final message reports, sets abort and closes the socket. The abort and
 * bCancelSend flags are shared between the reader thread and UI calls such as abort and
 * PerformDisconnectRequest.
 */
package obvavel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

public class Communicator implements Runnable {

	//////////////////////////////////////////////////////////////////
	// Private data
	//////////////////////////////////////////////////////////////////

	private CommunicatorCallback callback;
	/**
	 * Reader thread, created anew on each startThread call; run executes on it.
	 */
	private Thread commThread;
	private String server;
	private String port;
	private InputStream  is;
	private OutputStream os;
	private SocketConnection socket;

	// set to true from user input (external thread)
	private boolean bCancelSend;
	/**
	 * Set by abort() or after a final message is handled; run reads it only to decide whether an
	 * exception is reported.
	 */
	private boolean abort;
	
	// set before thread start
	public static final int ComMode_Webcall = 0;
	public static final int ComMode_Sms     = 1;
	public static final int ComMode_Balance = 2;
	/**
	 * Selects the handler HandleMessage uses; written by startThread before the thread starts,
	 * default 0 (Webcall).
	 */
	private int iComMode=0;

	// helper class (formats money amounts as "units.cents")
    static public class LongToMoney {
       /**
        * Input is in units where 10000 equals one hundredth, so 1234567 rounds to 123 and prints
        * "1.23", and -1234567 prints "-1.23".
        */
       static public String Format(long iMoney) { 
    	     String sResult = "";
    	     // Rounds the magnitude half up, so the sign is added separately below.
    	     long longRounded = (Math.abs(iMoney) + 5000) / 10000;
    	     // A value that rounds to zero gets no minus sign: -4000 prints "0.00".
    	     if (iMoney < 0 && longRounded > 0) sResult = "-";
    	     long longHigh = longRounded/100;
    	     long longLow = (longRounded - (longHigh*100));
    	     // One-digit hundredths are zero-padded: 50000 rounds to 5 and prints "0.05".
    	     if (longLow < 10) 
    	    	 sResult = new StringBuffer(sResult).append(longHigh)
							.append(".0").append(longLow).toString();
    	     else sResult = new StringBuffer(sResult).append(longHigh)
								.append(".").append(longLow).toString();
    	     return sResult;
      }
      static public String FormatBalance(long iMoney) {
      	// Balances are scaled by ten first: 123456 becomes 1234560, rounds to 123 and prints
      	// "1.23".
      	return Format(iMoney * 10);
      }
    };
    
	// helper class (to allow easy affordable Bside tarif information)
    private class TarifInfo {
    	/**
    	 * Charge details from a call-progress message; null makes both strings empty.
    	 */
    	private GsmMessages.cl_ChargeInfo tChargeInfo = null;

    	public TarifInfo(GsmMessages.cl_ChargeInfo tChargeInfo) {
    		this.tChargeInfo = tChargeInfo;
    	}
        /**
         * Rates use the same rounding as Format but print as whole numbers: a tariff of 25000
         * gives (25000+5000)/10000 = 3 ct/min. A nonzero setup charge puts a Setup part before the
         * tariff.
         */
        public String toStringAside() {
        	if (tChargeInfo==null) return "";
            String sChargeInfo = "Your side:";
            if (tChargeInfo.iASideSetupCharge!=0)
                sChargeInfo = new StringBuffer(sChargeInfo)
                				.append("Setup")
                				.append((tChargeInfo.iASideSetupCharge+5000)/10000)
                				.append(" ct/min +")
                				.append((tChargeInfo.iASideTariff+5000)/10000)
                				.append(" ct/min").toString();
            else
                sChargeInfo = new StringBuffer(sChargeInfo)
                				.append((tChargeInfo.iASideTariff+5000)/10000)
                				.append(" ct/min").toString();
            return sChargeInfo;
        }
        /**
         * Same layout as toStringAside, using the remote side's setup charge and tariff.
         */
        public String toStringBside() {
        	if (tChargeInfo==null) return "";
            String sChargeInfo = "Remote side:";
            if (tChargeInfo.iBSideSetupCharge!=0)
                sChargeInfo = new StringBuffer(sChargeInfo)
								.append("Setup").append((tChargeInfo.iBSideSetupCharge+5000)/10000)
								.append(" ct/min +").append((tChargeInfo.iBSideTariff+5000)/10000)
								.append(" ct/min").toString();
            else
                sChargeInfo = new StringBuffer(sChargeInfo)
								.append((tChargeInfo.iBSideTariff+5000)/10000).append(" ct/min")
								.toString();
            return sChargeInfo;
        }
    };

    //////////////////////////////////////////////////////////////////
	// Interference to outback world (to UI)
	//////////////////////////////////////////////////////////////////

    /**
     * Constructor
     *
     */
    public Communicator(CommunicatorCallback callback) {
        // The callback is invoked from the reader thread as well as from the calling thread.
        this.callback=callback;
        // if once created, allow execution
    	abort=false;
    	//socket part
        is       =null;
        os       =null;
        socket   =null;
        bCancelSend=false;
    }
    /**
     * Must be called before TryExecute, because settingsOk calls trim on both values.
     */
    public void setConnInfo(String server, String port) {
      this.server = server;
      this.port  = port;
    }
    
    /**
     * Starts the communication thread in the given mode
     * @param iMode one of ComMode_Webcall, ComMode_Sms, ComMode_Balance
     */
	public void TryExecute(int iMode) {
		// Clears an abort left from an earlier session so errors in this run are reported again.
		abort=false;
		startThread(iMode);
	}
    
    
	//////////////////////////////////////////////////////////////////
	// Create Thread
	//////////////////////////////////////////////////////////////////
	private void startThread(int iMyMode) {
		// Mode is stored before the thread starts so the reader sees it when messages arrive.
		iComMode=iMyMode;
		if (settingsOk()) {
			// Reset so a cancel from a previous session does not block sending the new request.
			bCancelSend=false;
			// first progress
			callback.CommDisplayProgress("Connecting..");
			// start thread to lookup next, till ok
			commThread = new Thread(this);
			commThread.start();
		}
		else {
			callback.CommDisplayError("Settings missing");
		}
	}
	private boolean settingsOk() {
		// Whitespace-only values count as missing.
		if (server.trim().equals("") || port.trim().equals(""))
		    return false;
		return true;
	}
	
	
	///////////////////////////////////////////////////////////
	// Direct interface to communicator
	///////////////////////////////////////////////////////////

    public void abort() {
    	// abort outstanding queries
    	abort=true;
	}
    
	///////////////////////////////////////////////////////////
	// internal process control
	///////////////////////////////////////////////////////////
	public void run() {
		try {
			// connect first closes any leftover connection.
			connect();
			// first remote progress (suspend till we got the call request)
			callback.CommDisplayProgress("Requesting access");
		    // Cursor for DecodeInt over the header buffer; reset to 0 after every frame.
		    GenericCoder pPos = new GenericCoder();
		    int ch;
		    StringBuffer RemoteData = new StringBuffer();
	        // perform a blocking read operation on our stream
			while ((ch = is.read()) != -1) {
				// collect in buffer
		        RemoteData.append((char)ch);
		        // When full vsn control message received, handle it
		        if (RemoteData.length() == 4+1) {
		        	// The first four bytes give the payload length, big-endian, and byte five is
		        	// the frame type; e.g. 0,0,0,12,3 announces a 12-byte VSN message.
		        	int iMessageLength = GenericCoder.DecodeInt(RemoteData, pPos);

			        switch (RemoteData.charAt(4)){
				        case 1: { // WatchDogRequest
				        	// Answered at once with a zero-length type-2 frame.
				        	GenericCoder.SendVsnWatchdogResponse(os);
				        }
			        	break;
				        // Carries no payload and needs no action.
				        case 2: // WatchDogResponse
			        	break;
				        case 3: { // VsnMessage
				        	// fetch
				        	StringBuffer Message = new StringBuffer();
				        	// Reads exactly iMessageLength more bytes; if the stream ends first,
				        	// this ends the session with an error.
				        	if (!GenericCoder.FetchVsnMessage(is, Message, iMessageLength))
				        	    throw new IOException("Lost connection with server");
				        	// handle
				        	if (!HandleMessage(Message)) disconnect();
				        }
			        	break;
				        default:
				        	// Any other frame type closes the connection and leaves run without a
				        	// report.
				        	disconnect();
				        	return;
			        }
					// Cursor and buffer are reset so the next five bytes form a fresh header.
					pPos.iPos=0;
			        RemoteData = new StringBuffer();
		        }
			}
			// not good (lost the connection)
			callback.CommDisplayError("Lost connection with server");
		} 
		catch (Exception e) {
			// ignore errors we got because of a manual disconnect caused by ourselves
            if (!abort) callback.CommDisplayError(e.getMessage());
			// After a handler disconnects, the next read fails and lands here; abort is already
			// set, so nothing is reported.
			disconnect();
			return;
		}
		// End of stream also releases the socket.
		disconnect();
	}
	
	//////////////////////////////////////////////////////////////
	private boolean HandleMessage(StringBuffer sMessage) throws IOException {
		//OK: preliminary parsing completed, decode for real
		switch (iComMode) {
			case ComMode_Webcall: 
				return HandleMessageComMode_WebCall(sMessage);
			case ComMode_Sms:
				return  HandleMessageComMode_Sms(sMessage);
			case ComMode_Balance:
				return  HandleMessageComMode_Balance(sMessage);
		}
		// An unknown mode returns false, and run then disconnects.
		return false;
		
	}
	/**
	 * Returns false only when decoding fails or the user cancelled before the call request went
	 * out; either way run disconnects. Types not listed here are ignored and still return true.
	 */
	private boolean HandleMessageComMode_WebCall(StringBuffer sMessage) throws IOException {

		GsmMessages cDecoder = new GsmMessages();
		String sError = new String();
		if (cDecoder.Decode(sMessage, sError)) {
			switch (cDecoder.iMessageType) {
				case GsmMessages.MT_CallProgress:
					// Progress texts are shown as they arrive, before any tariff details.
					sError = GsmMessages.CallProgressToString(cDecoder.tIE_CallProgress.iCallProgress);
                    // intermediate message to display
					callback.CommDisplayProgress(sError);
					// certain progress messages coming with tarif details
					if (cDecoder.tIE_ChargeInfo!=null) {
						TarifInfo myTarif = new TarifInfo(cDecoder.tIE_ChargeInfo);
						callback.CommDisplayTariff(myTarif.toStringAside(),myTarif.toStringBside());
					}
					break;
				case GsmMessages.MT_SessionEnd:
					sError = GsmMessages.EndCauseToString(cDecoder.tIE_EndCause.iEndCause);
					// Only the two normal causes count as success; every other cause is reported
					// as an error.
					switch (cDecoder.tIE_EndCause.iEndCause) {
						case GsmMessages.IDS_CAUSE_NORMAL_ASIDE:
						case GsmMessages.IDS_CAUSE_NORMAL_BSIDE:
                            // final messages
							callback.CommDisplaySuccess(sError);
							break;
						default:
                            // final error messages
							callback.CommDisplayError(sError);
							break;
					}
					// abort is set before disconnect so the read failure that follows is not
					// reported as an error.
					abort=true;
					disconnect();
					break;
				case GsmMessages.MT_RequestIdToGsm:
					// The server-assigned id is stored in MyWorker because both the request and a
					// later disconnect request send it.
					MyWorker.getInstance().uiCallId=cDecoder.tIE_RequestDetails.uiCallId;
					// canceld by user in mean time ?
			    	if (bCancelSend) return false;
                    // The request is only sent once the id has arrived.
                    PerformCallRequest();
					callback.CommDisplayProgress("Sending request");
					break;
			}
			return true;
		}
		callback.CommDisplayError("Unknown server response");
		return false;
	}
	/**
	 * Same flow as the web call handler, but a session end is always an error and the balance
	 * reply is the success outcome.
	 */
	private boolean HandleMessageComMode_Balance(StringBuffer sMessage) throws IOException {

		GsmMessages cDecoder = new GsmMessages();
		String sError = new String();
		if (cDecoder.Decode(sMessage, sError)) {
			switch (cDecoder.iMessageType) {
				case GsmMessages.MT_SessionEnd:
					sError = GsmMessages.EndCauseToString(cDecoder.tIE_EndCause.iEndCause);
					callback.CommDisplayError(sError);
					abort=true;
					disconnect();
					break;
				case GsmMessages.MT_RequestIdToGsm:
					MyWorker.getInstance().uiCallId=cDecoder.tIE_RequestDetails.uiCallId;
					// canceld by user in mean time ?
			    	if (bCancelSend) return false;
                    PerformBalanceRequest();
					callback.CommDisplayProgress("Balance request sent");
					break;
				case GsmMessages.MT_UserBalanceResponse:
					// FormatBalance scales the raw value by ten before formatting.
					sError = new StringBuffer("Balance = ")
						    .append(LongToMoney.FormatBalance(cDecoder.tIE_UserBalance.iBalance))
						    .toString();
					callback.CommDisplaySuccess(sError);
					abort=true;
					disconnect();
					break;
			}
			return true;
		}
		callback.CommDisplayError("Unknown server response");
		return false;
	}
	/**
	 * The session end carries the final result: with a delivery result, success reports the total
	 * cost if a charge came with it, and failure reports the end cause; without a delivery result
	 * the end cause is an error.
	 */
	private boolean HandleMessageComMode_Sms(StringBuffer sMessage) throws IOException {

		GsmMessages cDecoder = new GsmMessages();
		String sError = new String();
		if (cDecoder.Decode(sMessage, sError)) {
			switch (cDecoder.iMessageType) {
				case GsmMessages.MT_SessionEnd:
					if (cDecoder.tIE_SmsDeliveryResult!=null) {
						if (cDecoder.tIE_SmsDeliveryResult.bSuccess) {
							if (cDecoder.tIE_SmsChargeInfo==null)
								sError = "Sms delivered, (no charge info rxd)";
							else
								sError = new StringBuffer("Sms delivered, charge ")
									    .append(LongToMoney.Format(cDecoder.tIE_SmsChargeInfo.iTotalCost))
									    .toString();
							callback.CommDisplaySuccess(sError);
						}
						else {
							sError = new StringBuffer("Sms delivery failed ")
								    .append(GsmMessages.EndCauseToString(cDecoder.tIE_EndCause.iEndCause))
								    .toString();
							callback.CommDisplayError(sError);
						}
					}
					else {
						sError = GsmMessages.EndCauseToString(cDecoder.tIE_EndCause.iEndCause);
						callback.CommDisplayError(sError);
					}
					abort=true;
					disconnect();
					break;
				case GsmMessages.MT_RequestIdToGsm:
					MyWorker.getInstance().uiCallId=cDecoder.tIE_RequestDetails.uiCallId;
					// canceld by user in mean time ?
			    	if (bCancelSend) return false;
                    PerformSmsRequest();
					callback.CommDisplayProgress("Sms request sent, wait result");
					break;
			}
			return true;
		}
		callback.CommDisplayError("Unknown server response");
		return false;
	}
	/**
	 * Builds one type-3 frame from MyWorker's state: the call id, user details with a fresh hash,
	 * and the caller's and dialled numbers.
	 */
	private void PerformCallRequest() throws IOException {
		
		GsmMessages cEncoder = new GsmMessages();
		StringBuffer tData = new StringBuffer();
		cEncoder.iMessageType=GsmMessages.MT_StartCallToProxyRequest;
		cEncoder.Prepare_IE_RequestDetails(MyWorker.getInstance().uiCallId);                        // calculated remotely
		// The hash is recalculated before each request and read right after.
		MyWorker.getInstance().CalcMd5Hash();
		cEncoder.Prepare_IE_UserDetails(MyWorker.getInstance().sUserName, MyWorker.getInstance().sMd5Hash,
				            MyWorker.getInstance().iWxxProduct, MyWorker.getInstance().iCdrBrand, MyWorker.getInstance().iCdrProduct);
		cEncoder.Prepare_IE_StartCallInfo(MyWorker.getInstance().sMyPhoneNumber, MyWorker.getInstance().sToDial);
		cEncoder.Encode(tData);
		GenericCoder.SendVsnMessage(os, tData);
	}
	/**
	 * Same as the call request but without call info.
	 */
	private void PerformBalanceRequest() throws IOException {
		
		GsmMessages cEncoder = new GsmMessages();
		StringBuffer tData = new StringBuffer();
		cEncoder.iMessageType=GsmMessages.MT_UserBalanceRequest;
		cEncoder.Prepare_IE_RequestDetails(MyWorker.getInstance().uiCallId);                        // calculated remotely
		MyWorker.getInstance().CalcMd5Hash();
		cEncoder.Prepare_IE_UserDetails(MyWorker.getInstance().sUserName, MyWorker.getInstance().sMd5Hash,
				            MyWorker.getInstance().iWxxProduct, MyWorker.getInstance().iCdrBrand, MyWorker.getInstance().iCdrProduct);
		cEncoder.Encode(tData);
		GenericCoder.SendVsnMessage(os, tData);
	}
	/**
	 * Carries the destination and SMS text instead of call info.
	 */
	private void PerformSmsRequest() throws IOException {
		
		GsmMessages cEncoder = new GsmMessages();
		StringBuffer tData = new StringBuffer();
		cEncoder.iMessageType=GsmMessages.MT_SendSms;
		cEncoder.Prepare_IE_RequestDetails(MyWorker.getInstance().uiCallId);                        // calculated remotely
		MyWorker.getInstance().CalcMd5Hash();
		cEncoder.Prepare_IE_UserDetails(MyWorker.getInstance().sUserName, MyWorker.getInstance().sMd5Hash,
				            MyWorker.getInstance().iWxxProduct, MyWorker.getInstance().iCdrBrand, MyWorker.getInstance().iCdrProduct);
		cEncoder.Prepare_IE_Sms(MyWorker.getInstance().sToDial,MyWorker.getInstance().sSms);
		cEncoder.Encode(tData);
		GenericCoder.SendVsnMessage(os, tData);
	}

	
	/**
	 * Closes input, output and socket in that order, nulling each so later calls skip them; used
	 * by both the reader thread and UI calls. Closing the input makes the blocked read in run
	 * fail, which ends the thread.
	 */
	public void disconnect() {
		try {
			// causes threat to return since he cannot read anymore
    		if (is!=null) {
   			   is.close();
   			   is=null;
    		}
			// release output stream
    		if (os!=null) {
   			   os.close();
   			   os=null;
    		}
			// finally release socket
    		if (socket!=null) {
   			   socket.close();
    		   socket=null;
    		}
        } 
		catch (IOException e) {
        	e.printStackTrace();
        }
	}
	/**
	 * Returns true when the connection was simply closed or was never open. Returns false after
	 * sending a web call disconnect request, leaving the socket open so the server's session end
	 * can still arrive.
	 */
	public boolean PerformDisconnectRequest() throws IOException {
		
		// not connected ?
    	if (os==null) return true;
		
		// No canceling allowed for balance/Sms
		if (iComMode!=ComMode_Webcall) {
			disconnect();
			return true;
		}
		// canceld by user in mean time ?
    	if (bCancelSend) {
    		disconnect();
    		return true;
    	}
		GsmMessages cEncoder = new GsmMessages();
		StringBuffer tData = new StringBuffer();
		cEncoder.iMessageType=GsmMessages.MT_DisconnectRequest;
		cEncoder.Prepare_IE_RequestDetails(MyWorker.getInstance().uiCallId);                        // calculated remotely
		cEncoder.Encode(tData);
		GenericCoder.SendVsnMessage(os, tData);
		callback.CommDisplayProgress("Cancel call requested");
		// Set so a second press closes directly and a call id arriving later does not trigger the
		// call request.
		bCancelSend=true;
		return false;
	}
	
	private void connect() throws Exception {
		// Drops any connection left from an earlier run.
		disconnect();
	    socket   = (SocketConnection) Connector.open("socket://" + server+":"+port);
        os       = socket.openOutputStream();
        is       = socket.openInputStream();
	}
	
}
