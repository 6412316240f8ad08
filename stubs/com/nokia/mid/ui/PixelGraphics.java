/* Part of the Nokia UI API stand-in: DirectGraphics done on MIDP 2.0
   Graphics. Pixels are drawn with drawRGB; they are read back from the
   mutable image behind the Graphics, found by reflection, because a cast to
   the emulator's own Graphics class fails under its MIDlet class loader. */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

class PixelGraphics
    implements DirectGraphics {

  private Graphics graphics;

  PixelGraphics(Graphics g) {
    graphics = g;
  }

  public void setARGBColor(int argbColor) {
    graphics.setColor(argbColor & 0xffffff);
  }

  public void drawPixels(short[] pixels, boolean transparency, int offset,
                         int scanlength, int x, int y, int width, int height,
                         int manipulation, int format) {

    /* the emulator's drawRGB does not clip, so draw only what the clip shows */
    int x0 = Math.max(x, graphics.getClipX());
    int y0 = Math.max(y, graphics.getClipY());
    int x1 = Math.min(x + width, graphics.getClipX() + graphics.getClipWidth());
    int y1 = Math.min(y + height, graphics.getClipY() + graphics.getClipHeight());

    if (x0 >= x1 || y0 >= y1) {
      return;
    }

    int w = x1 - x0;
    int[] rgb = new int[w];

    for (int r = y0; r < y1; r++) {

      /* the emulator's drawRGB ignores alpha: draw the runs of opaque pixels */
      int run = 0;
      for (int c = x0; c <= x1; c++) {

        int pix = 0;
        boolean opaque = false;

        if (c < x1) {
          int col = c - x;
          // Only FLIP_HORIZONTAL is applied; other manipulation bits are ignored in this stub,
          // unlike Nokia's DirectGraphics, which applies them.
          if ( (manipulation & FLIP_HORIZONTAL) != 0) {
            col = width - 1 - col; /* flipped horizontally */
          }

          pix = pixels[offset + (r - y) * scanlength + col];
          opaque = format != TYPE_USHORT_4444_ARGB || !transparency ||
              (pix & 0xf000) != 0;
        }

        if (opaque) {
          rgb[run++] = 0xff000000 | ( ( (pix >> 8) & 0xf) * 0x110000) |
              ( ( (pix >> 4) & 0xf) * 0x1100) | ( (pix & 0xf) * 0x11);
        }
        else if (run > 0) {
          graphics.drawRGB(rgb, 0, w, c - run, r, run, 1, false);
          run = 0;
        }
      }
    }
  }

  public void getPixels(short[] pixels, int offset, int scanlength, int x,
                        int y, int width, int height, int format) {

    int[] rgb = new int[width * height];

    try {
      Object image = graphics.getClass().getMethod("getImage", new Class[0]).
          invoke(graphics, new Object[0]);
      image.getClass().getMethod("getRGB", new Class[] {int[].class,
                                 int.class, int.class, int.class, int.class,
                                 int.class, int.class}).
          invoke(image, new Object[] {rgb, 0, width, x, y, width, height});
    }
    catch (Exception ex) {
      throw new IllegalArgumentException("no pixels to read: " + ex);
    }

    for (int r = 0; r < height; r++) {
      for (int c = 0; c < width; c++) {

        // The format argument is ignored: pixels are always written as 444, unlike Nokia's API.
        int argb = rgb[r * width + c]; /* to 444 */
        pixels[offset + r * scanlength + c] = (short) ( ( (argb >> 12) & 0xf00) |
            ( (argb >> 8) & 0xf0) | ( (argb >> 4) & 0xf));
      }
    }
  }
}
