/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.ui.DirectUtils); not part of this game's code.
 * getDirectGraphics wraps a MIDP 2 Graphics: images are turned with drawRegion, and polygons are
 * filled or outlined into an ARGB buffer that is drawn with its alpha.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Only getDirectGraphics is offered; Nokia's DirectUtils also has image-creating methods, which
 * this stub lacks.
 */
public class DirectUtils {

	public static DirectGraphics getDirectGraphics(Graphics g) {
		return new Wrapper(g);
	}

	private static final class Wrapper implements DirectGraphics {
		private static final int FLIP_HORIZONTAL = 0x2000;
		private static final int FLIP_VERTICAL = 0x4000;

		private final Graphics g;

		Wrapper(Graphics g) {
			this.g = g;
		}

		/** Maps a Nokia manipulation (counter-clockwise turn, then mirror) to a Sprite transform. */
		static int transform(int manipulation) {
			switch (manipulation) {
			case 0: return Sprite.TRANS_NONE;
			case 90: return Sprite.TRANS_ROT270;
			case 180: return Sprite.TRANS_ROT180;
			case 270: return Sprite.TRANS_ROT90;
			case FLIP_HORIZONTAL: return Sprite.TRANS_MIRROR;
			case FLIP_VERTICAL: return Sprite.TRANS_MIRROR_ROT180;
			case FLIP_HORIZONTAL | 90: return Sprite.TRANS_MIRROR_ROT90;
			case FLIP_HORIZONTAL | 270: return Sprite.TRANS_MIRROR_ROT270;
			// Other values, such as FLIP_VERTICAL with a turn or both flips together, throw here,
			// while Nokia's API accepts its flip flags combined with any turn.
			default: throw new IllegalArgumentException("manipulation " + manipulation);
			}
		}

		public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
			if (anchor == 0) {
				anchor = Graphics.TOP | Graphics.LEFT;
			}
			g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform(manipulation), x, y, anchor);
		}

		public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor) {
			if ((argbColor >>> 24) == 0 || nPoints < 3) {
				return;
			}
			int[] box = bounds(xPoints, xOffset, yPoints, yOffset, nPoints);
			if (box == null) {
				return;
			}
			int bx = box[0], by = box[1], bw = box[2], bh = box[3];
			int[] rgb = new int[bw * bh];
			double[] cross = new double[nPoints];
			for (int row = 0; row < bh; row++) {
				// Even-odd rule, sampled at pixel centres.
				double yc = by + row + 0.5;
				int n = 0;
				for (int i = 0; i < nPoints; i++) {
					int j = (i + 1) % nPoints;
					int x1 = xPoints[xOffset + i], y1 = yPoints[yOffset + i];
					int x2 = xPoints[xOffset + j], y2 = yPoints[yOffset + j];
					if ((y1 < yc) != (y2 < yc)) {
						cross[n++] = x1 + (yc - y1) * (x2 - x1) / (y2 - y1);
					}
				}
				for (int a = 1; a < n; a++) {
					double v = cross[a];
					int b = a - 1;
					for (; b >= 0 && cross[b] > v; b--) {
						cross[b + 1] = cross[b];
					}
					cross[b + 1] = v;
				}
				for (int k = 0; k + 1 < n; k += 2) {
					int from = Math.max(0, (int) Math.ceil(cross[k] - 0.5) - bx);
					int to = Math.min(bw, (int) Math.ceil(cross[k + 1] - 0.5) - bx);
					for (int col = from; col < to; col++) {
						rgb[row * bw + col] = argbColor;
					}
				}
			}
			blit(rgb, bx, by, bw, bh);
		}

		public void drawPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor) {
			if ((argbColor >>> 24) == 0 || nPoints < 1) {
				return;
			}
			int[] box = bounds(xPoints, xOffset, yPoints, yOffset, nPoints);
			if (box == null) {
				return;
			}
			int bx = box[0], by = box[1], bw = box[2], bh = box[3];
			int[] rgb = new int[bw * bh];
			for (int i = 0; i < nPoints; i++) {
				int j = (i + 1) % nPoints;
				// Bresenham line from point i to point j, closing the outline.
				int x = xPoints[xOffset + i], y = yPoints[yOffset + i];
				int x2 = xPoints[xOffset + j], y2 = yPoints[yOffset + j];
				int dx = Math.abs(x2 - x), sx = x < x2 ? 1 : -1;
				int dy = -Math.abs(y2 - y), sy = y < y2 ? 1 : -1;
				int err = dx + dy;
				while (true) {
					int col = x - bx, row = y - by;
					if (col >= 0 && col < bw && row >= 0 && row < bh) {
						rgb[row * bw + col] = argbColor;
					}
					if (x == x2 && y == y2) {
						break;
					}
					int e2 = 2 * err;
					if (e2 >= dy) { err += dy; x += sx; }
					if (e2 <= dx) { err += dx; y += sy; }
				}
			}
			blit(rgb, bx, by, bw, bh);
		}

		/** Bounding box of the points (end pixels included) cut to the clip: {x, y, w, h}, or null if empty. */
		private int[] bounds(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints) {
			int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE;
			int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
			for (int i = 0; i < nPoints; i++) {
				minX = Math.min(minX, xPoints[xOffset + i]);
				maxX = Math.max(maxX, xPoints[xOffset + i]);
				minY = Math.min(minY, yPoints[yOffset + i]);
				maxY = Math.max(maxY, yPoints[yOffset + i]);
			}
			int x0 = Math.max(minX, g.getClipX());
			int y0 = Math.max(minY, g.getClipY());
			int x1 = Math.min(maxX + 1, g.getClipX() + g.getClipWidth());
			int y1 = Math.min(maxY + 1, g.getClipY() + g.getClipHeight());
			if (x1 <= x0 || y1 <= y0) {
				return null;
			}
			return new int[] {x0, y0, x1 - x0, y1 - y0};
		}

		private void blit(int[] rgb, int x, int y, int w, int h) {
			Image img = Image.createRGBImage(rgb, w, h, true);
			g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}
}
