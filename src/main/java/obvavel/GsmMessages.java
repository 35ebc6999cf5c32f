/*
 * Holds one message of a tagged binary protocol: a message-type byte followed by information
 * elements (IEs), each written as a tag byte, a length and then content, with every IE type kept
 * in its own field that is null when absent. To send, a caller fills IEs through the Prepare_
 * methods or by assigning fields, sets iMessageType and calls Encode. To receive, it calls Decode
 * on a buffer and then reads the fields. Both directions run MandatoryIEOk, which decides from the
 * message type which IEs must be present. GenericCoder does all primitive reading and writing, and
 * one GenericCoder instance carries the read position through every decoder.
 */
package obvavel;

// Service
public class GsmMessages
{
  // constants and structures
  // Messages
  public final static int MT_StartCallToProxyRequest = 2;
  public final static int MT_CallProgress = 3;
  public final static int MT_SessionEnd = 4;
  public final static int MT_RequestIdToGsm = 5;
  public final static int MT_DisconnectRequest = 6;
  public final static int MT_SendSms = 7;
  public final static int MT_UserBalanceRequest = 8;
  public final static int MT_UserBalanceResponse = 9;
  
  // IEs
  public final static int IE_StartCallInfo = 1;
  public final static int IE_RequestDetails = 2;
  public final static int IE_EndCause = 3;
  public final static int IE_ChargeInfo = 4;
  public final static int IE_CallProgress = 6;
  public final static int IE_UserBalance = 7;
  public final static int IE_Sms = 8;
  public final static int IE_UserDetails = 9;
  public final static int IE_SmsChargeInfo = 10;
  public final static int IE_SmsDeliveryResult = 11;
  
  // disconnect cause
  public static final int IDS_CAUSE_LOW_BALANCE = 1;
  public static final int IDS_CAUSE_UNKNOWN_ASIDE = 2;
  public static final int IDS_CAUSE_UNKNOWN_BSIDE = 3;
  public static final int IDS_CAUSE_UNKNOWN = 4;
  public static final int IDS_CAUSE_NORMAL_ASIDE = 5;
  public static final int IDS_CAUSE_NORMAL_BSIDE = 6;
  public static final int IDS_CAUSE_BUSY_ASIDE = 8;
  public static final int IDS_CAUSE_BUSY_BSIDE = 9;
  public static final int IDS_CAUSE_NOANSWER_ASIDE = 10;
  public static final int IDS_CAUSE_NOANSWER_BSIDE = 11;
  public static final int IDS_CAUSE_NETFAIL_ASIDE = 12;
  public static final int IDS_CAUSE_NETFAIL_BSIDE = 13;
  public static final int IDS_CAUSE_NETFAIL = 14;
  public static final int IDS_CAUSE_NOT_FREE = 16;
  public static final int IDS_CAUSE_TIMELIMIT = 17;
  public static final int IDS_CAUSE_BLOCKED = 18;
  public static final int IDS_CAUSE_INVALID_NUMBER = 19;
  public static final int IDS_CAUSE_INVALID_NUMBER_ASIDE = 20;
  public static final int IDS_CAUSE_INVALID_NUMBER_BSIDE = 21;
  public static final int IDS_CAUSE_CONDITION_RED = 22;
  public static final int IDS_CAUSE_MAX_FREE_CALLS_REACHED = 23;
  public static final int IDS_CAUSE_REJECTED_ASIDE = 24;
  public static final int IDS_CAUSE_REJECTED_BSIDE = 25;
  public static final int IDS_CAUSE_REJECTED = 26;
  public static final int IDS_CAUSE_DESTINATION_NOT_SUPPORTED = 27;
  public static final int IDS_CAUSE_LOGIN_FAILED = 28;
  public static final int IDS_CAUSE_NOWXXACCOUNT = 123;
  
  // call progress
  public static final int ECS_ASideDialing = 1;
  public static final int ECS_ASideRinging = 2;
  public static final int ECS_ASideAnswered = 3;
  public static final int ECS_BSideDialing = 4;
  public static final int ECS_BSideRinging = 5;
  public static final int ECS_BSideAnswered = 6;
  public static final int ECS_CallCleared = 7;
  public static final int ECS_StartingCall = 8;
  public static final int ECS_EndingCall = 9;
  
