/*
 * Breaks text into display lines, with '|' marking a line break both in the input and in the
 * buffer being built. Each wrap variant copies words into a StringBuffer and counts lines as it
 * goes. It inserts '|' when a word would overflow the line and breaks any word longer than a whole
 * line into pieces. splitLines then cuts the buffer at each '|' into an array of that count. One
 * variant measures in characters, the other in font pixels against a 180-pixel line.
 */
package app.text;

import javax.microedition.lcdui.Font;

public final class TextWrap {

	public static final String[] wrap(String text, int maxLineWidth, int symbolWidth) {
		StringBuffer DestLine = new StringBuffer("");
		int TextLength = text.length();
		// Integer division: a width of 100 with 6-pixel symbols gives 16 characters per line, and
		// a symbolWidth of 0 throws.
		int MaxLineLength = maxLineWidth / symbolWidth;

		int iDstLineLen = 0;
		int LineCount = 1;
		
		// Text that fits is copied unchanged, and only its own '|' marks add lines.
		if (TextLength <= MaxLineLength) {
			for (int i=0; i<text.length(); i++) {
				if (text.charAt(i) == '|') {
					LineCount++;
				}
			}
			DestLine.append(text); 
		}
		else {
			int lastsymbind = 0;
			for (int i=0; i<TextLength; i++) {
				// A word ends at a space, at a '|', or at the last character, which stays inside
				// the word because index is widened to the text length.
				if (text.charAt(i) == ' ' || i == TextLength-1 || text.charAt(i) == '|') {
					int index = i;
					if (i == TextLength-1) {
						index = TextLength;
					}
					int wlen;
					// Adjacent separators give a zero length and add nothing.
					if ((wlen = index-lastsymbind) != 0) {
						// drukuj wyraz
						if (wlen <= MaxLineLength) {
							if (iDstLineLen + wlen <= MaxLineLength) {
								// wydrukuj do linii
								DestLine.append(text.substring(lastsymbind, index));
								iDstLineLen += wlen;	
							}
							else {
								// wydrukuj nowa linie
								if (lastsymbind != 0) {
									DestLine.append('|');
								}
								// Wydrukuj wyraz w nowej linii
								DestLine.append(text.substring(lastsymbind, index));
								iDstLineLen = wlen;
								LineCount++;
							}
						}
						else {
							// slowo jest za dlugie
							int ind2 = lastsymbind;

							// Example with 10-character lines, an empty current line and a
							// 25-character word: the first 10 characters fill the line. The loop
							// then adds '|' and 9 characters, because a non-final piece is cut by
							// one, then '-|' and the last 6. That makes three lines, counted as 1
							// plus 2.
							if (iDstLineLen < MaxLineLength/2) {
								// dopisz trochę znaków z wstecz
								ind2 += MaxLineLength - iDstLineLen;
								DestLine.append(text.substring(lastsymbind, ind2));
							}
							
							while (ind2 < index) {
								int ind3 = ind2 + MaxLineLength;
								if (ind3 > index) {
									ind3 = index;
								}
								// drukuj nową linie;
								if (ind2 != 0) {
									if (ind3 != index) { 
										DestLine.append('|');
										ind3--;
									}
									else {
										DestLine.append("-|");	
									}
								}
								
								DestLine.append(text.substring(ind2, ind3));
								iDstLineLen = ind3-ind2;
								ind2 = ind3;
								LineCount++;
							}
						}
					}
					// part 2
					if (text.charAt(i) == '|') {
						// An explicit '|' always ends the line and restarts the length count.
						DestLine.append('|');
						iDstLineLen = 0;	
						LineCount++;
					}
					else if (i < TextLength-1) {
						// A separating space is added only after some text and only while it still
						// fits.
						if (iDstLineLen != 0 && iDstLineLen <= MaxLineLength-1) {
							// dodaj spacje
							DestLine.append(" ");
							iDstLineLen++;
						}
					}
					lastsymbind = i+1;
				}
			}
		}
		
		return splitLines(DestLine, LineCount);
	}
	
