/*
 * Parses a response status line into a numeric code and message, and toString formats them back as
 * the code, a space and the message. parse decides where the three-digit code starts from which of
 * two prefixes the line begins with. It then checks lengths and separators and raises each
 * malformed case as a ProtocolException, which sneakyThrow rethrows without a checked declaration.
 */
package com.apptimize;

import java.net.ProtocolException;

public final class StatusLine {

  public final int statusCode;
  public final String reasonPhrase;
  private static final String[] STRINGS;

  public StatusLine(int statusCode, String reasonPhrase) {
    this.statusCode = statusCode;
    this.reasonPhrase = reasonPhrase;
  }

  /**
   * Parses a raw status line into its code and optional message.
   */
  public static StatusLine parse(String statusLine) {
    try {
      int mode = RuntimeFlags.mode;
      if (statusLine == null) {
        return null;
      }
      int codeStart;
      prefix: {
        if (statusLine.startsWith(STRINGS[5])) {
          // After the longer prefix, index 8 must hold a space, so the code begins at index 9.
          if (statusLine.length() < 9 || statusLine.charAt(8) != ' ') {
            throw new ProtocolException(STRINGS[6] + statusLine);
          }
          codeStart = 9;
          // Only mode 0 breaks out of this block. In any other mode every path reaches the throw
          // below.
          if (mode == 0) {
            break prefix;
          }
        }
        if (statusLine.startsWith(STRINGS[4])) {
          codeStart = 4;
          if (mode == 0) {
            break prefix;
          }
        }
        throw new ProtocolException(STRINGS[3] + statusLine);
      }

      // Parse response code.
      if (statusLine.length() < codeStart + 3) {
        // Three characters must follow codeStart; with codeStart 9 the line needs at least 12
        // characters.
        throw new ProtocolException(STRINGS[0] + statusLine);
      }
      int code;
      try {
        code = Integer.parseInt(statusLine.substring(codeStart, codeStart + 3));
      } catch (NumberFormatException e) {
        throw new ProtocolException(STRINGS[2] + statusLine);
      }

      // Parse an optional response message.
      String message = "";
      // Text after the code must begin with a space. For a code at indexes 9 to 11 the message
      // starts at index 13, and a line that ends right after the code gives an empty message.
      if (statusLine.length() > codeStart + 3) {
        if (statusLine.charAt(codeStart + 3) != ' ') {
          throw new ProtocolException(STRINGS[1] + statusLine);
        }
        message = statusLine.substring(codeStart + 4);
      }

      return new StatusLine(code, message);
    } catch (Throwable thrown) {
      // Rethrows any failure unchanged, including the checked ProtocolException, even though parse
      // declares no throws.
      throw sneakyThrow(thrown);
    }
  }

  @Override
  public String toString() {
    StringBuilder result = new StringBuilder();
    result.append(statusCode);
    // A null phrase prints the code alone, so code 404 with a null phrase gives "404".
    if (reasonPhrase != null) {
      result.append(' ').append(reasonPhrase);
    }
    return result.toString();
  }

  // Rethrows checked exceptions without declaring them.
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The unchecked cast lets a checked exception pass the compiler. The RuntimeException return
    // type only lets callers write throw.
    throw (T) thrown;
  }

  static {
    String[] encoded = { "", "", "", "", "", "", "" };
    String[] decoded = new String[encoded.length];
    for (int i = 0; i < encoded.length; i++) {
      decoded[i] = decode(encoded[i]);
    }
    STRINGS = decoded;
  }

  // XORs each character with a repeating five-value mask.
  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    int i = 0;
    while (i < chars.length) {
      chars[i] ^= mask(i);
      i++;
    }
    return new String(chars).intern();
  }

  /**
   * Picks the XOR value by index modulo five, so index 6 uses 26.
   */
  private static int mask(int index) {
    switch (index % 5) {
      case 0:
        return 125;
      case 1:
        return 26;
      case 2:
        return 75;
      case 3:
        return 76;
      default:
        return 55;
    }
  }
}