  // Information Elements
  public class cl_StartCallInfo
  {
    public void cl_StatCallInfo()
    {
      sANr = new String();
      sBNr = new String();
    }
    
    /**
     * Filled by Prepare_IE_StartCallInfo or Decode_IE_StartCallInfo; on the wire sANr comes first,
     * then sBNr, each through GenericCoder's string coding.
     */
    public String sANr;
    public String sBNr;
  }
  
  public class cl_RequestDetails
  {
    /**
     * Held in a long but read and written with DecodeUInt/EncodeUInt; MandatoryIEOk requires this
     * IE for every listed message type.
     */
    public long uiCallId;
  }
  
  public class cl_EndCause
  {
    public int iEndCause;
  }
  
  public class cl_ChargeInfo
  {
    /**
     * Encoded and decoded in declaration order: setup charge and tariff as longs, then the
     * interval as a uint, first for A and then for B.
     */
    public long iASideSetupCharge;
    public long iASideTariff;
    public long uiASideTariffInterval;
    public long iBSideSetupCharge;
    public long iBSideTariff;
    public long uiBSideTariffInterval;
  }
  
  public class cl_CallProgress
  {
    public int iCallProgress;
  }
  
  public class cl_UserBalance
  {
    public long iBalance;
  }
  
  public class cl_Sms
  {
    /**
     * Field initialisers give empty strings, but Prepare_IE_Sms and Decode_IE_Sms both overwrite
     * them.
     */
    public String sDestination = new String();
    public String sMessage = new String();
  }
  
  public class cl_UserDetails
  {
    /**
     * Wire order is sUserName, sHashResult, nWxxProductNr, nCdrProductNr, nCdrBrandNr, which is
     * the order both Encode_IE_UserDetails and Decode_IE_UserDetails follow.
     */
    public String sUserName = new String();
    public String sHashResult = new String();
    public int nWxxProductNr;
    public int nCdrProductNr;
    public int nCdrBrandNr;
  }
  
  public class cl_SmsChargeInfo
  {
    public long iTotalCost;
  }
  
  public class cl_SmsDeliveryResult
  {
    /**
     * Travels as a single byte: 1 for true, 0 for false when encoding; on decoding only 1 reads as
     * true.
     */
    public boolean bSuccess;
  }
  
  // functional data
  public int iMessageType;
  /**
   * Each IE field stays null until prepared or decoded; null means the IE is left out by Encode
   * and counts as missing in MandatoryIEOk.
   */
  public cl_StartCallInfo tIE_StartCallInfo;
  public cl_RequestDetails tIE_RequestDetails;
  public cl_EndCause tIE_EndCause;
  public cl_ChargeInfo tIE_ChargeInfo;
  public cl_CallProgress tIE_CallProgress;
  public cl_UserBalance tIE_UserBalance;
  public cl_Sms tIE_Sms;
  public cl_UserDetails tIE_UserDetails;
  public cl_SmsChargeInfo tIE_SmsChargeInfo;
  public cl_SmsDeliveryResult tIE_SmsDeliveryResult;
  
// methods
  // constructor
  public GsmMessages()
  {
    // Starts with every IE absent, so only the IEs the caller prepares end up in an encoded
    // message.
    Clear();
  }
    
  // go NULL
  public void Clear()
  {
    // Resets every IE field to null but leaves iMessageType as it is.
    tIE_StartCallInfo = null;
    tIE_RequestDetails = null;
    tIE_EndCause = null;
    tIE_ChargeInfo = null;
    tIE_CallProgress = null;
    tIE_UserBalance = null;
    tIE_Sms = null;
    tIE_UserDetails = null;
    tIE_SmsChargeInfo = null;
    tIE_SmsDeliveryResult = null;
  }
  
