package com.brivono.fs.trframework;

import com.google.protobuf.MessageLite;
import com.google.protobuf.MessageLiteOrBuilder;

/**
 * Message and enum types of the device protocol.
 */
public final class NextGenProtocol {

  /**
   * Protocol message type codes.
   */
  public enum TypeMsg implements com.google.protobuf.Internal.EnumLite {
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
    public static TypeMsg valueOf(int value) {
      // Takes an integer and gives the same null result as forNumber for unknown numbers. This is
      // unrelated to the inherited valueOf(String), which looks up by constant name.
      return forNumber(value);
    }

    /**
     * Maps a wire number to its constant. Any unlisted number returns null, not UNRECOGNIZED: for
     * example 1 to 127, the gap 138 to 143 (0x8A to 0x8F), 152 upward, and every negative number
     * including -1. Callers must handle null.
     */
    public static TypeMsg forNumber(int value) {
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

    public static com.google.protobuf.Internal.EnumLiteMap<TypeMsg>
        internalGetValueMap() {
      return internalValueMap;
    }
    /**
     * Delegates to forNumber, so a lookup of an unlisted number yields null here too.
     */
    private static final com.google.protobuf.Internal.EnumLiteMap<
        TypeMsg> internalValueMap =
          new com.google.protobuf.Internal.EnumLiteMap<TypeMsg>() {
            @java.lang.Override
            public TypeMsg findValueByNumber(int number) {
              return TypeMsg.forNumber(number);
            }
          };

    public static com.google.protobuf.Internal.EnumVerifier 
        internalGetVerifier() {
      // The verifier applies the same rule as forNumber, so the value map and the verifier always
      // agree on which numbers are known.
      return TypeMsgVerifier.INSTANCE;
    }

    /**
     * Holds no state, so the single shared INSTANCE is enough.
     */
    public static final class TypeMsgVerifier implements 
             com.google.protobuf.Internal.EnumVerifier { 
                public static final com.google.protobuf.Internal.EnumVerifier           INSTANCE = new TypeMsgVerifier();
                @java.lang.Override
                public boolean isInRange(int value) {
                  // True only for numbers listed in forNumber. For example, 137 and 144 are in
                  // range, while 140 and -1 are not.
                  return TypeMsg.forNumber(value) != null;
                }
              };

    /**
     * Fixed per constant when the enum is initialised. Only UNRECOGNIZED holds -1, and getNumber
     * refuses to return it.
     */
    private final int value;

    private TypeMsg(int value) {
      this.value = value;
    }
  }

  /**
   * Read-only view shared by the message and its Builder, so callers can read either one without
   * building first.
   */
  public interface RequestDevicePublicInfoResponseOrBuilder extends
      MessageLiteOrBuilder {

    /**
     * <pre>
     * public key of communication box
     * </pre>
     *
     * <code>bytes commBoxPublicKey = 1;</code>
     * @return The commBoxPublicKey.
     */
    com.google.protobuf.ByteString getCommBoxPublicKey();

    @Override
    MessageLite getDefaultInstanceForType();

    /**
     * <pre>
     * public key of communication environment
     * </pre>
     *
     * <code>bytes environmentPublicKey = 2;</code>
     * @return The environmentPublicKey.
     */
    com.google.protobuf.ByteString getEnvironmentPublicKey();

    @Override
    boolean isInitialized();
  }

