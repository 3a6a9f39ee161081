/**
 * Builds display strings by loading a text table entry into GameCanvas2's shared textBuffer with
 * setBuffer, then substituting "{n}" placeholders with replacePlaceholder. Each builder returns a
 * copy of the buffer, because the next builder overwrites it. formatMoney turns numbers into digit
 * strings through formatCash and the shared numberChars array. briefingBase and getBriefingPage
 * map a briefing level and page to a string id.
 */
public final class TextBuilder {
   static int helpChoiceRow;
   static int miniGameRow;
   static int helpTopicRow;

   public static final String buildWorkerChoiceText() {
      int index = GameCanvas2.instance.getChosenKind();
      int textId;
      if (GameCanvas2.instance.vehicleChoice == 0) {
         // The base string id depends on whether vehicleChoice is zero; the index then picks among
         // consecutive strings.
         textId = 134 + index;
      } else {
         textId = 131 + index;
      }

      // Fills {0} with the count of units of the chosen kind.
      setBuffer(GameCanvas2.textAt(textId));
      replacePlaceholder(GameCanvas2.instance.textBuffer, 0, String.valueOf(GameCanvas2.instance.countUnitsOfType(index)));
      return GameCanvas2.instance.textBuffer.toString();
   }

   public static final String getTitleText() {
      String title;
      // Falls back to an empty string when the first label is null.
      return (title = GameCanvas2.instance.labels[0]) == null ? "" : title;
   }

   public static final String getMiniGameResultText() {
      setBuffer(GameCanvas2.textAt(100));
      replacePlaceholder(GameCanvas2.instance.textBuffer, 0, formatMoney(GameCanvas2.instance.runTotal));
      replacePlaceholder(GameCanvas2.instance.textBuffer, 1, formatMoney(GameCanvas2.instance.bestScores[GameCanvas2.instance.miniGameType]));
      int slot = 2;
      // The level line in slot 2 is added only when resultFlags bits 1, 4 and 8 are all clear; it also
      // fills {9} with the one-based level.
      if ((GameCanvas2.instance.resultFlags & 1) == 0 && (GameCanvas2.instance.resultFlags & 8) == 0 && (GameCanvas2.instance.resultFlags & 4) == 0) {
         // Text 127 is inserted first so that its own {9} placeholder can then be filled. Example:
         // with resultFlags 2, slot 2 gets the level line, slot 3 text 123, and slot 4 is cleared.
         StringBuffer buffer = GameCanvas2.instance.textBuffer;
         slot++;
         replacePlaceholder(buffer, 2, "||" + GameCanvas2.textAt(127));
         replacePlaceholder(GameCanvas2.instance.textBuffer, 9, String.valueOf(GameCanvas2.instance.roundLevel + 1));
      }

      if ((GameCanvas2.instance.resultFlags & 2) != 0) {
         replacePlaceholder(GameCanvas2.instance.textBuffer, slot++, "||" + GameCanvas2.textAt(123));
      }

      if ((GameCanvas2.instance.resultFlags & 1) != 0) {
         replacePlaceholder(GameCanvas2.instance.textBuffer, slot++, "||" + GameCanvas2.textAt(124));
      }

      if ((GameCanvas2.instance.resultFlags & 8) != 0) {
         replacePlaceholder(GameCanvas2.instance.textBuffer, slot++, "||" + GameCanvas2.textAt(125));
      }

      if ((GameCanvas2.instance.resultFlags & 4) != 0) {
         replacePlaceholder(GameCanvas2.instance.textBuffer, slot++, "||" + GameCanvas2.textAt(126));
      }

      // Clears unused slots up to 4. If more than three extra lines are set, they go into slots 5
      // and above instead.
      while (slot <= 4) {
         replacePlaceholder(GameCanvas2.instance.textBuffer, slot, "");
         slot++;
      }

      return GameCanvas2.instance.textBuffer.toString();
   }

   // Replaces every "{n}" placeholder (up to three digits) whose number equals index.
   static final void replacePlaceholder(StringBuffer buffer, int index, String value) {
      // A '}' is recognised only within three characters after '{', so at most two digits are
      // matched. "{}" counts as index 0.
      for (int pos = 0; pos < buffer.length(); pos++) {
         if (buffer.charAt(pos) == '{') {
            int number = 0;

            for (int cursor = pos + 1; cursor < pos + 4 && cursor < buffer.length(); cursor++) {
               int digit;
               if ((digit = buffer.charAt(cursor) - '0') < 0 || digit >= 10) {
                  if (digit == '}' - '0' && number == index) {
                     buffer.delete(pos, cursor + 1);
                     buffer.insert(pos, value);
                     // Skips past the inserted value so its text is never rescanned. With an empty
                     // value, pos steps back one and the loop's increment rechecks the same
                     // position.
                     pos += value.length() - 1;
                  }
                  break;
               }

               // Multiplies number by 10 with shifts (8x + 2x) before adding the digit.
               number = (number << 3) + (number << 1) + digit;
            }
         }
      }
   }

   static void setBuffer(String text) {
      GameCanvas2.instance.textBuffer.setLength(0);
      // A null text leaves the buffer empty.
      if (text != null) {
         GameCanvas2.instance.textBuffer.append(text);
      }
   }

   static String formatMoney(int value) {
      int start = GameCanvas2.instance.formatCash(value, GameCanvas2.instance.numberChars, false);
      // formatCash writes digits ending at index 11, but Integer.MIN_VALUE is shown as string 128
      // instead of digits.
      if (value != Integer.MIN_VALUE) {
         char[] digits = GameCanvas2.instance.numberChars;
         return String.valueOf(digits, start, 11 - start);
      } else {
         return GameCanvas2.textAt(128);
      }
   }

   /**
    * Levels 0 to 7 map to their own base string ids, and any other level uses 207.
    */
   public static int briefingBase(int level) {
      if (level == 0) {
         return 153;
      } else if (level == 1) {
         return 163;
      } else if (level == 2) {
         return 169;
      } else if (level == 3) {
         return 175;
      } else if (level == 4) {
         return 179;
      } else if (level == 5) {
         return 184;
      } else if (level == 6) {
         return 191;
      } else {
         return level == 7 ? 196 : 207;
      }
   }

   static String getBriefingPage() {
      // The current page is added to the level's base, so a level's pages are consecutive strings.
      return GameCanvas2.textAt(briefingBase(GameCanvas2.instance.briefingLevel) + GameCanvas2.instance.briefingPage);
   }
}
