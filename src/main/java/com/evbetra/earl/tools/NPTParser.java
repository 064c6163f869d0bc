/*
 * Parses a normal play time string into milliseconds. The string is either plain seconds or
 * hours:minutes:seconds, and either form may carry a fractional part. A cursor walks the input one
 * character at a time, and a NUL character stands for the end of input.
 */
package com.evbetra.earl.tools;

import java.text.ParseException;

/**
 * Simple tool to parse Media RSS normal play time strings into milliseconds
 */
public class NPTParser {
  private final String input;
  private final int length;

  private int position;
  private char current;

  public NPTParser(String input) {
    this.input = input;
    length = input.length();
    // Starts before the first character so that the first advance loads index 0.
    position = -1;
    advance();
  }

  /**
   * Worked example for "1:02:03.45": 1*60+2 = 62, then 62*60+3 = 3723, times 1000 = 3723000, plus
   * 400 and 50 gives 3723450.
   */
  public long parse() throws ParseException {
    long result = readDigits();
    if (current == ':') {
      advance();
      result = result * 60 + readDigits();
      expect(':');
      advance();
      result = result * 60 + readDigits();
    }
    result *= 1000;
    if (current == '.') {
      advance();
      int multiplier = 100;
      // Only the first three fraction digits count (100, 10 and 1 ms); the fourth multiplies by 0,
      // and readDigits consumes any further digits.
      for (int i = 0; i <= 3 && isDigit(); i++) {
        result += (long) multiplier * digitValue();
        advance();
        multiplier /= 10;
      }
      readDigits();
    }
    expect('\0');
    return result;
  }

  /**
   * Returns 0 when no digit is present, so an empty string parses as 0.
   */
  private int readDigits() {
    int result = 0;
    while (isDigit()) {
      result = result * 10 + digitValue();
      advance();
    }
    return result;
  }

  private int digitValue() {
    return current - '0';
  }

  private boolean isDigit() {
    return current >= '0' && current <= '9';
  }

  private void expect(char c) throws ParseException {
    if (c != current) {
      throw new ParseException("Unexpected character", position);
    }
  }

  // '\0' marks the end of input
  private void advance() {
    position ++;
    current = position >= length ? '\0' : input.charAt(position);
  }

}
