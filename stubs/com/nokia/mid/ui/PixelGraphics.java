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

    if (width <= 0 || height <= 0) {
      return;
    }

    int[] rgb = new int[width * height];

    for (int r = 0; r < height; r++) {
      for (int c = 0; c < width; c++) {

        int pix = pixels[offset + r * scanlength + c];
        int alpha = 0xff;

        if (format == 4444 && transparency) {
          alpha = ( (pix >> 12) & 0xf) * 0x11;
        }

        int argb = (alpha << 24) | ( ( (pix >> 8) & 0xf) * 0x110000) |
            ( ( (pix >> 4) & 0xf) * 0x1100) | ( (pix & 0xf) * 0x11);

        if ( (manipulation & 0x2000) != 0) {
          rgb[r * width + width - 1 - c] = argb;
        }
        else {
          rgb[r * width + c] = argb;
        }
      }
    }

    graphics.drawRGB(rgb, 0, width, x, y, width, height, true);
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
          invoke(image, new Object[] {rgb, new Integer(0), new Integer(width),
                 new Integer(x), new Integer(y), new Integer(width),
                 new Integer(height)});
    }
    catch (Exception ex) {
      throw new IllegalArgumentException("no pixels to read: " + ex);
    }

    for (int r = 0; r < height; r++) {
      for (int c = 0; c < width; c++) {

        int argb = rgb[r * width + c];
        int pix = ( (argb >> 12) & 0xf00) | ( (argb >> 8) & 0xf0) |
            ( (argb >> 4) & 0xf);

        if (format == 4444) {
          pix |= (argb >>> 16) & 0xf000;
        }

        pixels[offset + r * scanlength + c] = (short) pix;
      }
    }
  }
}
