package com.brivono.fs.trframework;

import com.google.protobuf.MessageLite;
import com.google.protobuf.MessageLiteOrBuilder;

/**
 * Read-only view shared by the message and its Builder, so callers can read either one without
 * building first.
 */
public interface NextGenProtocol$RequestDevicePublicInfoResponseOrBuilder extends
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
