/*
 * Holds one sprite definition read from a binary stream and renders it. load reads a header of
 * counts and field widths, then image ids, module source rectangles, parts built from images and
 * primitive shapes, and animation sequences with per-frame durations. draw paints one part at a
 * point with optional mirroring. getOriginX and getOriginY return per-part values adjusted for
 * flips. advanceFrame steps a caller-owned animation state through a sequence.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class SpriteData {
	/**
	 * Five shorts per module: image slot, source x, source y, width, height.
	 */
	private short[]			frameData;
	/**
	 * Four shorts per part element: flags, then a module index or negative shape type, then two
	 * values that are x and y offsets for images, or shape index and x offset for shapes.
	 */
	private short[][]		partData;
	/**
	 * Two shorts per frame of each sequence: frame value and duration in ticks.
	 */
	private short[][]		frameParts;
	private short[][]		originX;
	private short[][]		originY;
	/**
	 * Five bytes per sequence: the high nibble of its flags byte, then four bounds values, left 0
	 * when the flags' low nibble is 0.
	 */
	public byte[]			sequenceInfo;
	/**
	 * Five-short shape records: y offset, width, height, then two shorts packed into a color and a
	 * fill flag.
	 */
	private short[][]		rects;
	private short[][]		roundRects;
	private short[][]		lines;
	private short[][]		arcs;
	private short[][]		transforms;
	private byte[]			frameCounts;
	public int				version;
	public int[]			imageIds;

	public final void load(final DataInputStream dataInputStream)
			throws Exception {
		this.version = dataInputStream.readInt();
		// Header order is fixed: the mode fields set the width of later values, and the counts
		// size the arrays allocated below.
		final int dataMode = readValue(dataInputStream, 0, true);
		final int frameCount = readValue(dataInputStream, 1, true);
		final int originMode = readValue(dataInputStream, 0, true);
		final int partCount = readValue(dataInputStream, 1, true);
		final int offsetMode = readValue(dataInputStream, 0, true);
		final int frameIndexMode = readValue(dataInputStream, 0, true);
		final int sequenceCount = readValue(dataInputStream, 1, true);
		final int boundsMode = readValue(dataInputStream, 0, true);
		final int imageCount = readValue(dataInputStream, 0, true);
		final int rectCount = readValue(dataInputStream, 1, true);
		final int roundRectCount = readValue(dataInputStream, 1, true);
		final int lineCount = readValue(dataInputStream, 1, true);
		final int arcCount = readValue(dataInputStream, 1, true);
		int rectIndex = 0;
		int roundRectIndex = 0;
		int lineIndex = 0;
		int arcIndex = 0;
		// Shape arrays are sized by the header counts; a file with more shapes of a kind than its
		// count fails with ArrayIndexOutOfBoundsException.
		this.rects = new short[rectCount][];
		this.roundRects = new short[roundRectCount][];
		this.lines = new short[lineCount][];
		this.arcs = new short[arcCount][];
		this.imageIds = new int[imageCount];
		for (int i = 0; i < imageCount; ++i) {
			this.imageIds[i] = dataInputStream.readUnsignedShort();
		}
		this.frameData = new short[frameCount * 5];
		for (int i = 0; i < frameCount * 5; ++i) {
			this.frameData[i] = (short) readValue(dataInputStream, dataMode,
					true);
		}
		this.partData = new short[partCount][];
		this.originX = new short[partCount][];
		this.transforms = new short[partCount][];
		this.originY = new short[partCount][];
		for (int part = 0; part < partCount; ++part) {
			final int flags = readValue(dataInputStream, 0, false);
			this.originX[part] = new short[4];
			this.originY[part] = new short[4];
			this.transforms[part] = new short[4];
			// Bits 4, 3 and 2 of the part flags mark which four-value arrays follow; absent ones
			// stay all zero.
			if ((flags >> 4 & 0x1) > 0) {
				for (int k = 0; k < 4; ++k) {
					this.originX[part][k] = (short) readValue(dataInputStream,
							originMode, false);
				}
			}
			if ((flags >> 3 & 0x1) > 0) {
				for (int k = 0; k < 4; ++k) {
					this.originY[part][k] = (short) readValue(dataInputStream,
							originMode, false);
				}
			}
			if ((flags >> 2 & 0x1) > 0) {
				for (int k = 0; k < 4; ++k) {
					this.transforms[part][k] = (short) readValue(
							dataInputStream, originMode, false);
				}
			}
			final int elementCount = readValue(dataInputStream, 1, true);
			this.partData[part] = new short[elementCount * 4];
			for (int j = 0; j < elementCount; ++j) {
				this.partData[part][j * 4] = (short) readValue(dataInputStream,
						0, true);
				this.partData[part][j * 4 + 1] = (short) readValue(
						dataInputStream, 1, false);
				this.partData[part][j * 4 + 2] = (short) readValue(
						dataInputStream, offsetMode, false);
				this.partData[part][j * 4 + 3] = (short) readValue(
						dataInputStream, offsetMode, false);
				final short[] shape = new short[5];
				// negative types are primitive shapes with their own geometry
				if (this.partData[part][j * 4 + 1] < 0) {
					shape[0] = (short) readValue(dataInputStream, offsetMode, false);
					shape[1] = (short) readValue(dataInputStream, offsetMode, false);
					shape[2] = (short) readValue(dataInputStream, offsetMode, false);
					shape[3] = (short) readValue(dataInputStream, 1, false);
					shape[4] = (short) readValue(dataInputStream, 1, false);
				}
				// Shapes are filed in stream order, while draw looks them up by the element's
				// third value, so that value must equal the shape's position within its kind.
				if (this.partData[part][j * 4 + 1] == -1) {
					this.rects[rectIndex] = shape;
					++rectIndex;
				} else if (this.partData[part][j * 4 + 1] == -2) {
					this.roundRects[roundRectIndex] = shape;
					++roundRectIndex;
				} else if (this.partData[part][j * 4 + 1] == -3) {
					this.lines[lineIndex] = shape;
					++lineIndex;
				} else if (this.partData[part][j * 4 + 1] == -4) {
					this.arcs[arcIndex] = shape;
					++arcIndex;
				}
			}
		}
		this.frameParts = new short[sequenceCount][];
		this.frameCounts = new byte[sequenceCount];
		this.sequenceInfo = new byte[sequenceCount * 5];
		for (int seq = 0; seq < sequenceCount; ++seq) {
			final int frames = readValue(dataInputStream, 1, false);
			this.frameCounts[seq] = (byte) frames;
			this.frameParts[seq] = new short[frames * 2];
			for (int k = 0; k < frames; ++k) {
				this.frameParts[seq][k * 2] = (short) readValue(dataInputStream, frameIndexMode,
						false);
				this.frameParts[seq][k * 2 + 1] = (short) readValue(
						dataInputStream, 0, false);
			}
			final int flags = readValue(dataInputStream, 0, false);
			this.sequenceInfo[seq * 5 + 0] = (byte) ((flags & 0xF0) >> 4);
			// With a zero low nibble no bounds follow, and the four bounds bytes stay 0.
			if ((flags & 0xF) != 0x0) {
				for (int k = 1; k < 5; ++k) {
					this.sequenceInfo[seq * 5 + k] = (byte) readValue(
							dataInputStream, boundsMode, false);
				}
			}
		}
	}

	// mode 0 reads a byte, mode 1 a short, anything else an int
	private static int readValue(final DataInputStream stream,
			final int mode, final boolean unsigned) throws IOException {
		if (mode == 0) {
			if (unsigned) {
				return stream.readUnsignedByte();
			}
			return stream.readByte();
		} else if (mode == 1) {
			if (unsigned) {
				return stream.readUnsignedShort();
			}
			return stream.readShort();
		} else {
			return stream.readInt();
		}
	}

	public final int getFrameValue(final int sequence, final int frame) {
		// Masked to 0..255, so a stored value of -1 reads as 255.
		return this.frameParts[sequence][frame << 1] & 0xFF;
	}

	// state: [0] frame value, [1] sequence, [2] frame index, [3] tick
	public final boolean advanceFrame(final int[] state, final boolean loop) {
		boolean finished = false;
		// Called once per tick; returns false while the current frame's duration has not run out.
		final byte frameTotal = this.frameCounts[state[1]];
		++state[3];
		final short duration = this.frameParts[state[1]][(state[2] << 1) + 1];
		// On the second-to-last frame, a one-tick last frame makes the step into it report
		// finished: with durations {2, 1}, the second tick moves to frame 1 and returns true.
		if (state[2] == frameTotal - 2) {
			if (this.frameParts[state[1]][(state[2] + 1 << 1) + 1] == 1) {
				finished = true;
			}
		} else if (state[2] == frameTotal - 1 && state[3] == duration - 1) {
			return true;
		}
		if (state[3] < duration) {
			return false;
		}
		++state[2];
		// Past the last frame, looping goes back to frame 0 and otherwise the index stays on the
		// last frame; both cases report finished.
		if (state[2] > frameTotal - 1) {
			if (loop) {
				state[2] = 0;
			} else {
				--state[2];
			}
			finished = true;
		}
		// state[0] is refreshed only when the frame index moves, and the tick restarts at 0.
		state[0] = this.getFrameValue(state[1], state[2]);
		state[3] = 0;
		return finished;
	}

	/**
	 * Draws every element of one part and skips any element whose box lies fully outside a 240 by
	 * 320 area. flipX and flipY mirror offsets around (x, y).
	 */
	public final void draw(final Graphics graphics, final Sprite sprite,
			final int x, final int y, final int part, final boolean flipX,
			final boolean flipY) {
		final short[] array = this.partData[part];
		final short[] imageIds = sprite.imageIds;
		for (int i = 0; i < array.length; i += 4) {
			final short type;
			if ((type = array[i + 1]) < 0) {
				final short shapeIndex = array[i + 2];
				final short offsetX = array[i + 3];
				if (type == -1) {
					final short offsetY = this.rects[shapeIndex][0];
					final short w = this.rects[shapeIndex][1];
					final short h = this.rects[shapeIndex][2];
					// Flipping mirrors the offset and subtracts the width so the shape keeps its
					// size: x 100, offset 10 and width 20 give 110 unflipped or 70 flipped.
					int drawX = flipX ? (x - offsetX - w) : (x + offsetX);
					final int drawY = flipY ? (y - offsetY - h) : (y + offsetY);
					// The two shorts form a 32-bit value whose low bit picks fill or outline and
					// whose upper 31 bits are the color: 0x01FF and 0xFFFF give color 0xFFFFFF,
					// filled.
					final int style = this.rects[shapeIndex][3] << 16 | (this.rects[shapeIndex][4] & 0xFFFF);
					graphics.setColor(style >> 1);
					if (drawX + w > 0 && drawX < 240 && drawY + h > 0
							&& drawY < 320) {
						if ((style & 0x1) != 0x0) {
							graphics.fillRect(drawX, drawY, w, h);
						} else {
							graphics.drawRect(drawX, drawY, w, h);
						}
					}
				} else if (type == -2) {
					final short offsetY = this.roundRects[shapeIndex][0];
					final short w = this.roundRects[shapeIndex][1];
					final short h = this.roundRects[shapeIndex][2];
					final int drawX = flipX ? (x - offsetX - w) : (x + offsetX);
					final int drawY = flipY ? (y - offsetY - h) : (y + offsetY);
					if (drawX + w > 0 && drawX < 240 && drawY + h > 0
							&& drawY < 320) {
						final int style = this.roundRects[shapeIndex][3] << 16
								| (this.roundRects[shapeIndex][4] & 0xFFFF);
						graphics.setColor(style >> 1);
						if ((style & 0x1) != 0x0) {
							graphics.fillRoundRect(drawX, drawY, w, h, 10, 10);
						} else {
							graphics.drawRoundRect(drawX, drawY, w, h, 10, 10);
						}
					}
				} else if (type == -3) {
					final short offsetY = this.lines[shapeIndex][0];
					final short w = this.lines[shapeIndex][1];
					final short h = this.lines[shapeIndex][2];
					final int drawX = flipX ? (x - offsetX - w) : (x + offsetX);
					final int drawY = flipY ? (y - offsetY - h) : (y + offsetY);
					if (drawX + w > 0 && drawX < 240 && drawY + h > 0
							&& drawY < 320) {
						final int style = this.lines[shapeIndex][3] << 16
								| (this.lines[shapeIndex][4] & 0xFFFF);
						graphics.setColor(style >> 1);
						if ((style & 0x1) != 0x0) {
							// A line runs from the offset point to a point w across and h down.
							graphics.drawLine(drawX, drawY, drawX + w, drawY + h);
						} else {
							graphics.drawLine(drawX, drawY, drawX + w, drawY + h);
						}
					}
				} else if (type == -4) {
					final short offsetY = this.arcs[shapeIndex][0];
					final short w = this.arcs[shapeIndex][1];
					final short h = this.arcs[shapeIndex][2];
					final int drawX = flipX ? (x - offsetX - w) : (x + offsetX);
					final int drawY = flipY ? (y - offsetY - h) : (y + offsetY);
					if (drawX + w > 0 && drawX < 240 && drawY + h > 0
							&& drawY < 320) {
						final int style = this.arcs[shapeIndex][3] << 16
								| (this.arcs[shapeIndex][4] & 0xFFFF);
						graphics.setColor(style >> 1);
						if ((style & 0x1) != 0x0) {
							graphics.fillArc(drawX, drawY, w, h, 0, 360);
						} else {
							graphics.drawArc(drawX, drawY, w, h, 0, 360);
						}
					}
				}
			} else {
				final short moduleIndex = array[i + 1];
				final int base = moduleIndex * 5;
				final int flags = array[i] & 0xFF;
				final short imageSlot = this.frameData[base];
				final short srcX = this.frameData[base + 1];
				final short srcY = this.frameData[base + 2];
				final short srcW = this.frameData[base + 3];
				final short srcH = this.frameData[base + 4];
				// Element flag bits 0 and 1 mirror the module in x and y, combined by XOR with the
				// call's flips; bit 2 rotates it a quarter turn.
				final boolean mirrorX = flipX ^ (flags & 0x1) != 0x0;
				final boolean mirrorY = flipY ^ (flags & 0x2) != 0x0;
				final boolean rotate = (flags & 0x4) != 0x0;
				final int anchorX = flipX ? (x - array[i + 2]) : (x + array[i + 2]);
				int anchorY;
				if (flipY) {
					anchorY = y - array[i + 3];
				} else {
					anchorY = y + array[i + 3];
				}
				final short drawW;
				final short drawH;
				if (rotate) {
					drawW = srcH;
					drawH = srcW;
				} else {
					drawW = srcW;
					drawH = srcH;
				}
				// The anchor is the box's top-left, or its right or bottom edge when mirrored;
				// rotation also moves the x anchor, so mirrorX together with rotate leaves it on
				// the left.
				final int drawX = anchorX - (mirrorX ^ rotate ? drawW : 0);
				final int drawY = anchorY - (mirrorY ? drawH : 0);
				if (drawX + drawW > 0 && drawX < 240 && drawY + drawH > 0
						&& drawY < 320) {
					// imageSlot indexes sprite.imageIds, whose entry indexes GameCanvas.images.
					short image;
					int rotation;
					int flip;
					if (rotate) {
						image = imageIds[imageSlot];
						// The sums are MIDP Sprite transform constants. Unrotated gives 0 none, 2
						// mirror, 1 mirror-rot180 for a y flip, and 3 rot180 for both. Rotated
						// gives 5 rot90, 4 mirror-rot270, 7 mirror-rot90 and 6 rot270.
						rotation = (mirrorX ? 0 : 1) + (mirrorY ? 2 : 0);
						flip = 4;
					} else {
						image = imageIds[imageSlot];
						rotation = (mirrorX ? 2 : 0);
						flip = (mirrorY ? 1 : 0);
					}
					graphics.drawRegion(GameCanvas.images[image], srcX, srcY, srcW,
							srcH, rotation + flip, drawX, drawY, 0);
				}
			}
		}
	}

	/**
	 * When flipped, entries 0 and 2 swap and change sign, while entries 1 and 3 are returned as
	 * stored: with {-5, 0, 7, 0}, index 0 gives -7 and index 2 gives 5. getOriginY applies the
	 * same rule.
	 */
	public final short getOriginX(final int part, final int index, final boolean flipped) {
		if (flipped) {
			if (index == 0) {
				return (short) -this.originX[part][2];
			}
			if (index == 2) {
				return (short) -this.originX[part][0];
			}
			return this.originX[part][index];
		} else {
			return this.originX[part][index];
		}
	}

	public final short getOriginY(final int part, final int index, final boolean flipped) {
		if (flipped) {
			if (index == 0) {
				return (short) -this.originY[part][2];
			}
			if (index == 2) {
				return (short) -this.originY[part][0];
			}
			return this.originY[part][index];
		} else {
			return this.originY[part][index];
		}
	}
}
