package com.brivono.fs.trframework;

/**
 * Protocol message type codes.
 */
public enum NextGenProtocol$TypeMsg implements com.google.protobuf.Internal.EnumLite {
  /**
   * <code>ReservedTypeMsg = 0;</code>
   */
  ReservedTypeMsg(0),
  /**
   * <pre>
   * 0x80
   * </pre>
   *
   * <code>ConnectCommandInEccModeTypeMsg = 128;</code>
   */
  ConnectCommandInEccModeTypeMsg(128),
  /**
   * <pre>
   * 0x81
   * </pre>
   *
   * <code>ConnectResponseInEccModeTypeMsg = 129;</code>
   */
  ConnectResponseInEccModeTypeMsg(129),
  /**
   * <pre>
   * 0x82
   * </pre>
   *
   * <code>AuthorizeWithUserPinCodeCommandInEccModeTypeMsg = 130;</code>
   */
  AuthorizeWithUserPinCodeCommandInEccModeTypeMsg(130),
  /**
   * <pre>
   * 0x83
   * </pre>
   *
   * <code>AuthorizeWithUserPinCodeResponseInEccModeTypeMsg = 131;</code>
   */
  AuthorizeWithUserPinCodeResponseInEccModeTypeMsg(131),
  /**
   * <pre>
   * 0x84
   * </pre>
   *
   * <code>AuthorizeWithDeviceModuleCodeCommandInEccModeTypeMsg = 132;</code>
   */
  AuthorizeWithDeviceModuleCodeCommandInEccModeTypeMsg(132),
  /**
   * <pre>
   * 0x85
   * </pre>
   *
   * <code>AuthorizeWithDeviceModuleCodeResponseInEccModeTypeMsg = 133;</code>
   */
  AuthorizeWithDeviceModuleCodeResponseInEccModeTypeMsg(133),
  /**
   * <pre>
   * 0x86
   * </pre>
   *
   * <code>UpdateEnvironmentPublicKeyCommandInEccModeTypeMsg = 134;</code>
   */
  UpdateEnvironmentPublicKeyCommandInEccModeTypeMsg(134),
  /**
   * <pre>
   * 0x87
   * </pre>
   *
   * <code>UpdateEnvironmentPublicKeyResponseInEccModeTypeMsg = 135;</code>
   */
  UpdateEnvironmentPublicKeyResponseInEccModeTypeMsg(135),
  /**
   * <pre>
   * 0x88
   * </pre>
   *
   * <code>ProcessLegacyDeviceCommandTypeMsg = 136;</code>
   */
  ProcessLegacyDeviceCommandTypeMsg(136),
  /**
   * <pre>
   * 0x89
   * </pre>
   *
   * <code>ProcessLegacyDeviceResponseTypeMsg = 137;</code>
   */
  ProcessLegacyDeviceResponseTypeMsg(137),
  /**
   * <pre>
   *  For final testing only
   * 0x90
   * </pre>
   *
   * <code>ReservedForFinalTester1Msg = 144;</code>
   */
  ReservedForFinalTester1Msg(144),
  /**
   * 145 is 0x91, next to 144 above. It is listed in forNumber, so it resolves as a known type.
   */
  ReservedForFinalTester2Msg(145),
  /**
   * <code>RequestDevicePublicInfoCommandTypeMsg = 146;</code>
   */
  RequestDevicePublicInfoCommandTypeMsg(146),
  /**
   * <code>RequestDevicePublicInfoResponseTypeMsg = 147;</code>
   */
  RequestDevicePublicInfoResponseTypeMsg(147),
  /**
   * <code>ProvisionDeviceWithNewPayloadCommandTypeMsg = 148;</code>
   */
  ProvisionDeviceWithNewPayloadCommandTypeMsg(148),
  /**
   * <code>ProvisionDeviceWithNewPayloadResponseTypeMsg = 149;</code>
   */
  ProvisionDeviceWithNewPayloadResponseTypeMsg(149),
  /**
   * <code>AuthenticateDeviceInBaseModeCommandTypeMsg = 150;</code>
   */
  AuthenticateDeviceInBaseModeCommandTypeMsg(150),
  /**
   * <code>AuthenticateDeviceInBaseModeResponseTypeMsg = 151;</code>
   */
  AuthenticateDeviceInBaseModeResponseTypeMsg(151),
  /**
   * Kept out of forNumber, so -1 never resolves back to this constant. Adding a case for -1 would
   * make the verifier accept it.
   */
  UNRECOGNIZED(-1);

