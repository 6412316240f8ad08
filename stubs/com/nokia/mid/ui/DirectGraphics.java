/* Stand-in for the Nokia UI API's DirectGraphics: the members the game calls.
   drawPixels takes 444 (0x0RGB in a short) and 4444 (0xARGB), getPixels 444. */
package com.nokia.mid.ui;

public interface DirectGraphics {

  int FLIP_HORIZONTAL = 0x2000;
  int TYPE_USHORT_444_RGB = 444;
  int TYPE_USHORT_4444_ARGB = 4444;

  void setARGBColor(int argbColor);

  void drawPixels(short[] pixels, boolean transparency, int offset,
                  int scanlength, int x, int y, int width, int height,
                  int manipulation, int format);

  void getPixels(short[] pixels, int offset, int scanlength, int x, int y,
                 int width, int height, int format);
}