  // setup elements
  public void Prepare_IE_StartCallInfo(String sANr, String sBNr)
  {
    // Replaces any earlier StartCallInfo IE; the strings are stored as given.
    tIE_StartCallInfo = new cl_StartCallInfo();
    tIE_StartCallInfo.sANr = sANr;
    tIE_StartCallInfo.sBNr = sBNr;
  }
  
  public void Prepare_IE_RequestDetails(long uiCallId)
  {
    // Replaces any earlier RequestDetails IE with one holding the given call id.
    tIE_RequestDetails = new cl_RequestDetails();
    tIE_RequestDetails.uiCallId = uiCallId;
  }
  
  public void Prepare_Ie_EndCause()
  {
    
  }
  
  public void Prepare_IE_ChargeInfo()
  {
    
  }
  
  public void Prepare_IE_CallProgress()
  {
    
  }
  
  public void Prepare_IE_UserBalance()
  {
    
  }
  
  public void Prepare_IE_Sms(String sDestination, String sMessage)
  {
    // Replaces any earlier Sms IE; destination and text are stored as given.
    tIE_Sms = new cl_Sms();
    tIE_Sms.sDestination = sDestination;
    tIE_Sms.sMessage = sMessage;
  }
  
  /**
   * The parameter order is Wxx product, then brand, then product, which is not the wire order;
   * callers must pass brand before product even though product is encoded before brand.
   */
  public void Prepare_IE_UserDetails(String sUserName, String sMd5, int iWxxProductNr, int iCdrBrand, int iCdrProduct)
  {
    tIE_UserDetails = new cl_UserDetails();
    tIE_UserDetails.sUserName = sUserName;
    tIE_UserDetails.sHashResult = sMd5;
    tIE_UserDetails.nWxxProductNr = iWxxProductNr;
    tIE_UserDetails.nCdrBrandNr = iCdrBrand;
    tIE_UserDetails.nCdrProductNr = iCdrProduct;
  }
  
  public void Prepare_IE_SmsChargeInfo()
  {
    
  }
  
  public void Prepare_IE_SmsDeliveryResult()
  {
    
  }
  
  // decode/encode
  public boolean Decode(StringBuffer tBuffer, String sError)
  {
    // This fresh GenericCoder is used only as a read cursor through its iPos field; every decode
    // call takes it and moves it on, so each read starts where the previous one stopped.
    GenericCoder pPos = new GenericCoder();
    // The first byte is the message type. Decode does not call Clear, so IE fields set earlier on
    // this object stay set and count toward the mandatory check unless Clear was called first.
    iMessageType = GenericCoder.DecodeByte(tBuffer, pPos);
    // Listed types break out; any other value still goes on to IE parsing below, and MandatoryIEOk
    // has no case for it, so it imposes no requirement.
    switch (iMessageType)
    {
      case MT_StartCallToProxyRequest:
      case MT_CallProgress:
      case MT_SessionEnd:
      case MT_RequestIdToGsm:
      case MT_DisconnectRequest:
      case MT_SendSms:
      case MT_UserBalanceRequest:
      case MT_UserBalanceResponse:
        break;
        
      default:
        sError = new StringBuffer("Unsupported messagetype received ").append(iMessageType).toString();
        break;
    }
    
    // Reads IEs one after another until the cursor reaches the end of the buffer; the order of IEs
    // in the buffer does not matter, because each one is dispatched by its tag.
    while (pPos.iPos < tBuffer.length())
    {
      int iIEelement = GenericCoder.DecodeByte(tBuffer, pPos);
      // The length is read for every IE, but only the default branch uses it; known IEs are read
      // by their own decoder, which consumes exactly the fields it expects.
      long lIELength = GenericCoder.DecodeUInt(tBuffer, pPos);
      
      switch (iIEelement)
      {
        // Each case calls a decoder that creates a new IE object, replacing any earlier one, so if
        // a tag appears twice the last occurrence wins.
        case IE_StartCallInfo:
          Decode_IE_StartCallInfo(tBuffer, pPos);
          break;
          
        case IE_RequestDetails:
          Decode_IE_RequestDetails(tBuffer, pPos);
          break;
          
        case IE_EndCause:
          Decode_IE_EndCause(tBuffer, pPos);
          break;
          
        case IE_ChargeInfo:
          Decode_IE_ChargeInfo(tBuffer, pPos);
          break;
          
        case IE_CallProgress:
          Decode_IE_CallProgress(tBuffer, pPos);
          break;
          
        case IE_UserBalance:
          Decode_IE_UserBalance(tBuffer, pPos);
          break;
          
        case IE_Sms:
          Decode_IE_Sms(tBuffer, pPos);
          break;
          
        case IE_UserDetails:
          Decode_IE_UserDetails(tBuffer, pPos);
          break;
          
        case IE_SmsChargeInfo:
          Decode_IE_SmsChargeInfo(tBuffer, pPos);
          break;
          
        case IE_SmsDeliveryResult:
          Decode_IE_SmsDeliveryResult(tBuffer, pPos);
          break;
          
        default:
          // Skips an unknown IE by its stated length; for example tag 5 with length 6 moves the
          // cursor six positions past the length field, to the next tag.
          pPos.iPos += lIELength;
          break;
      }
    } // end of element length loop
    
    // Runs only after the whole buffer is parsed, because the required IEs can appear anywhere in
    // the message.
    if (!MandatoryIEOk(iMessageType))
    {
      sError = "Mandatory IE missing in message";
      return false;
    }
    
    return true;
  }
  