  /**
   * <code>ReservedTypeMsg = 0;</code>
   */
  public static final int ReservedTypeMsg_VALUE = 0;
  /**
   * <pre>
   * 0x80
   * </pre>
   *
   * <code>ConnectCommandInEccModeTypeMsg = 128;</code>
   */
  public static final int ConnectCommandInEccModeTypeMsg_VALUE = 128;
  /**
   * <pre>
   * 0x81
   * </pre>
   *
   * <code>ConnectResponseInEccModeTypeMsg = 129;</code>
   */
  public static final int ConnectResponseInEccModeTypeMsg_VALUE = 129;
  /**
   * <pre>
   * 0x82
   * </pre>
   *
   * <code>AuthorizeWithUserPinCodeCommandInEccModeTypeMsg = 130;</code>
   */
  public static final int AuthorizeWithUserPinCodeCommandInEccModeTypeMsg_VALUE = 130;
  /**
   * <pre>
   * 0x83
   * </pre>
   *
   * <code>AuthorizeWithUserPinCodeResponseInEccModeTypeMsg = 131;</code>
   */
  public static final int AuthorizeWithUserPinCodeResponseInEccModeTypeMsg_VALUE = 131;
  /**
   * <pre>
   * 0x84
   * </pre>
   *
   * <code>AuthorizeWithDeviceModuleCodeCommandInEccModeTypeMsg = 132;</code>
   */
  public static final int AuthorizeWithDeviceModuleCodeCommandInEccModeTypeMsg_VALUE = 132;
  /**
   * <pre>
   * 0x85
   * </pre>
   *
   * <code>AuthorizeWithDeviceModuleCodeResponseInEccModeTypeMsg = 133;</code>
   */
  public static final int AuthorizeWithDeviceModuleCodeResponseInEccModeTypeMsg_VALUE = 133;
  /**
   * <pre>
   * 0x86
   * </pre>
   *
   * <code>UpdateEnvironmentPublicKeyCommandInEccModeTypeMsg = 134;</code>
   */
  public static final int UpdateEnvironmentPublicKeyCommandInEccModeTypeMsg_VALUE = 134;
  /**
   * <pre>
   * 0x87
   * </pre>
   *
   * <code>UpdateEnvironmentPublicKeyResponseInEccModeTypeMsg = 135;</code>
   */
  public static final int UpdateEnvironmentPublicKeyResponseInEccModeTypeMsg_VALUE = 135;
  /**
   * <pre>
   * 0x88
   * </pre>
   *
   * <code>ProcessLegacyDeviceCommandTypeMsg = 136;</code>
   */
  public static final int ProcessLegacyDeviceCommandTypeMsg_VALUE = 136;
  /**
   * <pre>
   * 0x89
   * </pre>
   *
   * <code>ProcessLegacyDeviceResponseTypeMsg = 137;</code>
   */
  public static final int ProcessLegacyDeviceResponseTypeMsg_VALUE = 137;
  /**
   * <pre>
   *  For final testing only
   * 0x90
   * </pre>
   *
   * <code>ReservedForFinalTester1Msg = 144;</code>
   */
  public static final int ReservedForFinalTester1Msg_VALUE = 144;
  /**
   * Must equal both the constructor argument of ReservedForFinalTester2Msg and its case in
   * forNumber. Nothing links the three, so changing one alone splits lookup from getNumber.
   */
  public static final int ReservedForFinalTester2Msg_VALUE = 145;
  /**
   * <code>RequestDevicePublicInfoCommandTypeMsg = 146;</code>
   */
  public static final int RequestDevicePublicInfoCommandTypeMsg_VALUE = 146;
  /**
   * <code>RequestDevicePublicInfoResponseTypeMsg = 147;</code>
   */
  public static final int RequestDevicePublicInfoResponseTypeMsg_VALUE = 147;
  /**
   * <code>ProvisionDeviceWithNewPayloadCommandTypeMsg = 148;</code>
   */
  public static final int ProvisionDeviceWithNewPayloadCommandTypeMsg_VALUE = 148;
  /**
   * <code>ProvisionDeviceWithNewPayloadResponseTypeMsg = 149;</code>
   */
  public static final int ProvisionDeviceWithNewPayloadResponseTypeMsg_VALUE = 149;
  /**
   * <code>AuthenticateDeviceInBaseModeCommandTypeMsg = 150;</code>
   */
  public static final int AuthenticateDeviceInBaseModeCommandTypeMsg_VALUE = 150;
  /**
   * <code>AuthenticateDeviceInBaseModeResponseTypeMsg = 151;</code>
   */
  public static final int AuthenticateDeviceInBaseModeResponseTypeMsg_VALUE = 151;


