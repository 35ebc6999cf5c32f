/*
 * Converts numbers and strings to and from big-endian bytes, held one byte per char in a
 * StringBuffer, and frames messages on a stream. Decoders advance a shared cursor (the iPos of a
 * GenericCoder instance passed in) and throw Error when too few bytes remain. A frame is a 4-byte
 * length, a type byte (1 watchdog request, 2 watchdog response, 3 message) and the payload.
 * SendVsnMessage writes one frame; FetchVsnMessage reads the payload after Communicator has read
 * the header.
 */
package obvavel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

//////////////////////////////////////////////////////////////////////////////
// This class is responsible for coding/decoding the most heavily used matters
// like bytes. integers ect
//////////////////////////////////////////////////////////////////////////////
public class GenericCoder {

	//////////////////////////////////////////////////////////////////////////
	// Encoding helper functions
	//////////////////////////////////////////////////////////////////////////
	static void EncodeByte(byte ucSourceValue, StringBuffer tBuffer) {
		tBuffer.append((char)ucSourceValue);
	}
	static void EncodeShort(short hiSourceValue,StringBuffer tBuffer) {
		// High byte first: 0x1234 appends 0x12 then 0x34.
		int byte1 = (hiSourceValue & 0xFF00) >> 8;
		int byte2 = (hiSourceValue & 0x00FF); 
		tBuffer.append((char)byte1);
		tBuffer.append((char)byte2);
	}
	static void EncodeInt(int iSourceValue,StringBuffer tBuffer) {
		// The unsigned shift keeps the top byte in 0..255 even when the sign bit is set.
		int byte1 = (iSourceValue & 0xFF000000)>>> 24;
		int byte2 = (iSourceValue & 0x00FF0000)>> 16;
		int byte3 = (iSourceValue & 0x0000FF00)>> 8;
		int byte4 = (iSourceValue & 0x000000FF);
		tBuffer.append((char)byte1);
		tBuffer.append((char)byte2);
		tBuffer.append((char)byte3);
		tBuffer.append((char)byte4);
	}
	static void EncodeUInt(long lSourceValue,StringBuffer tBuffer) {
		// Meant for 0..0xFFFFFFFF; e.g. 0xFFFFFFFF gives four 0xFF chars.
		int byte1 = (int)((lSourceValue & ~0x00FFFFFFL)>> 24);
		int byte2 = (int)((lSourceValue & 0x00FF0000L)>> 16);
		int byte3 = (int)((lSourceValue & 0x0000FF00L)>> 8);
		int byte4 = (int)((lSourceValue & 0x000000FFL));
		tBuffer.append((char)byte1);
		tBuffer.append((char)byte2);
		tBuffer.append((char)byte3);
		tBuffer.append((char)byte4);
	}
	static void EncodeLong(long lSourceValue,StringBuffer tBuffer) {
		// Unsigned shift for the top byte, as in EncodeInt.
		int byte1 = (int)((lSourceValue & 0xFF00000000000000L) >>> 56);
		int byte2 = (int)((lSourceValue & 0x00FF000000000000L) >> 48);
		int byte3 = (int)((lSourceValue & 0x0000FF0000000000L) >> 40);
		int byte4 = (int)((lSourceValue & 0x000000FF00000000L) >> 32);
		int byte5 = (int)((lSourceValue & 0x00000000FF000000L) >> 24);
		int byte6 = (int)((lSourceValue & 0x0000000000FF0000L) >> 16);
		int byte7 = (int)((lSourceValue & 0x000000000000FF00L) >> 8);
		int byte8 = (int)((lSourceValue & 0x00000000000000FFL));

		tBuffer.append((char)byte1);
		tBuffer.append((char)byte2);
		tBuffer.append((char)byte3);
		tBuffer.append((char)byte4);
		tBuffer.append((char)byte5);
		tBuffer.append((char)byte6);
		tBuffer.append((char)byte7);
		tBuffer.append((char)byte8);
	}
	static void EncodeString(String sSourceValue, StringBuffer tBuffer) {
		// The length counts the terminating zero: "ab" encodes as 0,0,0,3,'a','b',0.
		EncodeInt(sSourceValue.length()+1,tBuffer); // remember a terminating zero has to be added to string values
		tBuffer.append(sSourceValue);
		tBuffer.append('\0');
	}
	/**
	 * Appends raw with no length prefix, so the reader must know the size.
	 */
	static void EncodeStringBuffer(StringBuffer tSourceValue, StringBuffer tBuffer) {
		tBuffer.append(tSourceValue);
	}

	/**
	 * Read cursor shared by the Decode methods; each one advances it by the bytes it consumed.
	 */
	public int iPos;

