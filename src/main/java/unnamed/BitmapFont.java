/*
 * Draws and measures text with a bitmap font whose glyphs are 13x18 cells in a cached font image,
 * 16 cells per row, chosen by a character's position in charTable and advanced by per-glyph widths
 * from row 2 of widthTable. loadFonts must run first, since every lookup scans charTable. Text can
 * be measured, trimmed with an ellipsis and word-wrapped into lines, then drawn either through a
 * per-glyph Graphics clip or by copying glyph pixels into an int pixel buffer with recoloured ink.
 * A backslash starts an escape: t followed by decimal digits and a space moves the pen to that
 * many space widths from the start, and other escape letters are skipped. The static arrays
 * parseState, glyphPixels and glyphMetrics are scratch space shared by the helpers.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont
{
   // State for parseEscape output: [0]=new charIdx, [1]=new penX.
   private static final int[] parseState = new int[2];

   // Pixel buffer for glyph copy (max 13x18 = 234 pixels).
   private static int[] glyphPixels = new int[234];

   // Metrics set by clipGlyph: [0]=visW, [1]=destX, [2]=advance.
   private static int[] glyphMetrics = new int[3];

   // Characters in glyph order; a character's index selects its 13x18 cell
   // in the font image (16 cells per row) and its entry in widthTable.
   private static char[] charTable;

   /**
    * Advance widths with one row per size and one entry per charTable index; the shown code reads
    * only row 2, where the space at index 0 is 11 px. Glyphs with a zero entry add no width and
    * are not drawn by drawStringClipped.
    */
   private static final int[][] widthTable = {
      {7, 3, 6, 7, 7, 7, 7, 3, 3, 3, 6, 3, 5, 3, 7, 7, 6, 7, 7, 7, 7, 7, 7, 7, 7, 3, 3, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 5, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 6, 7, 7, 7, 7, 7, 7, 7, 7, 5, 7, 7, 6, 7, 7, 7, 7, 7, 7, 7, 6, 7, 7, 7, 7, 7, 7, 3, 7, 7, 7, 7, 5, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 5, 5, 5, 5, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 5, 5, 5, 5, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 6, 0, 0, 0, 0, 0},
      {8, 4, 7, 9, 9, 9, 9, 5, 6, 6, 8, 5, 7, 5, 9, 9, 6, 9, 9, 9, 9, 9, 9, 9, 9, 5, 5, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 4, 7, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 5, 7, 9, 5, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 5, 9, 9, 9, 9, 7, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 5, 5, 6, 5, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 6, 6, 5, 5, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 7, 0, 0, 0, 0, 0},
      {11, 5, 9, 9, 12, 12, 12, 5, 7, 7, 8, 5, 8, 5, 10, 12, 7, 12, 12, 12, 12, 12, 12, 12, 12, 5, 5, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 5, 8, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 5, 9, 12, 7, 12, 12, 12, 12, 12, 12, 12, 9, 12, 12, 12, 12, 12, 12, 7, 12, 11, 0, 12, 0, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 5, 5, 5, 5, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 5, 5, 5, 5, 12, 12, 12, 12, 12, 12, 12, 12, 12, 9, 9, 12, 10, 0, 0, 0, 0, 0},
      {18, 6, 12, 18, 18, 18, 18, 6, 8, 8, 14, 6, 10, 6, 18, 18, 12, 18, 18, 18, 18, 16, 18, 18, 18, 6, 6, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 10, 16, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 12, 18, 18, 18, 18, 18, 14, 18, 18, 10, 16, 18, 14, 18, 18, 18, 18, 18, 18, 18, 14, 18, 18, 18, 18, 18, 18, 6, 18, 18, 18, 18, 12, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 10, 10, 10, 10, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 10, 10, 10, 10, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 12, 0, 0, 0, 0, 0}
   };


   /** Initialize the character lookup table and preload the font images. */
   public static void loadFonts() {
      // Built once; charIndex reads charTable without a null check, so every measuring, drawing or
      // wrapping call needs loadFonts to have run first.
      if (charTable == null) {
         // A character's position in this string is its glyph index; the newline sits at index
         // 146, which wrapLines treats as a forced break.
         charTable = " !\"#$%&\'()+,-./0123456789:;?@ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz\u00a1\u00a3\u00a9\u00aa\u00ab\u00ba\u00bb\u00bf\u00c0\u00c1\u00c2\u00c4\u00c7\u00c8\u00c9\u00ca\u00cb\u00cc\u00cd\u00ce\u00cf\u00d1\u00d2\u00d3\u00d4\u00d6\u00d9\u00da\u00db\u00dc\u00df\u00e0\u00e1\u00e2\u00e4\u00e7\u00e8\u00e9\u00ea\u00eb\u00ec\u00ed\u00ee\u00ef\u00f1\u00f2\u00f3\u00f4\u00f6\u00f9\u00fa\u00fb\u00fc\u201c\u201e\u20ac*     \u0082\u200b\n\u00a0\u00ad".toCharArray();
      }

      // Pre-load font images into ImageCache.
      ImageCache.getImage(9);
      ImageCache.getImage(10);

   }

   /** Returns the glyph index of c, or -1 if the table has no such character. */
   private static final int charIndex(char c) {
      // A linear scan that returns the first match, so the run of spaces after the asterisk always
      // resolves to index 0.
      char[] table = charTable;
      for (int i = 0; i < table.length; i++) {
         if (c == table[i]) {
            return i;
         }
      }
      return -1;
   }

   public static final int charWidth(char c) {
      int width = 0;
      int index;
      // The case labels are char constants compared with the int index: indices 144, 145, 146 and
      // 148 measure as zero, and index 147 measures as the space at index 0 (11 px); an unknown
      // character (-1) also gives 0.
      switch (index = charIndex(c)) {
         case '\u0090':
         case '\u0091':
         case '\u0092':
         case '\u0094':
            index = -1;
            break;
         case '\u0093':
            index = 0;
            break;
      }
      if (index != -1) {
         width = widthTable[2][index];
      }
      return width;
   }


   public static final int stringWidth(String s) {
      return stringWidthRange(s, 0, s.length());
   }

   /**
    * Only end is clamped to the string length; start must be a valid index. A backslash consumes
    * the following letter, and a t escape replaces the running total instead of adding to it,
    * matching how parseEscape sets the pen to an absolute column.
    */
   public static final int stringWidthRange(String s, int start, int end) {
      int width = 0;
      int length = s.length();
      if (end > length) {
         end = length;
      }

      for (int i = start; i < end; i++) {
         char ch;
         if ((ch = s.charAt(i)) == '\\') {
            i++;
            char esc;
            // For a t escape the digits run up to a space, which must be present or charAt throws;
            // a backslash, t, 12 and a space give 12 * 11 = 132. The loop stops with i on that
            // space, and the for step moves past it.
            switch (esc = s.charAt(i)) {
               case 't':
                  int value = 0;
                  i++;
                  char digit = s.charAt(i);

                  do {
                     int tmp;
                     value = (tmp = value * 10) + (digit - 48);
                     i++;
                  } while((digit = s.charAt(i)) != ' ');

                  width = value * widthTable[2][0];
            }
         } else {
            int w;
            // Zero-width and unknown characters add nothing.
            if ((w = charWidth(ch)) > 0) {
               width += w;
            }
         }
      }

      return width;
   }

   /** Truncate with ellipsis if string exceeds maxWidth. */
   public static final String ellipsize(String s, int maxWidth, String ellipsis) {
      int width;
      // Only strings wider than maxWidth change; narrower ones come back as the same object.
      if ((width = stringWidth(s)) > maxWidth) {
         int ellipsisWidth = stringWidth(ellipsis);
         int length = s.length();

         // Drops characters from the end until the remainder plus the ellipsis fits: width 100,
         // maxWidth 60 and an ellipsis of 10 trim until the kept prefix is at most 50 px.
         // charWidth measures each character on its own, so escapes in s are not parsed here.
         while (width + ellipsisWidth > maxWidth) {
            width -= charWidth(s.charAt(length - 1));
            length--;
         }

         StringBuffer buffer = new StringBuffer(s);

         // Writes the ellipsis over the first removed characters and appends once it runs past the
         // original end; setLength then cuts the rest, leaving prefix plus ellipsis.
         for (int k = 0; k < ellipsis.length(); k++) {
            if (length < buffer.length()) {
               buffer.setCharAt(length, ellipsis.charAt(k));
            } else {
               buffer.append(ellipsis.charAt(k));
            }

            length++;
         }

         buffer.setLength(length);
         return buffer.toString();
      } else {
         return s;
      }
   }

   /**
    * align 1 treats x as the right edge and 2 as the centre, and any other value keeps x as the
    * left edge; a 30 px string at x 100 starts at 85 with align 2 and at 70 with align 1.
    */
   private static final int alignOffset(String s, int x, int align) {
      switch (align) {
         case 1:
            x -= stringWidth(s);
            break;
         case 2:
            x -= stringWidth(s) >> 1;
      }

      return x;
   }


   /**
    * Results go into the shared parseState, so callers read both entries right after the call.
    * parseState[0] ends on the last character of the escape (the letter, or the space after a t's
    * digits), and the caller's loop increment moves past it. A t escape sets the pen to startX
    * plus the count times the space width, whatever penX was; other letters leave penX unchanged.
    */
   private static final void parseEscape(String s, int pos, int penX, int startX, int[] widths) {
      parseState[0] = pos + 1;
      parseState[1] = penX;
      char ch;
      switch (ch = s.charAt(parseState[0])) {
         case 't':
            int value = 0;
            parseState[0]++;
            char digit = s.charAt(parseState[0]);

            do {
               int tmp;
               value = (tmp = value * 10) + (digit - 48);
               parseState[0]++;
            } while((digit = s.charAt(parseState[0])) != ' ');

            parseState[1] = startX + value * widths[0];
            break;
      }
   }

   /**
    * Writes glyphs into the top 18 rows of an int pixel buffer whose rows are stride pixels wide,
    * starting at column x; text is always left-aligned and reserved is not read. Every copied
    * pixel is either recoloured or written as it is, transparent ones included.
    */
   public static void drawGlyphsToBuffer(String s, int[] buffer, int stride, int x, int reserved, int imageId, int color) {
      int length = s.length();
      int endIndex = length;
      int unusedA = 0;
      int unusedB = 0;
      int unusedC = 0;
      int imgId = imageId;
      int startPos = x;
      int strideCopy = stride;
      int[] buf = buffer;
      String str = s;
      int penX;
      int startX = penX = alignOffset(str, startPos, 0);

      Image image = ImageCache.getImage(imgId);

      int[] widths = widthTable[2];
      if (endIndex > str.length()) {
         endIndex = str.length();
      }

      for (int k = 0; k < endIndex; k++) {
         char ch;
         if ((ch = str.charAt(k)) == '\\') {
            parseEscape(str, k, penX, startX, widths);
            penX = parseState[1];
            k = parseState[0];
         } else {
            int glyph;
            if ((glyph = charIndex(ch)) != -1) {
               int savedPen = penX;
               int keyColor = color;
               int glyphCopy = glyph;
               Image image1 = image;
               int strideLocal = strideCopy;
               int startPen = penX;
               int[] buf3 = buf;
               // clipGlyph measures against stride, so the row width is the right clip edge; a
               // zero return skips the copy, and the pen still moves by glyphMetrics[2].
               if (clipGlyph(startPen, strideLocal, glyphCopy) != 0) {
                  int width = glyphMetrics[0];
                  int[] pixels = glyphPixels;
                  int glyphCopy2 = glyphCopy;
                  int glyphCopy3 = glyphCopy;
                  // Copies only the visible columns of the glyph's cell into glyphPixels with a
                  // 13-pixel scanline; glyph 37 is cell column 5, row 2, read from (65, 36),
                  // shifted right by the columns cut off when startPen is negative.
                  image1.getRGB(pixels, 0, 13, (glyphCopy & 15) * 13 + (startPen < 0 ? -startPen : 0), (glyphCopy >> 4) * 18, width, 18);
                  int rowStart;
                  // Drawing starts in buffer row 0 at the clipped left column.
                  int dstRow = rowStart = glyphMetrics[1];
                  int srcIdx = 0;

                  for (int row = 0; row < 18; row++) {
                     for (int col = 0; col < width; col++) {
                        int pixel = glyphPixels[srcIdx + col];
                        int dstIdx;
                        // Writes that would fall outside the buffer are dropped, such as the lower
                        // rows of a buffer shorter than 18 rows.
                        if ((dstIdx = dstRow + col) >= 0 && dstIdx < buf3.length) {
                           // Opaque glyph pixels with a bright blue channel take the text colour.
                           if ((pixel & -16777216) != 0 && (pixel & 255) > 100) {
                              buf3[dstIdx] = keyColor;
                           } else {
                              buf3[dstIdx] = pixel;
                           }
                        }
                     }

                     // Source rows are 13 apart in glyphPixels, and destination rows are stride
                     // apart in the buffer.
                     dstRow += strideLocal;
                     srcIdx += 13;
                  }
               }

               penX = savedPen + glyphMetrics[2];
            }
         }
      }

   }

   /** Copy glyphs into a pixel buffer; opaque bright glyph pixels take the matching pixel of mask, if given. */
   public static void drawGlyphsWithMask(String s, int[] buffer, int stride, int x, int reserved, int imageId, int[] mask) {
      // Walks, clips and copies exactly as drawGlyphsToBuffer. mask is read at the same index as
      // the buffer, so a given mask must be at least as long as the buffer; a null mask copies
      // glyph pixels unchanged.
      int length = s.length();
      int[] maskCopy = mask;
      int endIndex = length;
      int unusedA = 0;
      int unusedB = 0;
      int unusedC = 0;
      int imgId = imageId;
      int startPos = x;
      int strideCopy = stride;
      int[] buf = buffer;
      String str = s;
      int penX;
      int startX = penX = alignOffset(str, startPos, 0);

      Image image = ImageCache.getImage(imgId);

      int[] widths = widthTable[2];
      if (endIndex > str.length()) {
         endIndex = str.length();
      }

      for (int k = 0; k < endIndex; k++) {
         char ch;
         if ((ch = str.charAt(k)) == '\\') {
            parseEscape(str, k, penX, startX, widths);
            penX = parseState[1];
            k = parseState[0];
         } else {
            int glyph;
            if ((glyph = charIndex(ch)) != -1) {
               int savedPen = penX;
               int strideLocal = strideCopy;
               int glyphCopy = glyph;
               Image image1 = image;
               int startPen = penX;
               int[] buf3 = buf;
               if (clipGlyph(startPen, strideLocal, glyphCopy) != 0) {
                  int width = glyphMetrics[0];
                  int[] pixels = glyphPixels;
                  int glyphCopy2 = glyphCopy;
                  int glyphCopy3 = glyphCopy;
                  image1.getRGB(pixels, 0, 13, (glyphCopy & 15) * 13 + (startPen < 0 ? -startPen : 0), (glyphCopy >> 4) * 18, width, 18);
                  int rowStart;
                  int dstRow = rowStart = glyphMetrics[1];
                  int srcIdx = 0;

                  for (int row = 0; row < 18; row++) {
                     for (int col = 0; col < width; col++) {
                        int pixel = glyphPixels[srcIdx + col];
                        int dstIdx;
                        if ((dstIdx = dstRow + col) >= 0 && dstIdx < buf3.length) {
                           if (maskCopy != null && (pixel & -16777216) != 0 && (pixel & 255) > 100) {
                              buf3[dstIdx] = maskCopy[dstIdx];
                           } else {
                              buf3[dstIdx] = pixel;
                           }
                        }
                     }

                     dstRow += strideLocal;
                     srcIdx += 13;
                  }
               }

               penX = savedPen + glyphMetrics[2];
            }
         }
      }

   }

   /** Clip glyph tile for rendering. Returns visible width (0 = fully clipped).
     * Sets glyphMetrics: [0]=visW, [1]=destX, [2]=advance. */
   private static int clipGlyph(int x, int limit, int index) {
      // A glyph that starts past limit draws nothing.
      if (x > limit) {
         return 0;
      }
      glyphMetrics[0] = widthTable[2][index];
      glyphMetrics[1] = x;
      glyphMetrics[2] = glyphMetrics[0];

      // Left clip: a glyph entirely left of 0 returns 0 after setting its advance; a partly
      // visible one keeps its right part, so width 12 at x -4 draws 8 columns at 0 and still
      // advances 12.
      if (glyphMetrics[1] < 0) {
         if (glyphMetrics[1] < -glyphMetrics[0]) {
            return 0;
         }

         glyphMetrics[0] += glyphMetrics[1];
         glyphMetrics[1] = 0;
      } else if (glyphMetrics[0] + glyphMetrics[1] > limit) {
         // Right clip: the visible width and the advance both shrink to the space left, so width
         // 12 at x 95 with limit 100 gives 5.
         glyphMetrics[0] = limit - glyphMetrics[1];
         glyphMetrics[2] = glyphMetrics[0];
      }

      return glyphMetrics[0];
   }

   /** Render a string at (x, y) using MIDP high-level API. */
   public static void drawString(String s, Graphics graphics, int x, int y, int imageId) {
      // Left-aligned, whole string, with the given font image.
      drawStringClipped(s, graphics, x, y, imageId, 0, 0, 0, s.length());
   }

   /** Render a string centred on x with font image 9. */
   public static void drawStringAligned(String s, Graphics graphics, int x, int y, int imageId, int align) {
      drawStringClipped(s, graphics, x, y, 9, 2, 0, 0, s.length());
   }


   /**
    * Each glyph is drawn by narrowing the clip to its 13x18 cell at the pen and drawing the whole
    * font image shifted so that cell lands there, then restoring the clip saved on entry.
    * Alignment uses the width of the entire string even when start and end select part of it, and
    * tab columns count from that aligned start. reserved is not read.
    */
   public static void drawStringClipped(String s, Graphics graphics, int x, int y, int imageId, int align, int reserved, int start, int end) {
      int clipX = graphics.getClipX();
      int clipY = graphics.getClipY();
      int clipWidth = graphics.getClipWidth();
      int clipHeight = graphics.getClipHeight();
      int startX;
      int penX = startX = alignOffset(s, x, align);

      Image image = ImageCache.getImage(imageId);

      int[] widths = widthTable[2];
      if (end > s.length()) {
         end = s.length();
      }

      for (int k = start; k < end; k++) {
         char ch;
         if ((ch = s.charAt(k)) == '\\') {
            parseEscape(s, k, penX, startX, widths);
            penX = parseState[1];
            k = parseState[0];
         } else {
            int glyph = charIndex(ch);
            int glyphAlias = glyph;
            int slot = glyph;
            // The same special indices as charWidth: 144, 145, 146 and 148 draw nothing, and 147
            // draws the space cell with the space's advance.
            switch (glyph) {
               case '\u0090':
               case '\u0091':
               case '\u0092':
               case '\u0094':
                  slot = -1;
                  break;
               case '\u0093':
                  slot = 0;
            }

            int index = slot;
            int width;
            // Zero-width glyphs are neither drawn nor advanced over.
            if (slot != -1 && (width = widths[index]) > 0) {
               // clipRect intersects with the current clip, so no glyph draws outside the caller's
               // clip.
               graphics.clipRect(penX, y, 13, 18);
               int slotA = index;
               int slotB = index;
               // Anchor 20 is TOP|LEFT; for glyph 37 the image goes to (penX - 65, y - 36), so
               // cell (5, 2) falls under the clip.
               graphics.drawImage(image, penX - (index & 15) * 13, y - (index >> 4) * 18, 20);
               // Restoring from the saved values stops each glyph's narrowing from piling up on
               // the next.
               graphics.setClip(clipX, clipY, clipWidth, clipHeight);
               penX += width;
            }
         }
      }

   }

   /** Draw the lines that fit in areaHeight from startIndex on, each centred in areaWidth, 20 px apart. */
   public static void drawCenteredLines(String[] lines, int startIndex, int yOffset, Graphics graphics, int unusedA, int y, int areaWidth, int areaHeight, int unusedB, boolean unusedFlag) {
      // Lines are 20 px apart; an areaHeight of 98 fits 5 lines.
      int lineCount = (areaHeight + 2) / 20;
      // A scroll offset moves the first line up and allows one more, partly visible line at the
      // bottom.
      if (yOffset != 0) {
         y -= yOffset;
         lineCount++;
      }

      int total;
      // Stops at the end of the array; a startIndex past the end gives a negative count and draws
      // nothing.
      int min = Math.min(total = lines.length - startIndex, lineCount);

      for (int k = 0; k < min; k++) {
         String s = lines[startIndex];
         int unusedLocal = 0;
         // x is 7 plus half the free width, so 60 px of text in a 200 px area starts at 77; font
         // image 9 is always used.
         drawString(s, graphics, 7 + (areaWidth - stringWidth(s) >> 1), y, 9);
         y += 20;
         startIndex++;
      }

   }

   /** Word-wrap text to fit within maxWidth. Returns array of line strings. */
   public static String[] wrapLines(String s, int maxWidth) {
      // Two passes with the same break rules: the first counts lines to size the array and the
      // second cuts the substrings, so a rule change must go into both loops. The string must not
      // be empty, since the first charAt runs before any length check.
      int[] widths = widthTable[2];
      int length = s.length();
      int lineStart = 0;
      int lineWidth = 0;
      int lastBreak = 0;
      int lineCount = 0;
      int index = 0;
      char prev = 0;

      do {
         int canBreak = 0;
         int forced = 0;
         int newline = 0;
         char ch;
         char ch1;
         // A backslash followed by n is looked up as the newline at index 146, which always forces
         // a break, and the break step then skips both characters.
         if ((ch = s.charAt(index)) == '\\' && (ch1 = s.charAt(index + 1)) == 'n') {
            newline = 1;
            ch = '\n';
         }

         int cidx = charIndex(ch);
         int glyphWidth = 0;
         // A space is a break point unless the next character is ?, ! or » or the previous one is
         // «, keeping spaced punctuation on its word's line; it falls through to take the space
         // width, as index 147 does without becoming a break point. 146 forces a break, 144 to 146
         // and 148 are zero-width break points, and unknown characters count as zero width.
         switch (cidx) {
            case -1:
               break;
            case 0:
               char next;
               if (index + 1 < length && (next = s.charAt(index + 1)) != '?' && next != 33 && next != '\u00bb' && prev != '\u00ab') {
                  canBreak = 1;
               }
            case '\u0093':
               cidx = 0;
            default:
               glyphWidth = widths[cidx];
               break;
            case '\u0092':
               forced = 1;
            case '\u0090':
            case '\u0091':
            case '\u0094':
               canBreak = 1;
         }

         if (lineWidth + glyphWidth <= maxWidth && forced == 0) {
            // Spaces at the start of a line add no width, though they stay in that line's
            // substring.
            if (lineWidth > 0 || cidx != 0) {
               lineWidth += glyphWidth;
            }

            if (canBreak != 0) {
               lastBreak = index;
            }

            index++;
         } else {
            if (forced == 0 && canBreak == 0) {
               // No room and no break point here: go back to just after the last break point in
               // this line, or, if there is none, end the line before this character so it starts
               // the next one.
               if (lastBreak > lineStart) {
                  index = lastBreak + 1;
               }
            } else {
               // The overflowing or forcing character is a break point and is dropped with the n
               // of a backslash-n pair; with two 12 px glyphs, a space (11) and maxWidth 30, the
               // space reaches 35 and the text splits around it.
               index += newline + 1;
            }

            lineStart = index;
            lineWidth = 0;
            lineCount++;
         }

         prev = ch;
      } while(index < length);

      // Characters left after the last break form one more line.
      if (index > lineStart) {
         lineCount++;
      }

      String[] ss = new String[lineCount];
      int pieceStart = 0;
      int pieceWidth = 0;
      int pieceBreak = 0;
      int pieceIdx = 0;
      int pieceScan = 0;
      char prevPiece = 0;

      do {
         int canBreak2 = 0;
         int forced2 = 0;
         int newline2 = 0;
         char charAt;
         char charAt1;
         if ((charAt = s.charAt(pieceScan)) == '\\' && (charAt1 = s.charAt(pieceScan + 1)) == 'n') {
            newline2 = 1;
            charAt = '\n';
         }

         int cidx2 = charIndex(charAt);
         int glyphWidth2 = 0;
         switch (cidx2) {
            case -1:
               break;
            case 0:
               char next2;
               if (pieceScan + 1 < length && (next2 = s.charAt(pieceScan + 1)) != '?' && next2 != 33 && next2 != '\u00bb' && prevPiece != '\u00ab') {
                  canBreak2 = 1;
               }
            case '\u0093':
               cidx2 = 0;
            default:
               glyphWidth2 = widths[cidx2];
               break;
            case '\u0092':
               forced2 = 1;
            case '\u0090':
            case '\u0091':
            case '\u0094':
               canBreak2 = 1;
         }

         if (pieceWidth + glyphWidth2 <= maxWidth && forced2 == 0) {
            if (pieceWidth > 0 || cidx2 != 0) {
               pieceWidth += glyphWidth2;
            }

            if (canBreak2 != 0) {
               pieceBreak = pieceScan;
            }

            pieceScan++;
         } else {
            if (forced2 == 0 && canBreak2 == 0) {
               // A break point counts only if it lies after the line start; otherwise the line is
               // cut right before the current character.
               if (pieceBreak <= pieceStart) {
                  ss[pieceIdx] = s.substring(pieceStart, pieceScan);
               } else {
                  ss[pieceIdx] = s.substring(pieceStart, pieceBreak);
                  // The break character is left out of both lines.
                  pieceScan = pieceBreak + 1;
               }
            } else {
               ss[pieceIdx] = s.substring(pieceStart, pieceScan);
               pieceScan += newline2 + 1;
            }

            pieceStart = pieceScan;
            pieceWidth = 0;
            pieceIdx++;
         }

         prevPiece = charAt;
      } while(pieceScan < length);

      // The rest after the final break fills the last slot counted by the first pass.
      if (pieceScan > pieceStart) {
         ss[pieceIdx] = s.substring(pieceStart, pieceScan);
      }

      return ss;
   }

}