  @java.lang.Override
  public final int getNumber() {
    // UNRECOGNIZED holds -1 but has no wire number, so asking for its number throws. Callers must
    // test for it before encoding a type code.
    if (this == UNRECOGNIZED) {
      throw new java.lang.IllegalArgumentException(
          "Can't get the number of an unknown enum value.");
    }
    return value;
  }

  /**
   * @param value The number of the enum to look for.
   * @return The enum associated with the given number.
   * @deprecated Use {@link #forNumber(int)} instead.
   */
  @java.lang.Deprecated
  public static NextGenProtocol$TypeMsg valueOf(int value) {
    // Takes an integer and gives the same null result as forNumber for unknown numbers. This is
    // unrelated to the inherited valueOf(String), which looks up by constant name.
    return forNumber(value);
  }

  /**
   * Maps a wire number to its constant. Any unlisted number returns null, not UNRECOGNIZED: for
   * example 1 to 127, the gap 138 to 143 (0x8A to 0x8F), 152 upward, and every negative number
   * including -1. Callers must handle null.
   */
  public static NextGenProtocol$TypeMsg forNumber(int value) {
    switch (value) {
      case 0: return ReservedTypeMsg;
      case 128: return ConnectCommandInEccModeTypeMsg;
      case 129: return ConnectResponseInEccModeTypeMsg;
      case 130: return AuthorizeWithUserPinCodeCommandInEccModeTypeMsg;
      case 131: return AuthorizeWithUserPinCodeResponseInEccModeTypeMsg;
      case 132: return AuthorizeWithDeviceModuleCodeCommandInEccModeTypeMsg;
      case 133: return AuthorizeWithDeviceModuleCodeResponseInEccModeTypeMsg;
      case 134: return UpdateEnvironmentPublicKeyCommandInEccModeTypeMsg;
      case 135: return UpdateEnvironmentPublicKeyResponseInEccModeTypeMsg;
      case 136: return ProcessLegacyDeviceCommandTypeMsg;
      case 137: return ProcessLegacyDeviceResponseTypeMsg;
      case 144: return ReservedForFinalTester1Msg;
      case 145: return ReservedForFinalTester2Msg;
      case 146: return RequestDevicePublicInfoCommandTypeMsg;
      case 147: return RequestDevicePublicInfoResponseTypeMsg;
      case 148: return ProvisionDeviceWithNewPayloadCommandTypeMsg;
      case 149: return ProvisionDeviceWithNewPayloadResponseTypeMsg;
      case 150: return AuthenticateDeviceInBaseModeCommandTypeMsg;
      case 151: return AuthenticateDeviceInBaseModeResponseTypeMsg;
      default: return null;
    }
  }

  public static com.google.protobuf.Internal.EnumLiteMap<NextGenProtocol$TypeMsg>
      internalGetValueMap() {
    return internalValueMap;
  }
  /**
   * Delegates to forNumber, so a lookup of an unlisted number yields null here too.
   */
  private static final com.google.protobuf.Internal.EnumLiteMap<
      NextGenProtocol$TypeMsg> internalValueMap =
        new com.google.protobuf.Internal.EnumLiteMap<NextGenProtocol$TypeMsg>() {
          @java.lang.Override
          public NextGenProtocol$TypeMsg findValueByNumber(int number) {
            return NextGenProtocol$TypeMsg.forNumber(number);
          }
        };

  public static com.google.protobuf.Internal.EnumVerifier 
      internalGetVerifier() {
    // The verifier applies the same rule as forNumber, so the value map and the verifier always
    // agree on which numbers are known.
    return NextGenProtocol$TypeMsgVerifier.INSTANCE;
  }

  /**
   * Holds no state, so the single shared INSTANCE is enough.
   */
  public static final class NextGenProtocol$TypeMsgVerifier implements 
           com.google.protobuf.Internal.EnumVerifier { 
              public static final com.google.protobuf.Internal.EnumVerifier           INSTANCE = new NextGenProtocol$TypeMsgVerifier();
              @java.lang.Override
              public boolean isInRange(int value) {
                // True only for numbers listed in forNumber. For example, 137 and 144 are in
                // range, while 140 and -1 are not.
                return NextGenProtocol$TypeMsg.forNumber(value) != null;
              }
            };

  /**
   * Fixed per constant when the enum is initialised. Only UNRECOGNIZED holds -1, and getNumber
   * refuses to return it.
   */
  private final int value;

  private NextGenProtocol$TypeMsg(int value) {
    this.value = value;
  }
}
