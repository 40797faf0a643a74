package com.valtevik.notifications.connection.jwt;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extracts info from the authorization JWT.
 * 
 */
public class AuthorizationPayload {

  /**
   * Logger.
   */
  private static final Logger log = LoggerFactory.getLogger(AuthorizationPayload.class);

  /**
   * The allowed topics.
   */
  private List<String> allowed;

  /**
   * The denied topics.
   */
  private List<String> denied;

  /**
   * The type the payload is deserialized into.
   */
  private static final TypeReference<AuthorizationPayload> TYPE_REF = new TypeReference<AuthorizationPayload>() {
  };

  /**
   * Sets the claims for the payload.
   * 
   * @param payload The claims map to be used as a payload.
   * @param allowed Allowed topics.
   * @param denied Deniet topics.
   */
  public static void setClaims(Map<String, Object> payload, List<String> allowed, List<String> denied) {
    // Empty or null lists are left out of the claims. readPayload then gives null, not an empty
    // list, for a missing key.
    if (allowed != null && !allowed.isEmpty()) {
      payload.put("allowed", allowed);
    }
    if (denied != null && !denied.isEmpty()) {
      payload.put("denied", denied);
    }
  }

  /**
   * Read an configuration element from a JWT token string.
   * 
   * 
   * @param token The token string.
   * @return The configuration payload
   * @throws IOException 
   */
  public static AuthorizationPayload readPayload(String token) throws IOException {
    ObjectMapper om = new ObjectMapper();
    // Other JWT claims, such as the standard ones, sit next to "allowed" and "denied" and must not
    // make the read fail.
    om.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    return om.readValue(decode(token), TYPE_REF);
  }

  /**
   * Introduces the token payload claims as string.
   * 
   * @param s The token string.
   * @return The token payload claims as string.
   */
  private static String decode(String s) {
    try {
      // Takes the middle, payload part of a header.payload.signature token and decodes it as
      // URL-safe Base64. A token without a dot throws ArrayIndexOutOfBoundsException, and bad
      // Base64 throws IllegalArgumentException. Neither is caught here.
      byte[] partAsBytes = s.split("[.]")[1].getBytes("UTF-8");
      return new String(Base64.getUrlDecoder().decode(partAsBytes), "UTF-8");
    } catch (UnsupportedEncodingException e) {
      log.error(e.getMessage(), e);
    }
    // Reached only if UTF-8 is unsupported, which every Java platform guarantees it is not.
    return null;
  }

  /**
   * Human readable form of this payload.
   * 
   * @return Human readable form of this payload.
   */
  @Override
  public String toString() {
    return "Allowed topics: " + allowed + "\n\t Denied: " + denied;
  }

  /**
   * @return The allowed topics list.
   */
  public List<String> getAllowed() {
    return allowed;
  }

  /**
   * @param allowed The allowed topics list.
   */
  public void setAllowed(List<String> allowed) {
    this.allowed = allowed;
  }

  /**
   * @return The denied topics list.
   */
  public List<String> getDenied() {
    return denied;
  }

  /**
   * @param denied The denied topics list.
   */
  public void setDenied(List<String> denied) {
    this.denied = denied;
  }
}
