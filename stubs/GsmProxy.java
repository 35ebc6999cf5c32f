/*
 * A stand-in for the gsm proxy server (gsmproxy.obvavel.com, port 9000) that the MIDlet's
 * Communicator talks to. The real server sets up phone calls and sends SMS through the phone
 * network; this one listens on 127.0.0.1:9000, keeps one account and answers the MIDlet's
 * requests from what it sends, without a phone network behind it.
 *
 *   java -cp target/classes stubs/GsmProxy.java USER PASSWORD BALANCE     (e.g. alice secret 5.00)
 *
 * Messages are encoded and decoded with the project's GsmMessages; the framing around them
 * (4-byte big-endian length, kind byte: 1 watchdog request, 2 watchdog response, 3 message) is
 * written here.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import obvavel.GsmMessages;

public class GsmProxy {

	/** Money in the unit that Communicator.LongToMoney.Format shows: 1.00 is 1000000. */
	static final long SMS_PART_PRICE = 150000;
	static final long TARIFF_A = 50000, TARIFF_B = 120000;
	static final int PAUSE = 200, CALL_WAIT = 3000;

	static String user, password;
	static long balance;
	static long lastCallId = 0;

	public static void main(String[] args) throws Exception {
		user = args[0];
		password = args[1];
		balance = new BigDecimal(args[2]).movePointRight(6).longValueExact();
		ServerSocket server = new ServerSocket(9000, 50, InetAddress.getByName("127.0.0.1"));
		System.out.println("GsmProxy listening on 127.0.0.1:9000, account " + user + ", balance " + args[2]);
		while (true) {
			Socket socket = server.accept();
			new Thread(() -> new GsmProxy(socket).serve()).start();
		}
	}

	final Socket socket;
	final BlockingQueue<GsmMessages> received = new LinkedBlockingQueue<>();
	long callId;

	GsmProxy(Socket socket) {
		this.socket = socket;
	}

	void serve() {
		try (Socket s = socket) {
			synchronized (GsmProxy.class) {
				callId = ++lastCallId;
			}
			new Thread(this::read).start();
			GsmMessages m = message(GsmMessages.MT_RequestIdToGsm);
			send(m);
			GsmMessages request = received.poll(10, TimeUnit.SECONDS);
			if (request == null) return;
			if (request.tIE_UserDetails == null || !user.equals(request.tIE_UserDetails.sUserName)
					|| !md5(callId + password).equals(request.tIE_UserDetails.sHashResult)) {
				log("login failed for " + (request.tIE_UserDetails == null ? "?" : request.tIE_UserDetails.sUserName));
				send(end(GsmMessages.IDS_CAUSE_LOGIN_FAILED));
				return;
			}
			switch (request.iMessageType) {
				case GsmMessages.MT_UserBalanceRequest:
					m = message(GsmMessages.MT_UserBalanceResponse);
					m.tIE_UserBalance = m.new cl_UserBalance();
					m.tIE_UserBalance.iBalance = balance() / 10;
					log("balance " + m.tIE_UserBalance.iBalance);
					send(m);
					break;
				case GsmMessages.MT_SendSms:
					sms(request.tIE_Sms);
					break;
				case GsmMessages.MT_StartCallToProxyRequest:
					call(request.tIE_StartCallInfo);
					break;
				default:
					log("unexpected message type " + request.iMessageType);
			}
		} catch (Exception e) {
			log("session ended: " + e);
		}
	}

	void sms(GsmMessages.cl_Sms sms) throws Exception {
		long price = SMS_PART_PRICE * Math.max(1, (sms.sMessage.length() + 159) / 160);
		log("sms to '" + sms.sDestination + "', " + sms.sMessage.length() + " characters");
		int cause = 0;
		if (sms.sDestination.trim().isEmpty()) cause = GsmMessages.IDS_CAUSE_INVALID_NUMBER_BSIDE;
		else if (!charge(price)) cause = GsmMessages.IDS_CAUSE_LOW_BALANCE;
		GsmMessages m = cause != 0 ? end(cause) : message(GsmMessages.MT_SessionEnd);
		m.tIE_SmsDeliveryResult = m.new cl_SmsDeliveryResult();
		m.tIE_SmsDeliveryResult.bSuccess = cause == 0;
		if (cause == 0) {
			m.tIE_SmsChargeInfo = m.new cl_SmsChargeInfo();
			m.tIE_SmsChargeInfo.iTotalCost = price;
			Thread.sleep(1000); // delivery takes a moment
		}
		send(m);
	}

	void call(GsmMessages.cl_StartCallInfo info) throws Exception {
		log("call from '" + info.sANr + "' to '" + info.sBNr + "'");
		if (info.sBNr.trim().isEmpty()) {
			send(end(GsmMessages.IDS_CAUSE_INVALID_NUMBER_BSIDE));
			return;
		}
		if (balance() <= 0) {
			send(end(GsmMessages.IDS_CAUSE_LOW_BALANCE));
			return;
		}
		for (int ecs = GsmMessages.ECS_ASideDialing; ecs <= GsmMessages.ECS_BSideAnswered; ecs++) {
			GsmMessages m = message(GsmMessages.MT_CallProgress);
			m.tIE_CallProgress = m.new cl_CallProgress();
			m.tIE_CallProgress.iCallProgress = ecs;
			if (ecs == GsmMessages.ECS_BSideDialing) {
				m.tIE_ChargeInfo = m.new cl_ChargeInfo();
				m.tIE_ChargeInfo.iASideTariff = TARIFF_A;
				m.tIE_ChargeInfo.iBSideTariff = TARIFF_B;
				m.tIE_ChargeInfo.uiASideTariffInterval = 60;
				m.tIE_ChargeInfo.uiBSideTariffInterval = 60;
			}
			send(m);
			if (disconnectRequested(PAUSE)) return;
		}
		frame(1, new StringBuffer()); // watchdog request, answered by the MIDlet
		if (disconnectRequested(CALL_WAIT)) return;
		log("other party ended the call");
		send(end(GsmMessages.IDS_CAUSE_NORMAL_BSIDE));
	}

	boolean disconnectRequested(int ms) throws Exception {
		GsmMessages m = received.poll(ms, TimeUnit.MILLISECONDS);
		if (m == null || m.iMessageType != GsmMessages.MT_DisconnectRequest) return false;
		log("disconnect requested");
		Thread.sleep(500); // hanging up takes a moment
		send(end(GsmMessages.IDS_CAUSE_NORMAL_ASIDE));
		return true;
	}

	/** Reads frames and queues the decoded messages; a watchdog response is logged. */
	void read() {
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			while (true) {
				byte[] body = new byte[in.readInt()];
				int kind = in.readByte();
				in.readFully(body);
				if (kind == 2) log("watchdog answered");
				if (kind != 3) continue;
				GsmMessages m = new GsmMessages();
				if (m.Decode(new StringBuffer(new String(body, StandardCharsets.ISO_8859_1)), ""))
					received.add(m);
				else
					log("undecodable message of type " + m.iMessageType);
			}
		} catch (IOException e) {
			// the connection is closed
		}
	}

	GsmMessages message(int type) {
		GsmMessages m = new GsmMessages();
		m.iMessageType = type;
		m.Prepare_IE_RequestDetails(callId);
		return m;
	}

	GsmMessages end(int cause) {
		GsmMessages m = message(GsmMessages.MT_SessionEnd);
		m.tIE_EndCause = m.new cl_EndCause();
		m.tIE_EndCause.iEndCause = cause;
		log("end cause " + cause + ": " + GsmMessages.EndCauseToString(cause));
		return m;
	}

	void send(GsmMessages m) throws IOException {
		StringBuffer body = new StringBuffer();
		m.Encode(body);
		frame(3, body);
	}

	synchronized void frame(int kind, StringBuffer body) throws IOException {
		byte[] bytes = body.toString().getBytes(StandardCharsets.ISO_8859_1);
		OutputStream out = socket.getOutputStream();
		out.write(new byte[] {(byte) (bytes.length >> 24), (byte) (bytes.length >> 16),
				(byte) (bytes.length >> 8), (byte) bytes.length, (byte) kind});
		out.write(bytes);
		out.flush();
	}

	static synchronized long balance() {
		return balance;
	}

	static synchronized boolean charge(long price) {
		if (balance < price) return false;
		balance -= price;
		return true;
	}

	static String md5(String s) throws Exception {
		byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.ISO_8859_1));
		return String.format("%032x", new BigInteger(1, digest));
	}

	void log(String s) {
		System.out.println("call id " + callId + ": " + s);
	}
}
