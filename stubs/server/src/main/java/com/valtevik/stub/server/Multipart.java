// Stands in for the collaboration server: reads the multipart/form-data bodies the client uploads.
package com.valtevik.stub.server;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A small multipart/form-data parser: part name to part bytes (plus the file name, if any).
 */
final class Multipart {

  private static final Pattern BOUNDARY = Pattern.compile("boundary=(\"?)([^\";]+)\\1");
  private static final Pattern NAME = Pattern.compile("[; ]name=\"([^\"]*)\"");
  private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");

  /** Part bytes by part name. */
  final Map<String, byte[]> parts = new HashMap<>();
  /** File names by part name, for parts that have one. */
  final Map<String, String> fileNames = new HashMap<>();

  /**
   * @param contentType The request Content-Type (with the boundary parameter).
   * @param body The whole request body.
   * @throws IllegalArgumentException If the body is not multipart.
   */
  Multipart(String contentType, byte[] body) {
    Matcher m = contentType == null ? null : BOUNDARY.matcher(contentType);
    if (m == null || !m.find()) {
      throw new IllegalArgumentException("Not a multipart body");
    }
    byte[] delimiter = ("--" + m.group(2)).getBytes(StandardCharsets.ISO_8859_1);
    int pos = indexOf(body, delimiter, 0);
    while (pos >= 0) {
      int start = pos + delimiter.length;
      // "--" after the delimiter closes the body.
      if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
        break;
      }
      start += 2; // CRLF
      int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
      int next = indexOf(body, delimiter, start);
      if (headersEnd < 0 || next < 0) {
        break;
      }
      String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
      Matcher name = NAME.matcher(headers);
      if (name.find()) {
        int dataStart = headersEnd + 4;
        // The data ends before the CRLF that precedes the next delimiter.
        int dataEnd = Math.max(dataStart, next - 2);
        byte[] data = new byte[dataEnd - dataStart];
        System.arraycopy(body, dataStart, data, 0, data.length);
        parts.put(name.group(1), data);
        Matcher fileName = FILENAME.matcher(headers);
        if (fileName.find()) {
          fileNames.put(name.group(1), fileName.group(1));
        }
      }
      pos = next;
    }
  }

  /**
   * @return The part as UTF-8 text, or <code>null</code>.
   */
  String text(String name) {
    byte[] data = parts.get(name);
    return data == null ? null : new String(data, StandardCharsets.UTF_8);
  }

  private static int indexOf(byte[] data, byte[] pattern, int from) {
    outer:
    for (int i = from; i <= data.length - pattern.length; i++) {
      for (int j = 0; j < pattern.length; j++) {
        if (data[i + j] != pattern[j]) {
          continue outer;
        }
      }
      return i;
    }
    return -1;
  }
}