	public final static String[] wrap(String text, int width, Font font) {
		StringBuffer DestLine = new StringBuffer("");
		int TextLength = text.length();
		int iDstLineLen = 0;
		int LineCount = 1;
		// Same flow as the character version, but lengths are pixel widths from the font, the line
		// limit is 180 and the half-line test uses 90.
		if (font.stringWidth(text) <= 180) {
			for (int i=0; i<text.length(); i++) {
				if (text.charAt(i) == '|') {
					LineCount++;
				}
			}
			DestLine.append(text); 
		}
		else {
			int lastsymbind = 0;
			for (int i=0; i<TextLength; i++) {
				if (text.charAt(i) == ' ' || i == TextLength-1 || text.charAt(i) == '|') {
					int index = i;
					if (i == TextLength-1) {
						index = TextLength;
					}
					int wlen;
					if ((wlen = font.substringWidth(text, lastsymbind, index-lastsymbind)) != 0) {
						// drukuj wyraz
						if (wlen <= 180) {
							if (iDstLineLen + wlen <= 180) {
								// wydrukuj do linii
								DestLine.append(text.substring(lastsymbind, index));
								iDstLineLen += wlen;	
							}
							else {
								// wydrukuj nowa linie
								if (lastsymbind != 0) {
									DestLine.append('|');
								}
								// Wydrukuj wyraz w nowej linii
								DestLine.append(text.substring(lastsymbind, index));
								iDstLineLen = wlen;
								LineCount++;
							}
						}
						else {
							// slowo jest za dlugie
							int ind2 = lastsymbind;

							if (iDstLineLen < 90) {
								// dopisz trochę znaków z wstecz
								while (iDstLineLen+font.substringWidth(text, lastsymbind, ind2-lastsymbind) <= 180) {
									ind2++;
								}
								// The loop stops one character past the longest prefix that fits,
								// so it steps back one.
								ind2--;	
								DestLine.append(text.substring(lastsymbind, ind2));
							}
							
							while (ind2 < index) {
								int ind3 = ind2;
								// drukuj nową linie;
								while (font.substringWidth(text, ind2, ind3-ind2) <= 180 && ind3 < index) {
									// The piece grows until it passes 180 pixels or reaches the
									// end of the word, and a non-final piece then drops the last
									// character, the one that overflowed.
									ind3++;
								}
								
								if (ind2 != 0) {
									if (ind3 != index) { 
										DestLine.append('|');
										ind3--;
									}
									else {
										DestLine.append("-|");	
									}
								}
								
								DestLine.append(text.substring(ind2, ind3));
								iDstLineLen = font.substringWidth(text, ind2, ind3-ind2);
								ind2 = ind3;
								LineCount++;
							}
						}
					}
					// part 2
					if (text.charAt(i) == '|') {
						DestLine.append('|');
						iDstLineLen = 0;	
						LineCount++;
					}
					else if (i < TextLength-1) {
						if (iDstLineLen != 0 && iDstLineLen <= 180-font.stringWidth(" ")) {
							// dodaj spacje
							DestLine.append(" ");
							iDstLineLen += font.stringWidth(" ");
						}
					}
					lastsymbind = i+1;
				}
			}
		}
		
		return splitLines(DestLine, LineCount);
	}
	
	private static final String[] splitLines(StringBuffer DestLine, int LineCount) {
		// Every piece is trimmed of surrounding spaces, and an empty buffer leaves the array's
		// slots null.
		String[] Lines = new String[LineCount];
		int startIndex = 0;
		int WriteIndex = 0;
		int DestLineLen = DestLine.length();
		for (int i=0; i<DestLineLen; i++) {
			if (DestLine.charAt(i) == '|') {
				Lines[WriteIndex++] = DestLine.toString().substring(startIndex, i).trim();
				startIndex = i+1;
			}
			else if (i == DestLineLen-1) {
				Lines[WriteIndex++] = DestLine.toString().substring(startIndex, i+1).trim();
			}
		}

		return Lines;
	}
}
