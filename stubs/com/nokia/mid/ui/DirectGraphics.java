/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves. fillPolygon fills the
 * polygon row by row (even-odd rule at pixel centres) into an MIDP 2.0 RGB image with alpha, and
 * drawing that image blends the ARGB colour over what is drawn. (MicroEmulator's Graphics.drawRGB
 * writes the alpha into the screen instead of blending it.) Only what the game calls is here.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A class with a package-private constructor here, where the Nokia API declares DirectGraphics as
 * an interface implemented by the device.
 */
public class DirectGraphics {
 private final Graphics g;

 DirectGraphics(Graphics g) {
  this.g = g;
 }

 public void fillPolygon(int[] xs, int xOff, int[] ys, int yOff, int n, int argb) {
  int minY = Integer.MAX_VALUE, maxY = Integer.MIN_VALUE, minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE;
  for (int i = 0; i < n; i++) {
   minY = Math.min(minY, ys[yOff + i]);
   maxY = Math.max(maxY, ys[yOff + i]);
   minX = Math.min(minX, xs[xOff + i]);
   maxX = Math.max(maxX, xs[xOff + i]);
  }
  int w = maxX - minX, h = maxY - minY;
  if (w <= 0 || h <= 0)
   return;
  int[] rgb = new int[w * h];
  double[] cross = new double[n];
  for (int y = minY; y < maxY; y++) {
   double yc = y + 0.5;
   int count = 0;
   for (int i = 0; i < n; i++) {
    int j = (i + 1) % n;
    double x1 = xs[xOff + i], y1 = ys[yOff + i], x2 = xs[xOff + j], y2 = ys[yOff + j];
    if ((y1 <= yc && yc < y2) || (y2 <= yc && yc < y1)) {
     double x = x1 + (yc - y1) * (x2 - x1) / (y2 - y1);
     int k = count++;
     while (k > 0 && cross[k - 1] > x) {
      cross[k] = cross[k - 1];
      k--;
     }
     cross[k] = x;
    }
   }
   for (int i = 0; i + 1 < count; i += 2) {
    int to = (int) Math.ceil(cross[i + 1] - 0.5);
    for (int x = (int) Math.ceil(cross[i] - 0.5); x < to; x++)
     rgb[(y - minY) * w + x - minX] = argb;
   }
  }
  g.drawImage(Image.createRGBImage(rgb, w, h, true), minX, minY, Graphics.TOP | Graphics.LEFT);
 }
}