  /**
   * Appends to tBuffer without clearing it. If a required IE is missing, it returns false before
   * writing anything, so the buffer stays unchanged.
   */
  public boolean Encode(StringBuffer tBuffer)
  {
    if (!MandatoryIEOk(iMessageType))
      return false;
    
    // Header byte first, then the IEs in a fixed order; every Encode_IE_ method returns at once
    // when its field is null, so absent IEs take no space.
    GenericCoder.EncodeByte((byte)iMessageType, tBuffer);
    Encode_IE_StartCallInfo(tBuffer);
    Encode_IE_RequestDetails(tBuffer);
    Encode_IE_EndCause(tBuffer);
    Encode_IE_ChargeInfo(tBuffer);
    Encode_IE_CallProgress(tBuffer);
    Encode_IE_UserBalance(tBuffer);
    Encode_IE_Sms(tBuffer);
    Encode_IE_UserDetails(tBuffer);
    Encode_IE_SmsChargeInfo(tBuffer);
    Encode_IE_SmsDeliveryResult(tBuffer);
    
    return true;
  }
  
  // convertions
  public static String CallProgressToString(int iProgress)
  {
    // Starts as an empty string, so a code outside the ECS_ values returns "" rather than null.
    String sProgress = new String();
    
    switch (iProgress)
    {
      case ECS_ASideDialing:
        sProgress = "Dialing";
        break;
        
      case ECS_ASideRinging:
        sProgress = "Pick up your phone";
        break;
        
      case ECS_ASideAnswered:
        sProgress = "You answered";
        break;
        
      case ECS_BSideDialing:
        sProgress = "Dialing other party";
        break;
        
      case ECS_BSideRinging:
        sProgress = "Other party is ringing";
        break;
        
      case ECS_BSideAnswered:
        sProgress = "Connected";
        break;
        
      case ECS_CallCleared:
        sProgress = "Call ended";
        break;
        
      case ECS_StartingCall:
        sProgress = "Start call";
        break;
        
      case ECS_EndingCall:
        sProgress = "End call";
        break;
    }
    
    return sProgress;
  }
  
