package com.jalsalix.aussomlsp.providers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.lsp4j.Position;

/**
 * Static text helpers that work on document content split into lines on '\n', with line and
 * character positions taken from LSP positions.
 */
final class TextUtils {

  private TextUtils() {
  }

  static String getLine(String content, int line) {
    if (content == null || content.isEmpty()) {
      return "";
    }
    String[] lines = content.split("\n", -1);
    if (line >= 0 && line < lines.length) {
      return lines[line];
    }
    return "";
  }

  /**
   * Returns all text before the position, with earlier lines rejoined by "\n" and the character
   * clamped to the line length; for "ab\ncd" at (1,1) the result is "ab\nc". A line past the end
   * returns every line, each followed by "\n".
   */
  static String getContentUpTo(String content, Position position) {
    if (content == null || content.isEmpty()) {
      return "";
    }
    String[] lines = content.split("\n", -1);
    int targetLine = position.getLine();
    int targetChar = position.getCharacter();

    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < Math.min(targetLine, lines.length); i++) {
      sb.append(lines[i]).append("\n");
    }
    if (targetLine < lines.length) {
      String line = lines[targetLine];
      sb.append(line, 0, Math.min(targetChar, line.length()));
    }
    return sb.toString();
  }

  static String extractWordAt(String content, Position position) {
    if (content == null || content.isEmpty()) {
      return "";
    }
    String line = getLine(content, position.getLine());
    if (line.isEmpty()) {
      return "";
    }
    // Expands left and right over identifier characters from the clamped column; in "foo.barBaz("
    // at column 6, start backs up to 4 and end advances to 10, giving "barBaz". A cursor between
    // two non-identifier characters gives "".
    int col = Math.min(position.getCharacter(), line.length());
    int start = col;
    while (start > 0 && isIdentChar(line.charAt(start - 1))) {
      start--;
    }
    int end = col;
    while (end < line.length() && isIdentChar(line.charAt(end))) {
      end++;
    }
    return line.substring(start, end);
  }

  static String extractWordPrefix(String content, Position position) {
    if (content == null || content.isEmpty()) {
      return "";
    }
    String line = getLine(content, position.getLine());
    if (line.isEmpty()) {
      return "";
    }
    // Only the left half of the word is taken, so the same "foo.barBaz(" at column 6 gives "ba".
    int col = Math.min(position.getCharacter(), line.length());
    int start = col;
    while (start > 0 && isIdentChar(line.charAt(start - 1))) {
      start--;
    }
    return line.substring(start, col);
  }

  /**
   * One link of a dotted chain; call is set when the name was followed by an argument list, and
   * literalType is non-null only for a literal head, whose name is then "".
   */
  static final class ChainSegment {
    final String name;
    final boolean call;
    final String literalType;

    ChainSegment(String name, boolean call) {
      this(name, call, null);
    }

    ChainSegment(String name, boolean call, String literalType) {
      this.name = name;
      this.call = call;
      this.literalType = literalType;
    }
  }

  // Walks backwards from a trailing '.' before the cursor and collects the
  // dotted chain (e.g. a.b().c.) in source order.
  static List<ChainSegment> extractChainSegments(String content, Position position) {
    List<ChainSegment> result = new ArrayList<>();
    if (content == null || content.isEmpty()) {
      return result;
    }
    String line = getLine(content, position.getLine());
    int col = Math.min(position.getCharacter(), line.length());

    // The character just before the cursor must be '.', otherwise the list stays empty.
    int i = col - 1;
    if (i < 0 || line.charAt(i) != '.') {
      return result;
    }
    i--;

    // Segments are found right to left and reversed at the end; "x.foo(1).bar." yields bar, then
    // foo as a call, then x, returned as x, foo(), bar.
    List<ChainSegment> reversed = new ArrayList<>();
    while (i >= 0) {
      // A literal head such as "abc". or (1.5). ends the walk with a single typed segment.
      String literalType = matchLiteralHead(line, i);
      if (literalType != null) {
        reversed.add(new ChainSegment("", false, literalType));
        break;
      }
      boolean call = false;
      if (line.charAt(i) == ')') {
        // skip over the balanced argument list
        int depth = 1;
        i--;
        while (i >= 0 && depth > 0) {
          char c = line.charAt(i);
          if (c == ')') {
            depth++;
          } else if (c == '(') {
            depth--;
          }
          i--;
        }
        // An unbalanced argument list gives an empty list rather than a partial chain.
        if (depth != 0) {
          return Collections.emptyList();
        }
        call = true;
      }
      int end = i + 1;
      while (i >= 0 && isIdentChar(line.charAt(i))) {
        i--;
      }
      int start = i + 1;
      // No identifier before the '.' or ')', as in "a..", also gives an empty list.
      if (start >= end) {
        return Collections.emptyList();
      }
      String name = line.substring(start, end);
      reversed.add(new ChainSegment(name, call));

      // Any character other than '.' ends the chain, so spaces around a dot stop it.
      if (i < 0 || line.charAt(i) != '.') {
        break;
      }
      i--;
    }

    for (int k = reversed.size() - 1; k >= 0; k--) {
      result.add(reversed.get(k));
    }
    return result;
  }

  // Returns the literal type if the text ending at endIdx is a string literal
  // or a parenthesized literal expression, otherwise null.
  private static String matchLiteralHead(String line, int endIdx) {
    if (endIdx < 0) {
      return null;
    }
    char c = line.charAt(endIdx);
    // Scans back for the nearest quote that is not escaped by an odd run of backslashes, so in
    // "a\"b" the inner quote is skipped.
    if (c == '"') {
      for (int j = endIdx - 1; j >= 0; j--) {
        char ch = line.charAt(j);
        if (ch == '"') {
          // an opening quote is one not escaped by an odd number of backslashes
          int bs = 0;
          int k = j - 1;
          while (k >= 0 && line.charAt(k) == '\\') {
            bs++;
            k--;
          }
          if (bs % 2 == 0) {
            return "string";
          }
        }
      }
      return null;
    }
    if (c == ')') {
      // depth counts nested ')' so that the first '(' reached at depth 0 is the matching one.
      int depth = 0;
      for (int j = endIdx - 1; j >= 0; j--) {
        char ch = line.charAt(j);
        if (ch == ')') {
          depth++;
        } else if (ch == '(') {
          if (depth == 0) {
            // an identifier before '(' means a call, not a literal
            int prev = j - 1;
            // Whitespace is skipped, so "foo (1)" is still treated as a call.
            while (prev >= 0 && Character.isWhitespace(line.charAt(prev))) {
              prev--;
            }
            if (prev >= 0 && isIdentChar(line.charAt(prev))) {
              return null;
            }
            String inner = line.substring(j + 1, endIdx).trim();
            return classifyLiteralExpr(inner);
          }
          depth--;
        }
      }
      return null;
    }
    return null;
  }

  private static String classifyLiteralExpr(String s) {
    if (s == null || s.isEmpty()) {
      return null;
    }
    if (s.length() >= 2 && s.charAt(0) == '"' && s.charAt(s.length() - 1) == '"') {
      return "string";
    }
    if ("true".equals(s) || "false".equals(s)) {
      return "bool";
    }
    // An optional sign is followed by digits with at most one dot: "-3" gives int, "+.5" gives
    // double, "1.2.3" fails at the second dot, and "-" fails because it has no digit.
    int i = 0;
    if (s.charAt(0) == '-' || s.charAt(0) == '+') {
      i = 1;
    }
    boolean sawDigit = false;
    boolean sawDot = false;
    for (; i < s.length(); i++) {
      char ch = s.charAt(i);
      if (Character.isDigit(ch)) {
        sawDigit = true;
      } else if (ch == '.' && !sawDot) {
        sawDot = true;
      } else {
        return null;
      }
    }
    if (!sawDigit) {
      return null;
    }
    return sawDot ? "double" : "int";
  }

  static String extractObjectBeforeDot(String content, Position position) {
    if (content == null || content.isEmpty()) {
      return "";
    }
    String line = getLine(content, position.getLine());
    int col = Math.min(position.getCharacter(), line.length());

    // The nearest '.' left of the cursor is found even if it is not adjacent, so "obj.me" at
    // column 6 finds the dot at 3 and returns "obj".
    int dotPos = col - 1;
    while (dotPos >= 0 && line.charAt(dotPos) != '.') {
      dotPos--;
    }
    if (dotPos < 0) {
      return "";
    }

    int start = dotPos;
    while (start > 0 && isIdentChar(line.charAt(start - 1))) {
      start--;
    }
    // When there is no identifier directly before the dot, start equals dotPos and the result is
    // "".
    if (start < 0 || start >= dotPos) {
      return "";
    }
    return line.substring(start, dotPos);
  }

  static boolean isIdentChar(char ch) {
    return Character.isLetterOrDigit(ch) || ch == '_';
  }

  static String applyIncrementalChange(String content,
      int startLine, int startChar,
      int endLine, int endChar,
      String newText) {
    // The range is replaced by keeping the lines before startLine, the start line up to startChar,
    // newText, and the end line from endChar onward. The remaining lines are then rejoined with
    // "\n". For "abc\ndef" with (0,1)-(1,1) replaced by "X", the result is "aXef".
    String[] lines = content.split("\n", -1);
    StringBuilder sb = new StringBuilder();

    // startLine must not exceed the number of lines, since this loop indexes lines directly.
    for (int i = 0; i < startLine; i++) {
      sb.append(lines[i]).append("\n");
    }

    if (startLine < lines.length) {
      String sl = lines[startLine];
      sb.append(sl, 0, Math.min(startChar, sl.length()));
    }
    sb.append(newText);
    if (endLine < lines.length) {
      String el = lines[endLine];
      // If endChar is past the end line's length, nothing of that line is kept.
      if (endChar <= el.length()) {
        sb.append(el.substring(endChar));
      }
    }

    for (int i = endLine + 1; i < lines.length; i++) {
      sb.append("\n").append(lines[i]);
    }

    return sb.toString();
  }
}
