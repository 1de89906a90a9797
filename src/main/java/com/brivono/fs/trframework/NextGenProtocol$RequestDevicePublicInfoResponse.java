package com.brivono.fs.trframework;

import unnamed.BuilderTag;

/**
 * Response carrying the public keys of the communication box and of the environment.
 */
public final class NextGenProtocol$RequestDevicePublicInfoResponse extends
        GeneratedMessageLite<NextGenProtocol$RequestDevicePublicInfoResponse, NextGenProtocol$RequestDevicePublicInfoResponse.Builder> implements
        NextGenProtocol$RequestDevicePublicInfoResponseOrBuilder{
  private NextGenProtocol$RequestDevicePublicInfoResponse() {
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

  public static NextGenProtocol$RequestDevicePublicInfoResponse parseFrom(
      java.nio.ByteBuffer data)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data);
  }
  public static NextGenProtocol$RequestDevicePublicInfoResponse parseFrom(
      java.nio.ByteBuffer data,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data, extensionRegistry);
  }
  public static NextGenProtocol$RequestDevicePublicInfoResponse parseFrom(
      com.google.protobuf.ByteString data)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data);
  }
  public static NextGenProtocol$RequestDevicePublicInfoResponse parseFrom(
      com.google.protobuf.ByteString data,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data, extensionRegistry);
  }
  public static NextGenProtocol$RequestDevicePublicInfoResponse parseFrom(byte[] data)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data);
  }
  public static NextGenProtocol$RequestDevicePublicInfoResponse parseFrom(
      byte[] data,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data, extensionRegistry);
  }
  public static NextGenProtocol$RequestDevicePublicInfoResponse parseFrom(java.io.InputStream input)
      throws java.io.IOException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, input);
  }
  public static NextGenProtocol$RequestDevicePublicInfoResponse parseFrom(
      java.io.InputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, input, extensionRegistry);
  }
  public static NextGenProtocol$RequestDevicePublicInfoResponse parseDelimitedFrom(java.io.InputStream input)
      throws java.io.IOException {
    return parseDelimitedFrom(DEFAULT_INSTANCE, input);
  }
  public static NextGenProtocol$RequestDevicePublicInfoResponse parseDelimitedFrom(
      java.io.InputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
  }
  public static NextGenProtocol$RequestDevicePublicInfoResponse parseFrom(
      com.google.protobuf.CodedInputStream input)
      throws java.io.IOException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, input);
  }
  public static NextGenProtocol$RequestDevicePublicInfoResponse parseFrom(
      com.google.protobuf.CodedInputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, input, extensionRegistry);
  }

  public static Builder newBuilder() {
    return (Builder) DEFAULT_INSTANCE.createBuilder();
  }
  public static Builder newBuilder(NextGenProtocol$RequestDevicePublicInfoResponse prototype) {
    return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
  }

  /**
   * Builder for {@link NextGenProtocol$RequestDevicePublicInfoResponse}.
   */
  public static final class Builder extends
      com.google.protobuf.GeneratedMessageLite.Builder<
        NextGenProtocol$RequestDevicePublicInfoResponse, Builder> implements
      NextGenProtocol$RequestDevicePublicInfoResponseOrBuilder {
    public Builder(BuilderTag tag) {
      this();
    }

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
        return new NextGenProtocol$RequestDevicePublicInfoResponse();
      }
      case NEW_BUILDER: {
        return new Builder(null);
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
        com.google.protobuf.Parser<NextGenProtocol$RequestDevicePublicInfoResponse> parser = PARSER;
        if (parser == null) {
          synchronized (NextGenProtocol$RequestDevicePublicInfoResponse.class) {
            parser = PARSER;
            if (parser == null) {
              parser =
                  new DefaultInstanceBasedParser<NextGenProtocol$RequestDevicePublicInfoResponse>(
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


  private static final NextGenProtocol$RequestDevicePublicInfoResponse DEFAULT_INSTANCE;
  static {
    DEFAULT_INSTANCE = new NextGenProtocol$RequestDevicePublicInfoResponse();
    com.google.protobuf.GeneratedMessageLite.registerDefaultInstance(
      NextGenProtocol$RequestDevicePublicInfoResponse.class, DEFAULT_INSTANCE);
  }

  public static NextGenProtocol$RequestDevicePublicInfoResponse getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  private static volatile com.google.protobuf.Parser<NextGenProtocol$RequestDevicePublicInfoResponse> PARSER;

  public static com.google.protobuf.Parser<NextGenProtocol$RequestDevicePublicInfoResponse> parser() {
    return DEFAULT_INSTANCE.getParserForType();
  }
}