  public static String EndCauseToString(int iEndCause)
  {
    // Starts as an empty string, so an unmapped code, such as 7 or 15, returns "" rather than
    // null.
    String sCause = new String();
    
    switch (iEndCause)
    {
      case IDS_CAUSE_LOW_BALANCE:
        sCause = "Not enough credit available";
        break;
        
      case IDS_CAUSE_UNKNOWN_ASIDE:
        sCause = "You disconnected, unknown reason";
        break;
        
      case IDS_CAUSE_UNKNOWN_BSIDE:
        sCause = "Other party disconnected, unknown reason";
        break;
        
      case IDS_CAUSE_UNKNOWN:
        sCause = "Disconnect, unknown reason";
        break;
        
      case IDS_CAUSE_NORMAL_ASIDE:
        sCause = "You ended the call";
        break;
        
      case IDS_CAUSE_NORMAL_BSIDE:
        sCause = "Other party ended";
        break;
        
      case IDS_CAUSE_BUSY_ASIDE:
        sCause = "You where busy";
        break;
        
      case IDS_CAUSE_BUSY_BSIDE:
        sCause = "Other party is busy";
        break;
        
      case IDS_CAUSE_NOANSWER_ASIDE:
        sCause = "You did not answer your own call";
        break;
        
      case IDS_CAUSE_NOANSWER_BSIDE:
        sCause = "No answer";
        break;
        
      case IDS_CAUSE_NETFAIL_ASIDE:
        sCause = "A local phonenetwork problem ended this call";
        break;
        
      case IDS_CAUSE_NETFAIL_BSIDE:
        sCause = "A remote phonenetwork problem ended this call";
        break;
        
      case IDS_CAUSE_NETFAIL:
        sCause = "A phonenetwork problem ended this call";
        break;
        
      case IDS_CAUSE_NOT_FREE:
        sCause = "Destination is not free, buy credit";
        break;
        
      case IDS_CAUSE_TIMELIMIT:
        sCause = "Timelimit of call reached";
        break;
        
      case IDS_CAUSE_BLOCKED:
        sCause = "You are not allowed to make calls";
        break;
        
      case IDS_CAUSE_INVALID_NUMBER:
        sCause = "Invalid number";
        break;
        
      case IDS_CAUSE_INVALID_NUMBER_ASIDE:
        sCause = "Your own number is invalid";
        break;
        
      case IDS_CAUSE_INVALID_NUMBER_BSIDE:
        sCause = "Destination number is invalid";
        break;
        
      case IDS_CAUSE_CONDITION_RED:
        sCause = "Problem with your account";
        break;
        
      case IDS_CAUSE_MAX_FREE_CALLS_REACHED:
        sCause = "Max free calls reached";
        break;
        
      case IDS_CAUSE_REJECTED_ASIDE:
        sCause = "You rejected the call";
        break;
        
      // IDS_CAUSE_REJECTED_BSIDE and IDS_CAUSE_REJECTED both map to the same text.
      case IDS_CAUSE_REJECTED_BSIDE:
        sCause = "Other party rejected";
        break;
        
      case IDS_CAUSE_REJECTED:
        sCause = "Other party rejected";
        break;
        
      case IDS_CAUSE_DESTINATION_NOT_SUPPORTED:
        sCause = "Unsupported destination";
        break;
        
      case IDS_CAUSE_LOGIN_FAILED:
        sCause = "Wrong username/password";
        break;
        
      case IDS_CAUSE_NOWXXACCOUNT:
        sCause = "No wxx-account found";
        break;
    }
    
    return sCause;
  }
  
  
  // 'private' methods
  private boolean MandatoryIEOk(int iMessageType)
  {
    // RequestDetails is required by every listed type. Extra IEs are allowed: for MT_SendSms,
    // RequestDetails, Sms and UserDetails must be non-null, and any other IE present is ignored
    // here. Types not listed fall through to true.
    switch (iMessageType)
    {
      case MT_StartCallToProxyRequest:
        // A call-start message also needs StartCallInfo and UserDetails, so a Prepare_ call is
        // needed for each before Encode.
        if (tIE_RequestDetails == null || tIE_StartCallInfo == null || tIE_UserDetails == null)
          return false;
        break;
        
      case MT_CallProgress:
        if (tIE_RequestDetails == null || tIE_CallProgress == null)
          return false;
        break;
        
      case MT_SessionEnd:
        if (tIE_RequestDetails == null)
          return false;
        break;
        
      case MT_RequestIdToGsm:
        if (tIE_RequestDetails == null)
          return false;
        break;
        
      case MT_DisconnectRequest:
        if (tIE_RequestDetails == null)
          return false;
        break;
        
      case MT_SendSms:
        if (tIE_RequestDetails == null || tIE_Sms == null || tIE_UserDetails == null)
          return false;
        break;
        
      case MT_UserBalanceRequest:
        if (tIE_RequestDetails == null || tIE_UserDetails == null)
          return false;
        break;
        
      // A balance response needs UserBalance; Prepare_IE_UserBalance sets nothing, so this IE
      // comes only from Decode or a direct field assignment.
      case MT_UserBalanceResponse:
        if (tIE_RequestDetails == null || tIE_UserBalance == null)
          return false;
        break;
    }
    
    return true;
  }
  