	//////////////////////////////////////////////////////////////////////////
	// Decoding helper functions
	//////////////////////////////////////////////////////////////////////////
	static byte DecodeByte(StringBuffer tBuffer,GenericCoder pPos) {
		if (tBuffer.length() - pPos.iPos < 1)
			throw new Error("Supplied buffer too small to contain a byte"); // buffer too small
		byte bResult = (byte)tBuffer.charAt(pPos.iPos++);
		return bResult;
	}
	static short DecodeShort(StringBuffer tBuffer,GenericCoder pPos) {
		if (tBuffer.length() - pPos.iPos < 2)
			throw new Error("Supplied buffer too small to contain a short"); // buffer too small
		int byte1 = tBuffer.charAt(pPos.iPos++);
		int byte2 = tBuffer.charAt(pPos.iPos++);
		// Combines high then low byte: 0x12,0x34 gives 0x1234.
		short hiResult = (short)((byte1 << 8) + byte2);
		return hiResult;
	}
	static int DecodeInt(StringBuffer tBuffer,GenericCoder pPos) {
		if (tBuffer.length() - pPos.iPos < 4)
			throw new Error("Supplied buffer too small to contain an integer"); // buffer too small
		int iResult = 0;
		int byte1 = tBuffer.charAt(pPos.iPos++);
		int byte2 = tBuffer.charAt(pPos.iPos++);
		int byte3 = tBuffer.charAt(pPos.iPos++);
		int byte4 = tBuffer.charAt(pPos.iPos++);
		// Big-endian: 0,0,0,12 gives 12. A first byte of 0x80 or more yields a negative int.
		iResult = (byte1 << 24) + (byte2 << 16) + (byte3 << 8) + (byte4);
		return iResult;
	}
	static long DecodeUInt(StringBuffer tBuffer,GenericCoder pPos) {
		if (tBuffer.length() - pPos.iPos < 4)
			throw new Error("Supplied buffer too small to contain an unsigned integer");  // buffer too small
		long lResult = 0;
		int byte1 = tBuffer.charAt(pPos.iPos++);
		int byte2 = tBuffer.charAt(pPos.iPos++);
		int byte3 = tBuffer.charAt(pPos.iPos++);
		int byte4 = tBuffer.charAt(pPos.iPos++);
		// The first byte is widened to long, so 0xFF,0xFF,0xFF,0xFF gives 4294967295 rather than
		// -1.
		lResult = ((long)byte1 << 24) + (byte2 << 16) + (byte3 << 8) + (byte4);
		return lResult;
	}
	static long DecodeLong(StringBuffer tBuffer,GenericCoder pPos) {
		if (tBuffer.length() - pPos.iPos < 8)
			throw new Error("Supplied buffer too small to contain a 64bit integer (long)"); // buffer too small
		long lResult = 0;
		int byte1 = tBuffer.charAt(pPos.iPos++);
		int byte2 = tBuffer.charAt(pPos.iPos++);
		int byte3 = tBuffer.charAt(pPos.iPos++);
		int byte4 = tBuffer.charAt(pPos.iPos++);
		int byte5 = tBuffer.charAt(pPos.iPos++);
		int byte6 = tBuffer.charAt(pPos.iPos++);
		int byte7 = tBuffer.charAt(pPos.iPos++);
		int byte8 = tBuffer.charAt(pPos.iPos++);
		// The top five bytes are widened to long before shifting; the lower three fit in an int.
		lResult = ((long)byte1 << 56) + ((long)byte2 << 48) + ((long)byte3 << 40) + ((long)byte4 << 32) + ((long)byte5 << 24) + (byte6 << 16) + (byte7 << 8) + (byte8);
		return lResult;
	}
	static String DecodeString(StringBuffer tBuffer,GenericCoder pPos) {
		// Recover string length
		int iStringLength = DecodeInt(tBuffer,pPos);
		// Lengths below 1 are rejected because the count includes the terminator; the check also
		// requires the whole string plus zero to be present.
		if (iStringLength < 1 || tBuffer.length() - pPos.iPos < iStringLength)
			throw new Error("Supplied buffer too small to contain a string"); // buffer too small
		StringBuffer sResult = new StringBuffer();
		sResult.setLength(iStringLength-1);// minus the termination 0
		for (int i=0;i<iStringLength-1;i++) { // minus the termination 0
			sResult.setCharAt(i, tBuffer.charAt(pPos.iPos++));
		} // copied string
		// The terminator is skipped without checking its value.
		pPos.iPos++; // step over terminating zero
		return sResult.toString();
	}
	
	
	
	
	
	
	/**
	 * Appends bytes to tResult until it holds iMessageLength chars and returns true; returns false
	 * if the stream ends first. A zero length returns false.
	 */
	static boolean FetchVsnMessage(InputStream is, StringBuffer tResult, int iMessageLength) throws IOException {
	    int ch;
	    // perform a blocking read operation on our stream
	   	while ((ch = is.read()) != -1 && tResult.length() < iMessageLength) {
	   		// collect in message buffer
    		tResult.append((char)ch);
    		// When full vsn control message received, continue
    	    if (tResult.length() == iMessageLength)
    	    	// copied string
    	    	return true;
	   	}
	    return false;
	}
	
	// Encode message for control IO
	static boolean SendVsnMessage(OutputStream os, StringBuffer tBuffer) throws IOException {
        StringBuffer tTemp = new StringBuffer();
    	EncodeInt(tBuffer.length(),tTemp);
    	EncodeByte((byte)3,tTemp);
    	// Header (payload length, type 3) then payload, both encoded as ISO-8859-1, so each char
    	// below 256 becomes one byte.
    	os.write(tTemp.toString().getBytes("ISO-8859-1"));
        os.write(tBuffer.toString().getBytes("ISO-8859-1"));
        os.flush();
	    return true;
	}
	
	// Encode just a watchdog response
	static boolean SendVsnWatchdogResponse(OutputStream os) throws IOException {
	    
        StringBuffer tTemp = new StringBuffer();
    	EncodeInt(0,tTemp);
    	EncodeByte((byte)2,tTemp);
        // Five bytes 0,0,0,0,2 with no payload.
        os.write(tTemp.toString().getBytes());
        os.flush();
	    return true;	
	    }
	
	// Encode just a watchdog request
	static boolean SendVsnWatchdogRequest(OutputStream os) throws IOException {
	    
        StringBuffer tTemp = new StringBuffer();
    	EncodeInt(0,tTemp);
    	EncodeByte((byte)1,tTemp);
        // Five bytes 0,0,0,0,1 with no payload.
        os.write(tTemp.toString().getBytes());
        os.flush();
	    return true;	
	    }
	
}
