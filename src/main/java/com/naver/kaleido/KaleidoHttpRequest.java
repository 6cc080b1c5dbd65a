/*
 * Builds the pieces of an HTTP request from the authentication: the URL, the headers and a log
 * prefix. It also checks a request before sending and decodes a response body into a reply.
 */
package com.naver.kaleido;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class KaleidoHttpRequest {

  /**
   * The anonymous subclass's enclosing class is KaleidoHttpRequest, so the logger gets it without
   * naming the class.
   */
  static final Logger logger = LoggerFactory.getLogger(new Object() {}.getClass().getEnclosingClass());

  static final String agent = Config.getPlatformId() + "/" + Config.getSdkVersion();

  static String makeUrl(PrivProtocol.Request request, PrivAuthentication authentication) {
    String workspaceKey = authentication.getWorkspaceKey();
    // The arguments are indexed 0 to 4 in this order, and the configured pattern selects them by
    // those indices.
    return MessageFormat.format(Config.Kaleido.getRequestURL(),
        Config.Kaleido.getApiGwConsumerId(),
        authentication.getApiGwServiceId(),
        request.getProtocolVersion(),
        workspaceKey,
        request.getPath());
  }

  static Map<String, String> makeHeaders(PrivAuthentication authentication) {
    // Puts the agent header directly into the map returned by the authentication, so that map must
    // accept puts.
    Map<String, String> headers = authentication.getHeaders();
    headers.put("X-KALEIDO-agent", agent);
    return headers;
  }

  static boolean validate(PrivProtocol.Request request, PrivAuthentication authentication) {
    if (request == null) {
      logger.error("request body is null.");
      return false;
    }
    if (authentication == null || authentication.getAuthentication() == null) {
      logger.error("authentication is null.");
      return false;
    }
    // The URL is built only to catch a pattern or argument that fails; the string itself is
    // discarded.
    try {
      makeUrl(request, authentication);
    } catch (Exception e) {
      logger.error("url formatting failed.", e);
      return false;
    }
    return true;
  }

  static String headL(int reqSeq) {
    // shift the signed sequence into a non-negative range
    return "|C#" + ((long)reqSeq - Integer.MIN_VALUE) + "|[]| ";
  }

  static RequestSendResult translateResponse(OkHttpWrapper.Response resp) throws IOException {
    PrivProtocol.Request reply;
    byte[] body = resp.getBody();

    // An empty body gives a null reply, yet the result is still OnSync.OK.
    reply = body.length > 0 ? PrivProtocol.Request.decode(body) : null;
    return new RequestSendResult(reply, OnSync.OK);
  }

}