  // 'private' methods
  private void Decode_IE_StartCallInfo(StringBuffer tBuffer, GenericCoder pPos) throws Error
  {
    tIE_StartCallInfo = new cl_StartCallInfo();
    
    // Two strings read back to back; DecodeString must leave the cursor just past the first one
    // for the second read to line up.
    tIE_StartCallInfo.sANr = GenericCoder.DecodeString(tBuffer, pPos);
    tIE_StartCallInfo.sBNr = GenericCoder.DecodeString(tBuffer, pPos);
  }
  
  private void Decode_IE_RequestDetails(StringBuffer tBuffer, GenericCoder pPos) throws Error
  {
    tIE_RequestDetails = new cl_RequestDetails();
    
    // The call id follows its length field directly; the length itself was already read in Decode.
    tIE_RequestDetails.uiCallId = GenericCoder.DecodeUInt(tBuffer, pPos);
  }
  
  private void Decode_IE_EndCause(StringBuffer tBuffer, GenericCoder pPos) throws Error
  {
    tIE_EndCause = new cl_EndCause();
    
    tIE_EndCause.iEndCause = GenericCoder.DecodeInt(tBuffer, pPos);
  }
  
  private void Decode_IE_ChargeInfo(StringBuffer tBuffer, GenericCoder pPos) throws Error
  {
    tIE_ChargeInfo = new cl_ChargeInfo();
    
    // Reads the six charge fields in the same order Encode_IE_ChargeInfo writes them; changing the
    // order on either side shifts every later field.
    tIE_ChargeInfo.iASideSetupCharge = GenericCoder.DecodeLong(tBuffer, pPos);
    tIE_ChargeInfo.iASideTariff = GenericCoder.DecodeLong(tBuffer, pPos);
    tIE_ChargeInfo.uiASideTariffInterval = GenericCoder.DecodeUInt(tBuffer, pPos);
    tIE_ChargeInfo.iBSideSetupCharge = GenericCoder.DecodeLong(tBuffer, pPos);
    tIE_ChargeInfo.iBSideTariff = GenericCoder.DecodeLong(tBuffer, pPos);
    tIE_ChargeInfo.uiBSideTariffInterval = GenericCoder.DecodeUInt(tBuffer, pPos);
  }
  
  private void Decode_IE_CallProgress(StringBuffer tBuffer, GenericCoder pPos) throws Error
  {
    tIE_CallProgress = new cl_CallProgress();
    
    tIE_CallProgress.iCallProgress = GenericCoder.DecodeInt(tBuffer, pPos);
  }
  
  private void Decode_IE_UserBalance(StringBuffer tBuffer, GenericCoder pPos) throws Error
  {
    tIE_UserBalance = new cl_UserBalance();
    
    tIE_UserBalance.iBalance = GenericCoder.DecodeLong(tBuffer, pPos);
  }
  
  private void Decode_IE_Sms(StringBuffer tBuffer, GenericCoder pPos) throws Error
  {
    tIE_Sms = new cl_Sms();
    
    tIE_Sms.sDestination = GenericCoder.DecodeString(tBuffer, pPos);
    tIE_Sms.sMessage = GenericCoder.DecodeString(tBuffer, pPos);
  }
  