  /**
   * Response carrying the public keys of the communication box and of the environment.
   */
  public static final class RequestDevicePublicInfoResponse extends
          com.google.protobuf.GeneratedMessageLite<RequestDevicePublicInfoResponse, RequestDevicePublicInfoResponse.Builder> implements
          RequestDevicePublicInfoResponseOrBuilder{
    private RequestDevicePublicInfoResponse() {
      commBoxPublicKey_ = com.google.protobuf.ByteString.EMPTY;
      environmentPublicKey_ = com.google.protobuf.ByteString.EMPTY;
    }
    public static final int COMMBOXPUBLICKEY_FIELD_NUMBER = 1;
    private com.google.protobuf.ByteString commBoxPublicKey_;
    /**
     * <pre>
     * public key of communication box
     * </pre>
     *
     * <code>bytes commBoxPublicKey = 1;</code>
     * @return The commBoxPublicKey.
     */
    @java.lang.Override
    public com.google.protobuf.ByteString getCommBoxPublicKey() {
      return commBoxPublicKey_;
    }
    /**
     * <pre>
     * public key of communication box
     * </pre>
     *
     * <code>bytes commBoxPublicKey = 1;</code>
     * @param value The commBoxPublicKey to set.
     */
    private void setCommBoxPublicKey(com.google.protobuf.ByteString value) {
      value.getClass();

      commBoxPublicKey_ = value;
    }
    /**
     * <pre>
     * public key of communication box
     * </pre>
     *
     * <code>bytes commBoxPublicKey = 1;</code>
     */
    private void clearCommBoxPublicKey() {

      commBoxPublicKey_ = getDefaultInstance().getCommBoxPublicKey();
    }

    public static final int ENVIRONMENTPUBLICKEY_FIELD_NUMBER = 2;
    private com.google.protobuf.ByteString environmentPublicKey_;
    /**
     * <pre>
     * public key of communication environment
     * </pre>
     *
     * <code>bytes environmentPublicKey = 2;</code>
     * @return The environmentPublicKey.
     */
    @java.lang.Override
    public com.google.protobuf.ByteString getEnvironmentPublicKey() {
      return environmentPublicKey_;
    }
    /**
     * <pre>
     * public key of communication environment
     * </pre>
     *
     * <code>bytes environmentPublicKey = 2;</code>
     * @param value The environmentPublicKey to set.
     */
    private void setEnvironmentPublicKey(com.google.protobuf.ByteString value) {
      value.getClass();

      environmentPublicKey_ = value;
    }
    /**
     * <pre>
     * public key of communication environment
     * </pre>
     *
     * <code>bytes environmentPublicKey = 2;</code>
     */
    private void clearEnvironmentPublicKey() {

      environmentPublicKey_ = getDefaultInstance().getEnvironmentPublicKey();
    }

    public static RequestDevicePublicInfoResponse parseFrom(
        java.nio.ByteBuffer data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static RequestDevicePublicInfoResponse parseFrom(
        java.nio.ByteBuffer data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static RequestDevicePublicInfoResponse parseFrom(
        com.google.protobuf.ByteString data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static RequestDevicePublicInfoResponse parseFrom(
        com.google.protobuf.ByteString data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static RequestDevicePublicInfoResponse parseFrom(byte[] data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static RequestDevicePublicInfoResponse parseFrom(
        byte[] data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static RequestDevicePublicInfoResponse parseFrom(java.io.InputStream input)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input);
    }
    public static RequestDevicePublicInfoResponse parseFrom(
        java.io.InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static RequestDevicePublicInfoResponse parseDelimitedFrom(java.io.InputStream input)
        throws java.io.IOException {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }
    public static RequestDevicePublicInfoResponse parseDelimitedFrom(
        java.io.InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static RequestDevicePublicInfoResponse parseFrom(
        com.google.protobuf.CodedInputStream input)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input);
    }
    public static RequestDevicePublicInfoResponse parseFrom(
        com.google.protobuf.CodedInputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Builder newBuilder() {
      return (Builder) DEFAULT_INSTANCE.createBuilder();
    }
    public static Builder newBuilder(RequestDevicePublicInfoResponse prototype) {
      return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
    }

    /**
     * Builder for {@link RequestDevicePublicInfoResponse}.
     */
    public static final class Builder extends
        com.google.protobuf.GeneratedMessageLite.Builder<
          RequestDevicePublicInfoResponse, Builder> implements
        RequestDevicePublicInfoResponseOrBuilder {
      private Builder() {
        super(DEFAULT_INSTANCE);
      }


      /**
       * <pre>
       * public key of communication box
       * </pre>
       *
       * <code>bytes commBoxPublicKey = 1;</code>
       * @return The commBoxPublicKey.
       */
      @java.lang.Override
      public com.google.protobuf.ByteString getCommBoxPublicKey() {
        return instance.getCommBoxPublicKey();
      }
      /**
       * <pre>
       * public key of communication box
       * </pre>
       *
       * <code>bytes commBoxPublicKey = 1;</code>
       * @param value The commBoxPublicKey to set.
       * @return This builder for chaining.
       */
      public Builder setCommBoxPublicKey(com.google.protobuf.ByteString value) {
        copyOnWrite();
        instance.setCommBoxPublicKey(value);
        return this;
      }
      /**
       * <pre>
       * public key of communication box
       * </pre>
       *
       * <code>bytes commBoxPublicKey = 1;</code>
       * @return This builder for chaining.
       */
      public Builder clearCommBoxPublicKey() {
        copyOnWrite();
        instance.clearCommBoxPublicKey();
        return this;
      }

      /**
       * <pre>
       * public key of communication environment
       * </pre>
       *
       * <code>bytes environmentPublicKey = 2;</code>
       * @return The environmentPublicKey.
       */
      @java.lang.Override
      public com.google.protobuf.ByteString getEnvironmentPublicKey() {
        return instance.getEnvironmentPublicKey();
      }
      /**
       * <pre>
       * public key of communication environment
       * </pre>
       *
       * <code>bytes environmentPublicKey = 2;</code>
       * @param value The environmentPublicKey to set.
       * @return This builder for chaining.
       */
      public Builder setEnvironmentPublicKey(com.google.protobuf.ByteString value) {
        copyOnWrite();
        instance.setEnvironmentPublicKey(value);
        return this;
      }
      /**
       * <pre>
       * public key of communication environment
       * </pre>
       *
       * <code>bytes environmentPublicKey = 2;</code>
       * @return This builder for chaining.
       */
      public Builder clearEnvironmentPublicKey() {
        copyOnWrite();
        instance.clearEnvironmentPublicKey();
        return this;
      }
    }
    @java.lang.Override
    @java.lang.SuppressWarnings({"unchecked", "fallthrough"})
    public final java.lang.Object dynamicMethod(
        com.google.protobuf.GeneratedMessageLite.MethodToInvoke method,
        java.lang.Object arg0, java.lang.Object arg1) {
      switch (method) {
        case NEW_MUTABLE_INSTANCE: {
          return new RequestDevicePublicInfoResponse();
        }
        case NEW_BUILDER: {
          return new Builder();
        }
        case BUILD_MESSAGE_INFO: {
            Object[] objects = new Object[] {
              "commBoxPublicKey_",
              "environmentPublicKey_",
            };
            java.lang.String info =
                "\u0000\u0002\u0000\u0000\u0001\u0002\u0002\u0000\u0000\u0000"
                + "\u0001\n\u0002\n";
            return newMessageInfo(DEFAULT_INSTANCE, info, objects);
        }
        case GET_DEFAULT_INSTANCE: {
          return DEFAULT_INSTANCE;
        }
        case GET_PARSER: {
          com.google.protobuf.Parser<RequestDevicePublicInfoResponse> parser = PARSER;
          if (parser == null) {
            synchronized (RequestDevicePublicInfoResponse.class) {
              parser = PARSER;
              if (parser == null) {
                parser =
                    new DefaultInstanceBasedParser<RequestDevicePublicInfoResponse>(
                        DEFAULT_INSTANCE);
                PARSER = parser;
              }
            }
          }
          return parser;
      }
      case GET_MEMOIZED_IS_INITIALIZED: {
        return (byte) 1;
      }
      case SET_MEMOIZED_IS_INITIALIZED: {
        return null;
      }
      }
      throw new UnsupportedOperationException();
    }


    private static final RequestDevicePublicInfoResponse DEFAULT_INSTANCE;
    static {
      DEFAULT_INSTANCE = new RequestDevicePublicInfoResponse();
      com.google.protobuf.GeneratedMessageLite.registerDefaultInstance(
        RequestDevicePublicInfoResponse.class, DEFAULT_INSTANCE);
    }

    public static RequestDevicePublicInfoResponse getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    private static volatile com.google.protobuf.Parser<RequestDevicePublicInfoResponse> PARSER;

    public static com.google.protobuf.Parser<RequestDevicePublicInfoResponse> parser() {
      return DEFAULT_INSTANCE.getParserForType();
    }
  }
}