  private void Decode_IE_UserDetails(StringBuffer tBuffer, GenericCoder pPos) throws Error
  {
    tIE_UserDetails = new cl_UserDetails();
    
    tIE_UserDetails.sUserName = GenericCoder.DecodeString(tBuffer, pPos);
    tIE_UserDetails.sHashResult = GenericCoder.DecodeString(tBuffer, pPos);
    // Reads product numbers as Wxx, Cdr product, Cdr brand, matching Encode_IE_UserDetails rather
    // than the parameter order of Prepare_IE_UserDetails.
    tIE_UserDetails.nWxxProductNr = GenericCoder.DecodeInt(tBuffer, pPos);
    tIE_UserDetails.nCdrProductNr = GenericCoder.DecodeInt(tBuffer, pPos);
    tIE_UserDetails.nCdrBrandNr = GenericCoder.DecodeInt(tBuffer, pPos);
  }
  
  private void Decode_IE_SmsChargeInfo(StringBuffer tBuffer, GenericCoder pPos) throws Error
  {
    tIE_SmsChargeInfo = new cl_SmsChargeInfo();
    
    tIE_SmsChargeInfo.iTotalCost = GenericCoder.DecodeLong(tBuffer, pPos);
  }
  
  private void Decode_IE_SmsDeliveryResult(StringBuffer tBuffer, GenericCoder pPos) throws Error
  {
    tIE_SmsDeliveryResult = new cl_SmsDeliveryResult();
    
    // Compares the raw byte with 1, so 0 or any other value reads as false.
    tIE_SmsDeliveryResult.bSuccess = (GenericCoder.DecodeByte(tBuffer, pPos) == 1);
  }
  
  
  private void Encode_IE_StartCallInfo(StringBuffer tBuffer)
  {
    if (tIE_StartCallInfo == null)
      return;
    
    // The content is built in a temporary buffer first, because its length is variable and must be
    // written before it; the result is tag 1, then the content length, then the two encoded
    // strings.
    StringBuffer tTemp = new StringBuffer();
    GenericCoder.EncodeString(tIE_StartCallInfo.sANr, tTemp);
    GenericCoder.EncodeString(tIE_StartCallInfo.sBNr, tTemp);
    
    GenericCoder.EncodeByte((byte)IE_StartCallInfo, tBuffer);
    GenericCoder.EncodeUInt(tTemp.length(), tBuffer);
    GenericCoder.EncodeStringBuffer(tTemp, tBuffer);
  }
  
  private void Encode_IE_RequestDetails(StringBuffer tBuffer)
  {
    if (tIE_RequestDetails == null)
      return;
    
    GenericCoder.EncodeByte((byte)IE_RequestDetails, tBuffer);
    // Writes a fixed length of 4 rather than measuring the content; Decode skips by this value
    // only for tags it does not know.
    GenericCoder.EncodeUInt(4, tBuffer);
    GenericCoder.EncodeUInt(tIE_RequestDetails.uiCallId, tBuffer);
  }
  
  private void Encode_IE_EndCause(StringBuffer tBuffer)
  {
    if (tIE_EndCause == null)
      return;
    
    GenericCoder.EncodeByte((byte)IE_EndCause, tBuffer);
    GenericCoder.EncodeUInt(4, tBuffer);
    GenericCoder.EncodeInt(tIE_EndCause.iEndCause, tBuffer);
  }
  
  private void Encode_IE_ChargeInfo(StringBuffer tBuffer)
  {
    if (tIE_ChargeInfo == null)
      return;
    
    GenericCoder.EncodeByte((byte)IE_ChargeInfo, tBuffer);
    // A fixed stated length of 40 is written ahead of the six charge values.
    GenericCoder.EncodeUInt(40, tBuffer);
    GenericCoder.EncodeLong(tIE_ChargeInfo.iASideSetupCharge, tBuffer);
    GenericCoder.EncodeLong(tIE_ChargeInfo.iASideTariff, tBuffer);
    GenericCoder.EncodeUInt(tIE_ChargeInfo.uiASideTariffInterval, tBuffer);
    GenericCoder.EncodeLong(tIE_ChargeInfo.iBSideSetupCharge, tBuffer);
    GenericCoder.EncodeLong(tIE_ChargeInfo.iBSideTariff, tBuffer);
    GenericCoder.EncodeUInt(tIE_ChargeInfo.uiBSideTariffInterval, tBuffer);
  }
  
  private void Encode_IE_CallProgress(StringBuffer tBuffer)
  {
    if (tIE_CallProgress == null)
      return;
    
    GenericCoder.EncodeByte((byte)IE_CallProgress, tBuffer);
    GenericCoder.EncodeUInt(4, tBuffer);
    GenericCoder.EncodeInt(tIE_CallProgress.iCallProgress, tBuffer);
  }
  
  private void Encode_IE_UserBalance(StringBuffer tBuffer)
  {
    if (tIE_UserBalance == null)
      return;
    
    GenericCoder.EncodeByte((byte)IE_UserBalance, tBuffer);
    // A fixed length of 8 comes before the balance, which is written with EncodeLong.
    GenericCoder.EncodeUInt(8, tBuffer);
    GenericCoder.EncodeLong(tIE_UserBalance.iBalance, tBuffer);
  }
  
  private void Encode_IE_Sms(StringBuffer tBuffer)
  {
    if (tIE_Sms == null)
      return;
    
    // Like StartCallInfo, the content is measured in a temporary buffer so the length written in
    // front of it matches the encoded destination and message text.
    StringBuffer tTemp = new StringBuffer();
    GenericCoder.EncodeString(tIE_Sms.sDestination, tTemp);
    GenericCoder.EncodeString(tIE_Sms.sMessage, tTemp);
    
    GenericCoder.EncodeByte((byte)IE_Sms, tBuffer);
    GenericCoder.EncodeUInt(tTemp.length(), tBuffer);
    GenericCoder.EncodeStringBuffer(tTemp, tBuffer);
  }
  
  private void Encode_IE_UserDetails(StringBuffer tBuffer)
  {
    if (tIE_UserDetails == null)
      return;
    
    // Fields go into the temporary buffer in wire order, and the stated length covers both strings
    // and all three ints.
    StringBuffer tTemp = new StringBuffer();
    GenericCoder.EncodeString(tIE_UserDetails.sUserName, tTemp);
    GenericCoder.EncodeString(tIE_UserDetails.sHashResult, tTemp);
    GenericCoder.EncodeInt(tIE_UserDetails.nWxxProductNr, tTemp);
    GenericCoder.EncodeInt(tIE_UserDetails.nCdrProductNr, tTemp);
    GenericCoder.EncodeInt(tIE_UserDetails.nCdrBrandNr, tTemp);
    
    GenericCoder.EncodeByte((byte)IE_UserDetails, tBuffer);
    GenericCoder.EncodeUInt(tTemp.length(), tBuffer);
    GenericCoder.EncodeStringBuffer(tTemp, tBuffer);
  }
  
  private void Encode_IE_SmsChargeInfo(StringBuffer tBuffer)
  {
    if (tIE_SmsChargeInfo == null)
      return;
    
    GenericCoder.EncodeByte((byte)IE_SmsChargeInfo, tBuffer);
    // A fixed length of 8, followed by the total cost as a long.
    GenericCoder.EncodeUInt(8, tBuffer);
    GenericCoder.EncodeLong(tIE_SmsChargeInfo.iTotalCost, tBuffer);
  }
  
  private void Encode_IE_SmsDeliveryResult(StringBuffer tBuffer)
  {
    if (tIE_SmsDeliveryResult == null)
      return;
    
    GenericCoder.EncodeByte((byte)IE_SmsDeliveryResult, tBuffer);
    // A fixed length of 1 for the single result byte that follows.
    GenericCoder.EncodeUInt(1, tBuffer);
    
    // Maps the boolean to a byte: 1 for success, 0 otherwise, which Decode_IE_SmsDeliveryResult
    // reads back by comparing with 1.
    byte bResult = 0;
    if (tIE_SmsDeliveryResult.bSuccess)
      bResult = 1;
    GenericCoder.EncodeByte(bResult, tBuffer);
  }  
}
