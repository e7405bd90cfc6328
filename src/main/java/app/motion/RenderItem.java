/*
 * Keeps per-item position, sprite-animation state and draw flags, and links items into three
 * static layer lists, each kept in ascending framePriority order. show, hide and setOrder maintain
 * those lists; setOrder takes the item out before changing its priority or layer and puts it back
 * afterwards. renderAll walks the layers twice per use: with a null Graphics it advances
 * animations, and otherwise paint switches on imageId to a custom drawing routine or, by default,
 * to drawChildren for sprite frames. loadPalette fills the shared paletteA and paletteB tables
 * from a resource on first use.
 */
package app.motion;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class RenderItem {
	// ===== Properties =====
	int x, y, imageId;
	/**
	 * nextVariant -1 means no pending switch, and run adopts any other value on its next step; the
	 * text routines also read a value of 1 as the choice of Engine.drawText, and drawSelector uses
	 * it as a fill colour.
	 */
	int variant, nextVariant = -1;
	/**
	 * frameGroup picks one of the three layers; framePriority orders items inside it, lower values
	 * first, and drawMarkers only considers layer-0 items whose priority is 1 or 2.
	 */
	private int framePriority, frameGroup;
	short frame;
	/**
	 * frameTimer counts steps spent on the current frame; frameCount is that frame's duration,
	 * taken from the low 7 bits of its even frameInfo byte.
	 */
	byte frameTimer, frameCount = 1;
	/**
	 * dirty is set by insert for visible items and cleared once a clear pass paints them; looping
	 * also serves as a mode switch for drawCounter, drawRange, drawPanelBar, drawSelector and
	 * drawTarget.
	 */
	boolean looping = true, visible, dirty;
	SpriteData sprite;
	Image image;
	/**
	 * Bit 1 mirrors the sprite horizontally and bit 2 vertically in drawChildren.
	 */
	byte flags;
	/**
	 * Link to the next item in the same layer list.
	 */
	private RenderItem nextItem;
	/**
	 * Ten-entry tables per palette index, built by loadPalette.
	 */
	static int[][] paletteA = new int[10][];
	static int[][] paletteB = new int[10][];
	static int alpha = 255;
	/**
	 * Heads of the three layer lists; renderAll draws layer 0 first, so items in later layers
	 * paint over it.
	 */
	static RenderItem[] layers = new RenderItem[3];

	// ===== Constructor =====
	RenderItem() {
	}

	RenderItem(int spriteRes, int imageRes) {
		setup(spriteRes, imageRes, -1, true);
	}

	RenderItem(int spriteRes, int imageRes, int extraRes, int spare, boolean release, int spareMode) {
		setup(spriteRes, imageRes, extraRes, release);
	}

	// ===== Main Logic =====
	final void setup(int imageId, int x, int y, int frame, int variant, int nextVariant, int framePriority,
			int frameGroup, boolean visible) {
		// -99 keeps the current imageId, frame, variant or nextVariant; x, y and visible are
		// always overwritten, and setOrder keeps any negative value.
		if (imageId != -99) {
			this.imageId = (short) imageId;
		}
		this.x = x;
		this.y = y;
		if (frame != -99) {
			this.frame = (short) frame;
		}
		if (variant != -99) {
			this.variant = variant;
		}
		if (nextVariant != -99) {
			this.nextVariant = nextVariant;
		}
		setOrder(framePriority, frameGroup);
		this.visible = visible;
	}

	/**
	 * All given resources are requested before one load, the data is read, and with release set
	 * they are released in reverse order and loaded again.
	 */
	private void setup(int spriteRes, int imageRes, int extraRes, boolean release) {
		if (spriteRes != -1) {
			Engine.requestResource(spriteRes);
		}
		if (imageRes != -1) {
			Engine.requestResource(imageRes);
		}
		if (extraRes != -1) {
			Engine.requestResource(extraRes);
		}
		Engine.loadResources(-1);
		sprite = SpriteData.load(Engine.getResourceData(spriteRes));
		// imageId becomes the sprite's index, which paint and renderAll switch on; an index
		// matching none of their special cases takes the sprite path.
		imageId = sprite.index;
		if (imageRes != -1) {
			image = Engine.getImage(imageRes);
		}
		if (release) {
			if (extraRes != -1) {
				Engine.releaseResource(extraRes);
			}
			if (imageRes != -1) {
				Engine.releaseResource(imageRes);
			}
			if (spriteRes != -1) {
				Engine.releaseResource(spriteRes);
			}
			Engine.loadResources(-1);
		}
	}

	// ===== Helper Methods =====
	final void drawChildren(int frameIndex, int posX, int posY, Graphics g) {
		// frameInfo holds two bytes per frame, with the part count in the odd byte; each part is
		// four bytes in frameParts (dx, dy, module, part flags), and modules has three bytes per
		// module, with width at byte 1 and height at byte 2.
		int partCount = SpriteData.instances[sprite.index].frameInfo[frameIndex * 2 + 1] & 255;
		for (int i = 0; i < partCount; i++) {
			byte dx = SpriteData.instances[sprite.index].frameParts[frameIndex][i * 4 + 0];
			byte dy = SpriteData.instances[sprite.index].frameParts[frameIndex][i * 4 + 1];
			int module = SpriteData.instances[sprite.index].frameParts[frameIndex][i * 4 + 2] & 255;
			byte partFlags = SpriteData.instances[sprite.index].frameParts[frameIndex][i * 4 + 3];
			int transform = 0;
			int drawX;
			// A mirrored item negates the offset and subtracts the module width, so the part lands
			// on the other side of posX; for example posX 50, dx 4 and width 10 give drawX 36
			// instead of 54.
			if ((flags & 1) != 0) {
				drawX = posX - dx - (SpriteData.instances[sprite.index].modules[module * 3 + 1] & 255);
				// The horizontal flip bit of transform ends up as the item flag XOR the part flag,
				// so a part that was already flipped is drawn unflipped.
				if ((partFlags & 1) == 0) {
					transform = 1;
				}
			} else {
				drawX = posX + dx;
				if ((partFlags & 1) != 0) {
					transform = 1;
				}
			}
			int drawY;
			// Same reflection vertically, using the module height and flag bit 2.
			if ((flags & 2) != 0) {
				drawY = posY - dy - (SpriteData.instances[sprite.index].modules[module * 3 + 2] & 255);
				if ((partFlags & 2) == 0) {
					transform |= 2;
				}
			} else {
				drawY = posY + dy;
				if ((partFlags & 2) != 0) {
					transform |= 2;
				}
			}
			sprite.drawModule(this, module, drawX, drawY, transform, g);
		}
	}

	/**
	 * Clears any pending variant and restarts the animation with looping on; the variant is cut to
	 * a short.
	 */
	final void setVariant(int variant) {
		this.variant = (short) variant;
		nextVariant = -1;
		resetFrame();
		looping = true;
	}

	/**
	 * Both coordinates are truncated to short range.
	 */
	final void set(int newX, int newY) {
		x = (short) newX;
		y = (short) newY;
	}

	/**
	 * Only the layer named by the current frameGroup is searched.
	 */
	final boolean isActive() {
		return contains(this, frameGroup);
	}

	final void show() {
		// insert ignores an item already in that layer, so calling show twice keeps the order
		// unchanged.
		insert(this, frameGroup);
	}

	final void hide() {
		// remove looks only in the current frameGroup layer, so frameGroup must not change while
		// the item is listed.
		remove(this);
	}

	final void setFlag(boolean setFlag, byte mask) {
		if (setFlag) {
			flags |= mask;
		} else {
			flags &= ~mask;
		}
	}

	/**
	 * Hiding first and showing afterwards moves the item to its new layer and re-sorts it by the
	 * new priority; a direct change would leave it in the old list or out of order. Negative
	 * arguments keep the current values.
	 */
	final void setOrder(int priority, int frameGroup) {
		boolean wasActive = false;
		if (wasActive = isActive()) {
			hide();
		}
		if (priority >= 0) {
			this.framePriority = priority;
		}
		if (frameGroup >= 0) {
			this.frameGroup = frameGroup;
		}
		if (wasActive) {
			show();
		}
	}

	/**
	 * Byte 0 of an animation is its frame count, so this is true on the last frame; with looping
	 * false, run holds the animation there.
	 */
	final boolean complete() {
		return frame == (SpriteData.instances[sprite.index].animations[variant][0] & 255) - 1;
	}

	// ===== Sprite Logic =====
	private void run() {
		// The timer counts up first; a pending variant wins and restarts at frame 0. Otherwise,
		// with frameCount 3, the frame advances on every third step.
		frameTimer++;
		if (nextVariant != -1) {
			variant = nextVariant;
			frame = 0;
			frameTimer = 0;
			nextVariant = -1;
		} else if (frameTimer >= frameCount) {
			frameTimer = 0;
			frame++;
			// Past the last frame it loops to 0 when looping is set, otherwise it stays on the
			// last frame.
			if (frame >= (SpriteData.instances[sprite.index].animations[variant][0] & 255)) {
				frame = looping ? 0 : (short) (frame - 1);
			}
		}
		// The duration is re-read each step: animations[variant][1 + frame] gives the sprite
		// frame, and the low 7 bits of frameInfo at twice that index give its length.
		frameCount = (byte) (SpriteData.instances[sprite.index].frameInfo[(SpriteData.instances[sprite.index].animations[variant][1 + frame] & 255) * 2] & 127);
	}

	/**
	 * The timer starts equal to frameCount, so the next run pushes it past the limit and goes
	 * straight to frame 1; with no sprite the duration is 0.
	 */
	private void resetFrame() {
		frame = 0;
		frameCount = sprite != null
				? (byte) (SpriteData.instances[sprite.index].frameInfo[(SpriteData.instances[sprite.index].animations[variant][1 + frame] & 255) * 2] & 127)
				: 0;
		frameTimer = frameCount;
	}

	/**
	 * The meaning of paramB depends on imageId, as renderAll chooses it: the animation's sprite
	 * frame by default, an angle for 24, a fill height for 27 and Engine.bubbleStep for 77.
	 */
	private void paint(int paramB, Graphics g) {
		String buffer = null;
		switch (imageId) {
			case -1:
				break;
			case 16:
				drawPanel(x, y, g);
				break;
			case 24:
				int offsetX = 0;
				int offsetY = 0;
				int shadowX = 0;
				int shadowY = 0;
				int doubleLine = 0;
				// The sector paramB falls in picks a one-pixel offset for an extra parallel line;
				// the diagonal sectors add a second shadow line, so for example paramB 60 draws
				// just one extra line shifted right by 1.
				if (paramB < 10 || paramB > 245) {
					offsetY = 1;
				} else if (paramB < 52) {
					doubleLine = 1;
					offsetX = 1;
					offsetY = 1;
					shadowX = 1;
				} else if (paramB < 74)
					offsetX = 1;
				else if (paramB < 117) {
					doubleLine = 1;
					offsetX = 1;
					offsetY = -1;
					shadowY = -1;
				} else if (paramB < 138)
					offsetY = -1;
				else if (paramB < 181) {
					doubleLine = 1;
					offsetX = -1;
					offsetY = -1;
					shadowX = -1;
				} else if (paramB < 202)
					offsetX = -1;
				else {
					doubleLine = 1;
					offsetX = -1;
					offsetY = 1;
					shadowY = 1;
				}
				paramB += 128;
				// The end point lies 108 pixels out when Engine.cosine and sine return 16384 for a
				// full unit, since the product is shifted right by 14; y is subtracted because
				// screen y grows downward.
				int endX = x + (108 * Engine.cosine(paramB) >> 14);
				int endY = y - (108 * Engine.sine(paramB) >> 14);
				g.setClip(0, 0, 176, 220);
				g.setColor(paletteB[Engine.paletteIndices[Engine.paletteSlot]][3]);
				g.drawLine(x + offsetX, y + offsetY, endX + offsetX, endY + offsetY);
				if (doubleLine != 0) {
					g.drawLine(x + shadowX, y + shadowY, endX + shadowX, endY + shadowY);
				}
				// The unshifted line is drawn last, on top of the offset copies.
				g.drawLine(x, y, endX, endY);
				break;
			case 27:
				// renderAll passes 0 to 138 here, and the inversion keeps the bottom part of image
				// 56 visible; for example 40 becomes 98, which clips from y + 98 with height 40.
				paramB = 138 - paramB;
				g.setClip(x, y + paramB, 6, 138 - paramB);
				g.drawImage(Engine.getImage(56), x, y, Graphics.TOP | Graphics.LEFT);
				break;
			case 39:
				drawValue(x, y, g);
				break;
			case 41:
				drawRow(g, 0x444466, 0x9999cc);
				break;
			case 43:
				drawSidePanel(x, y, g);
				break;
			case 55:
				drawPanelBar(x, y, g);
				break;
			case 60:
				drawBar(x, y, g);
				break;
			case 61:
				drawCounter(x, y, g);
				break;
			case 77:
				drawDial(paramB, x, y, g);
				break;
			case 78:
				// Two black bands cover rows 0 to 59 and 159 to 219, leaving rows 60 to 158
				// untouched.
				g.setColor(0);
				g.setClip(0, 0, 176, 220);
				g.fillRect(0, 0, 176, 60);
				g.fillRect(0, 159, 176, 61);
				break;
			case 79:
				drawText(x, y, g);
				break;
			case 81:
				drawSelector(g);
				break;
			case 82:
				// Image 165 is drawn into two 15-pixel strips just above and below
				// Engine.previewRect, which drawPanel sets, so these strips follow the latest
				// panel position.
				g.setClip(Engine.previewRect[0], Engine.previewRect[1] - 15, Engine.previewRect[2], 15);
				Engine.drawImageAt(165, 0, 0);
				g.setClip(Engine.previewRect[0], Engine.previewRect[1] + Engine.previewRect[3], Engine.previewRect[2], 15);
				Engine.drawImageAt(165, 0, 0);
				break;
			case 83:
				drawTarget(g);
				break;
			case 89:
				Engine.drawScreen(g, frame);
				break;
			case 90:
				drawRange(g, paramB);
				break;
			case 92:
				drawGrid(g, 0x404040);
				break;
			case 93:
				// Works like drawValue, but with font 4 and a fixed last argument of 1 instead of
				// frame; appending to the empty buffer just yields the text.
				buffer = "";
				if (Engine.texts[variant] != null && Engine.texts[variant].length() > 0) {
					buffer = new StringBuffer().append(buffer).append(Engine.texts[variant]).toString();
					Engine.setFont(4);
					if (nextVariant == 1) {
						Engine.drawText(g, buffer, x, y, 1);
					} else {
						Engine.drawTextNormal(g, buffer, x, y, 1);
					}
				}
				break;
			default:
				drawChildren(paramB, x, y, g);
				break;
		}
	}

	// ===== Global Logic =====
	/**
	 * Inserts a RenderItem into a bucket, ordered by priority
	 *
	 * @param item
	 *            to insert
	 * @param frameGroup
	 *            bucket to insert into
	 */
	private static void insert(RenderItem item, int frameGroup) {
		// A null item or one already in the list changes nothing. The new item goes before the
		// first item with equal or higher priority; for example 3 goes into 1,3,3,5 just after 1.
		if (item == null) {
			return;
		}
		RenderItem rs = RenderItem.layers[frameGroup];
		while (rs != null) {
			if (item == rs) {
				return;
			}
			rs = rs.nextItem;
		}
		if (item.visible) {
			item.dirty = true;
		}
		if (layers[frameGroup] == null) {
			item.nextItem = null;
			RenderItem.layers[frameGroup] = item;
		} else if (layers[frameGroup].nextItem == null) {
			if (item.framePriority <= RenderItem.layers[frameGroup].framePriority) {
				item.nextItem = RenderItem.layers[frameGroup];
				RenderItem.layers[frameGroup] = item;
			} else {
				RenderItem.layers[frameGroup].nextItem = item;
				item.nextItem = null;
			}
		} else if (item.framePriority <= RenderItem.layers[frameGroup].framePriority) {
			item.nextItem = RenderItem.layers[frameGroup];
			RenderItem.layers[frameGroup] = item;
		} else {
			RenderItem rs2 = RenderItem.layers[frameGroup];
			RenderItem rs3;
			while ((rs3 = rs2.nextItem) != null) {
				if (item.framePriority <= rs3.framePriority) {
					rs2.nextItem = item;
					item.nextItem = rs3;
					return;
				}
				rs2 = rs3;
			}
			// The search ran off the end, so rs3 is null here and the item is appended.
			rs2.nextItem = item;
			item.nextItem = rs3;
		}
	}

	/**
	 * An item not found in its layer leaves the list as it is, because the loop stops at the null
	 * end.
	 */
	private static void remove(RenderItem item) {
		int index = item.frameGroup;
		RenderItem rs;
		if ((rs = RenderItem.layers[index]) == item) {
			RenderItem.layers[index] = item.nextItem;
			item.nextItem = null;
		} else {
			RenderItem rs2;
			while ((rs2 = rs) != null) {
				if ((rs = rs2.nextItem) == item) {
					rs2.nextItem = item.nextItem;
					item.nextItem = null;
					break;
				}
			}
		}
	}

	/**
	 * Advances animations when g is null, otherwise paints every layer
	 */
	static void renderAll(Graphics g, boolean clear) {
		// Markers go down before layer items, so items cover them. A clear call handles visible
		// items, and when painting skips any that are not dirty unless fullRedraw is set; a
		// non-clear call handles only hidden items. Each item is therefore taken by just one of
		// the two calls.
		drawMarkers(g, clear);
		int priority = 0;
		for (int count = 0; count < 3; count++) {
			for (RenderItem rs = layers[count]; rs != null; rs = rs.nextItem) {
				boolean checker = true;
				if (clear) {
					if (rs.visible) {
						if (g != null) {
							if (Engine.fullRedraw || rs.dirty) {
								rs.dirty = false;
							} else {
								checker = false;
							}
						}
					} else {
						checker = false;
					}
				} else if (rs.visible) {
					checker = false;
				}
				if (checker) {
					if (g == null) {
						// Animation step
						switch (rs.imageId) {
							case 27:
								// Same 0 to 138 scale as the fill height passed to paint.
								rs.frame = (short) (138 * Engine.shotPower >> 14);
								break;
							case -1:
							case 16:
							case 24:
							case 39:
							case 41:
							case 43:
							case 55:
							case 60:
							case 61:
							case 77:
							case 78:
							case 79:
							case 81:
							case 82:
							case 83:
							case 84:
							case 89:
							case 90:
							case 92:
							case 93:
								break;
							default:
								if (!Engine.paused) {
									rs.run();
								}
								break;
						}
					} else {
						// Rendering
						priority = 0;
						switch (rs.imageId) {
							case -1:
							case 16:
							case 39:
							case 41:
							case 43:
							case 55:
							case 60:
							case 61:
							case 78:
							case 79:
							case 81:
							case 82:
							case 83:
							case 84:
							case 89:
							case 90:
							case 92:
							case 93:
								break;
							case 24:
								priority = Engine.angle(Engine.dirVec[1], Engine.dirVec[0]);
								break;
							case 27:
								priority = 138 * Engine.shotPower >> 14;
								break;
							case 77:
								priority = Engine.bubbleStep;
								break;
							default:
								// For sprites the value passed on is the current sprite frame
								// index, which drawChildren uses to look up parts.
								priority = SpriteData.instances[rs.sprite.index].animations[rs.variant][1 + rs.frame] & 255;
								break;
						}
						rs.paint(priority, g);
					}
				}
			}
		}
	}

	/**
	 * Draws position markers for the first layer's items
	 */
	private static void drawMarkers(Graphics g, boolean clear) {
		// Runs only while painting and while layer 1 has items; it uses the same visible, dirty
		// and fullRedraw test as renderAll but never clears dirty.
		if (g == null || layers == null || RenderItem.layers[1] == null) {
			return;
		}
		for (RenderItem rs = layers[0]; rs != null; rs = rs.nextItem) {
			if (rs.framePriority != 1 && rs.framePriority != 2) {
				continue;
			}
			boolean checker = true;
			if (clear) {
				if (!rs.visible) {
					checker = false;
				} else {
					if (!Engine.fullRedraw && !rs.dirty) {
						checker = false;
					}
				}
			} else {
				if (rs.visible) {
					checker = false;
				}
			}
			// Items with imageId 0 draw on graphics other than the buffer only in states 20 and
			// 21; on the buffer, the first pass in state 9 forces a single draw and sets
			// hintShown, even if the tests above failed.
			if (rs.imageId == 0) {
				if (g != Engine.bufferGraphics && Level.current.states[Level.current.stateIndex] != 21
						&& Level.current.states[Level.current.stateIndex] != 20) {
					checker = false;
				} else if (g == Engine.bufferGraphics && !Engine.hintShown
						&& Level.current.states[Level.current.stateIndex] == 9) {
					Engine.hintShown = true;
					checker = true;
				}
			}
			if (checker) {
				g.setClip(Engine.originX + 15, Engine.originY + 13, 86, 178);
				g.setColor(Engine.markerColor);
				g.fillArc(rs.x - 1, rs.y - 1, 6, 6, 0, 360);
				// Where a pocket is within 11 pixels of the marker, that pocket is redrawn in black
				// inside a 7-pixel clip around the marker.
				for (int i = 0; i < 6; i++) {
					// Pocket positions are shifted right by 14 and y is negated to get screen
					// coordinates relative to the origin.
					if (Math.abs(rs.x - (Engine.originX + (Engine.pockets[i].posX >> 14))) < 11
							&& Math.abs(rs.y - (Engine.originY + (-Engine.pockets[i].posY >> 14))) < 11) {
						g.setClip(rs.x - 1, rs.y - 1, 7, 7);
						g.setColor(0);
						g.fillArc(Engine.originX + (Engine.pockets[i].posX >> 14) - 5 + 1, Engine.originY
								+ ((-Engine.pockets[i].posY >> 14) - 5) + 1, 10, 10, 0, 360);
					}
				}
			}
		}
	}

	// ===== Engine Methods =====
	/**
	 * Draws the two side images
	 */
	static void drawEdges() {
		// Images 20 and 21 are drawn at the origin row, 60 pixels to the left and 114 pixels to
		// the right of originX.
		Engine.bufferGraphics.setClip(0, 0, 176, 220);
		Image edgeA = Engine.getImage(20);
		Image edgeB = Engine.getImage(21);
		Engine.bufferGraphics.drawImage(edgeA, Engine.originX - 60, Engine.originY, Graphics.TOP | Graphics.LEFT);
		Engine.bufferGraphics.drawImage(edgeB, Engine.originX + 115 - 1, Engine.originY, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Clears the push, step and turn of the shooter's copy before a probe run.
	 */
	private static void resetAim() {
		Engine.aimState = 0;
		Engine.player.copy.push[0] = 0;
		Engine.player.copy.push[1] = 0;
		Engine.setVector(Engine.player.copy.step, 0, 0);
		Engine.player.copy.turn = 0;
		// A moving shooter gets a fixed probe speed; the speed is zeroed again at the end of
		// drawAimGuide.
		if (Engine.player.copy.speed != 0) {
			Engine.player.copy.speed = 0x12c000;
		}
	}

	/**
	 * The probe is re-run only when aimChanged is set; the cached points are drawn on every clear
	 * call. The loop stops after one moveChain result of 0 or more, or once Body.mask is zero.
	 */
	private static void drawAimGuide(Graphics g, boolean clear) {
		if (Engine.aimChanged) {
			int nbLoop = 0;
			Engine.aimHit = false;
			resetAim();
			g.setClip(0, 0, 176, 220);
			Body.mask = 1;
			while (Body.mask != 0 && nbLoop < 1) {
				Body.mask = 0;
				if (Body.moveChain(Engine.player.copy, 1000, true) >= 0) {
					if (Body.pairSecond.kind == 1) {
						Engine.aimTarget = Body.pairSecond;
						// The target point is predicted 14 velocity steps ahead in 14-bit fixed
						// point and then shifted to pixels, with y negated.
						Engine.targetX = Engine.aimTarget.posX + Engine.aimTarget.velocity[0] * 14 >> 14;
						Engine.targetY = -(Engine.aimTarget.posY + Engine.aimTarget.velocity[1] * 14) >> 14;
					} else {
						Engine.aimTarget = null;
					}
					// Kinds 1, 8 and 16 count as a hit that shows the guide.
					if (Body.pairSecond.kind == 1 || Body.pairSecond.kind == 8 || Body.pairSecond.kind == 16) {
						Engine.aimHit = true;
					} else {
						nbLoop = 1;
					}
					nbLoop++;
				}
			}
			Engine.aimChanged = false;
			Engine.cueX = Engine.player.copy.posX >> 14;
			Engine.cueY = -Engine.player.copy.posY >> 14;
			// 16384 is one unit in the same fixed point; only a copy faster than that gets a
			// forward aim point, with one pixel added to y.
			if (Engine.player.copy.speed > 16384) {
				Engine.aimX = Engine.player.copy.posX + Engine.player.copy.velocity[0] * 14 >> 14;
				Engine.aimY = (-(Engine.player.copy.posY + Engine.player.copy.velocity[1] * 14) >> 14) + 1;
			} else {
				Engine.aimX = Engine.cueX;
				Engine.aimY = Engine.cueY;
			}
		}
		if (clear) {
			g.setClip(0, 0, 176, 220);
			int markerX = Engine.cueX - 3 + Engine.originX;
			int markerY = Engine.cueY - 3 + Engine.originY - 1;
			g.setColor(Engine.ballColors[0]);
			g.drawLine(Engine.player.unit.x, Engine.player.unit.y, Engine.cueX + Engine.originX,
					Engine.cueY + Engine.originY);
			if (Engine.aimHit) {
				g.setColor(Engine.ballColors[0]);
				g.drawLine(Engine.aimX + Engine.originX, Engine.aimY + Engine.originY, Engine.cueX + Engine.originX,
						Engine.cueY + Engine.originY);
				if (Engine.aimTarget != null) {
					int color = Engine.aimTarget.phase;
					// Game mode 1 folds every phase except 8 into 1 (below 8) or 3 (above 8); for
					// example phase 12 draws in colour 3.
					if (Engine.gameMode == 1 && color != 8) {
						color = (color < 8) ? 1 : 3;
					}
					if (color <= 15 && clear) {
						g.setColor(Engine.ballColors[color]);
						g.drawLine(Engine.targetX + Engine.originX, Engine.targetY + Engine.originY,
								Engine.aimTarget.unit.x, Engine.aimTarget.unit.y);
					}
				}
				g.setClip(0, 0, 176, 220);
				g.setColor(Engine.ghostColor);
				g.fillArc(markerX, markerY, Engine.ghostSize, Engine.ghostSize, 0, 360);
				g.setColor(0xffffff);
				g.drawArc(markerX, markerY, Engine.ghostSize, Engine.ghostSize, 0, 360);
			}
		}
		Engine.player.copy.speed = 0;
	}

	/**
	 * Returns early once both tables exist. Otherwise it reads six ints from the index's 24-byte
	 * record, so index 2 starts at offset 48. paletteB takes the even values and paletteA the odd
	 * ones, laid out as 1, v4, 71, v0, 1, v4, 34, v2, 1, v4 (v5, v1 and v3 in A). paint reads slot
	 * 3.
	 */
	static void loadPalette(int index) {
		if (paletteB[index] != null && paletteA[index] != null) {
			return;
		}
		if (Engine.paletteData == null) {
			Engine.requestResource(108);
			Engine.loadResources(-1);
			Engine.paletteData = Engine.getResourceData(108);
		}
		int offset = index * 24;
		int[] values = new int[6];
		for (int counter = 0; counter < 6; counter++) {
			values[counter] = Engine.readInt(Engine.paletteData, offset);
			offset += 4;
		}
		paletteB[index] = new int[10];
		paletteA[index] = new int[10];
		paletteB[index][0] = 1;
		paletteA[index][0] = 1;
		paletteB[index][1] = values[4];
		paletteA[index][1] = values[5];
		paletteB[index][2] = 71;
		paletteA[index][2] = 71;
		paletteB[index][3] = values[0];
		paletteA[index][3] = values[1];
		paletteB[index][4] = 1;
		paletteA[index][4] = 1;
		paletteB[index][5] = values[4];
		paletteA[index][5] = values[5];
		paletteB[index][6] = 34;
		paletteA[index][6] = 34;
		paletteB[index][7] = values[2];
		paletteA[index][7] = values[3];
		paletteB[index][8] = 1;
		paletteA[index][8] = 1;
		paletteB[index][9] = values[4];
		paletteA[index][9] = values[5];
	}

	/**
	 * The band spans 14 rows from y - 4, with a line on its top and bottom inner rows; for y 100
	 * the lines are at rows 97 and 109.
	 */
	final void drawRow(Graphics g, int fillColor, int lineColor) {
		g.setClip(0, y - 4, 176, 14);
		g.setColor(fillColor);
		g.fillRect(0, y - 4 + 1, 176, 14 - 1);
		g.setColor(lineColor);
		g.drawLine(0, y - 4 + 1, 176, y - 4 + 1);
		g.drawLine(0, y - 4 + 14 - 1, 176, y - 4 + 14 - 1);
	}

	private static void drawGrid(Graphics g, int color) {
		// max is 220. Diagonal lines every 2 pixels fill the upper-left triangle and then the
		// lower-right one of a 220 square, clipped to 176 by 220.
		int max = Math.max(176, 220);
		g.setClip(0, 0, 176, 220);
		g.setColor(color);
		for (int counter = 0; counter <= max; counter += 2) {
			g.drawLine(0, counter, counter, 0);
		}
		for (int counter = max; counter >= 0; counter -= 2) {
			g.drawLine(max, counter, counter, max);
		}
	}

	/**
	 * Each channel of the inverted colour is shifted right inside its own mask, so no bits spill
	 * into the next channel. For colour 0x800000 with shift 3, highlight is 0x0f1f1f, which gives
	 * 0x8f1f1f and 0x9e3e3e. Since at most twice a quarter of the headroom is added, no channel
	 * goes past 255.
	 */
	static void drawBall(Graphics g, int colorIndex, int x, int y, int size) {
		g.setClip(x, y, size, size + 5);
		int inverse = 0xffffff - Engine.ballColors[colorIndex];
		int shift = colorIndex > 8 ? 2 : 3;
		int highlight = 0xff0000 & (0xff0000 & inverse) >> shift | 0xff00 & (0xff00 & inverse) >> shift
				| 0xff & (0xff & inverse) >> shift;
		// indices above 8 use color 0 for the base and their own color for a band
		if (colorIndex > 8) {
			g.setColor(Engine.ballColors[0]);
		} else {
			g.setColor(Engine.ballColors[colorIndex]);
		}
		g.fillArc(x, y, size, size, 0, 360);
		if (colorIndex > 8) {
			// A 7-row clip around the middle redraws the disc in the ball's own colour as a band.
			g.setClip(x, y + (size >> 1) - 3, size, 7);
			g.setColor(Engine.ballColors[colorIndex]);
			g.fillArc(x, y, size, size, 0, 360);
		}
		g.setColor(Engine.ballColors[colorIndex] + highlight);
		g.fillArc(x + 1, y + 1, size - 6, size - 6, 0, 360);
		g.setColor(Engine.ballColors[colorIndex] + (highlight << 1));
		g.fillArc(x + 2, y + 2, size - 10, size - 10, 0, 360);
	}

	/**
	 * In looping mode the item stays dirty, so it repaints on every clear pass. The ring colour
	 * blends red at 255 - (frameCounter & 15) * 16, which cycles from 255 down to 15 every 16
	 * frames, and the frame is shown as a number; otherwise frame indexes Engine.digitImages.
	 */
	private void drawCounter(int x, int y, Graphics g) {
		g.setClip(x, y, 13, 13);
		if (looping) {
			dirty = true;
			int color = Engine.blendColor(0xff0000, 255 - (Engine.frameCounter & 15) * 16);
			g.setClip(0, 0, 176, 220);
			g.setColor(color);
			g.drawArc(x - 1, y - 1, 13 + 1, 13 + 1, 0, 360);
			Engine.drawSmallText(g, Integer.toString(frame), x + 6, y + 2, 0);
			return;
		}
		g.drawImage(Engine.getImage(Engine.digitImages[frame]), x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * With looping on, the arrow colour alternates on every frame counter step.
	 */
	private void drawRange(Graphics g, int paramB) {
		drawValue(x, y, g);
		if (looping) {
			g.setColor((Engine.frameCounter & 1) != 0 ? 0x333399 : 0xff0000);
		} else {
			g.setColor(0x333399);
		}
		drawArrows(g, x - 7, y - 1 + 0);
	}

	private static void drawArrows(Graphics g, int x, int y) {
		g.setClip(x - 5 - 2, y + 5 - 2, x - 7, y + 5);
		g.drawLine(x - 5, y + 5 - 2, x - 5, y + 5 + 2);
		g.drawLine(x - 5 - 1, y + 5 - 1, x - 6, y + 5 + 1);
		g.drawLine(x - 5 - 2, y + 5, x - 7, y + 5);
		g.setClip(x + 14 + 5, y + 5 - 2, x + 14 + 7, y + 5);
		g.drawLine(x + 14 + 5, y + 5 - 2, x + 14 + 5, y + 5 + 2);
		g.drawLine(x + 14 + 6, y + 5 - 1, x + 14 + 6, y + 5 + 1);
		g.drawLine(x + 14 + 7, y + 5, x + 14 + 7, y + 5);
	}

	/**
	 * frame is passed as the last argument of the text call, and nextVariant 1 selects
	 * Engine.drawText over drawTextNormal; an empty or null text draws nothing.
	 */
	private void drawValue(int y, int x, Graphics g) {
		String label = "";
		if (Engine.texts[variant] != null && Engine.texts[variant].length() > 0) {
			label = new StringBuffer().append(label).append(Engine.texts[variant]).toString();
			if (nextVariant == 1) {
				Engine.drawText(g, label, y, x, frame);
			} else {
				Engine.drawTextNormal(g, label, y, x, frame);
			}
		}
	}

	/**
	 * Linear search of one layer by identity; null is never found.
	 */
	private static boolean contains(RenderItem rs, int index) {
		if (rs == null) {
			return false;
		}
		RenderItem rs2 = RenderItem.layers[index];
		while (rs2 != null) {
			if (rs == rs2) {
				return true;
			}
			rs2 = rs2.nextItem;
		}
		return false;
	}

	/**
	 * frame and variant serve as the box width and height.
	 */
	private void drawBar(int y, int x, Graphics g) {
		g.setClip(y, x, frame, variant);
		Engine.drawBox(g, y, x, frame, variant, 0);
	}

	private void drawText(int y, int x, Graphics g) {
		if (Engine.texts[variant] != null && Engine.texts[variant].length() > 0) {
			Engine.drawTextBlock(g, Engine.texts[variant], y, x, frame, nextVariant, 4);
		}
	}

	/**
	 * With looping on, a full-width box is drawn at the row, but still inside the frame-by-variant
	 * clip.
	 */
	private void drawPanelBar(int y, int x, Graphics g) {
		g.setClip(y, x, frame, variant);
		if (looping) {
			Engine.drawBox(g, 0, x, 176, variant, 0);
		} else {
			Engine.fillBox(g, y, x, frame, variant, 0xffffff, 0);
		}
	}

	/**
	 * Also publishes Engine.previewRect as a 36 by 45 area at offset (96, 8), which case 82 of
	 * paint relies on.
	 */
	private static void drawPanel(int y, int x, Graphics g) {
		g.setClip(y, x, 151, 91);
		g.setColor(0x23006c);
		g.fillRoundRect(y, x, 151, 91, 12, 12);
		g.drawImage(Engine.getImage(95), y, x, Graphics.TOP | Graphics.LEFT);
		g.setClip(y, x, 151, 91);
		Engine.previewRect[0] = y + 96;
		Engine.previewRect[1] = x + 8;
		Engine.previewRect[2] = 36;
		Engine.previewRect[3] = 45;
		g.setColor(0);
		g.fillRect(Engine.previewRect[0] - 2, Engine.previewRect[1] - 2, Engine.previewRect[2] + 4, Engine.previewRect[3] + 4);
		g.setColor(0xffffff);
		g.fillRect(Engine.previewRect[0], Engine.previewRect[1], Engine.previewRect[2], Engine.previewRect[3]);
		g.setColor(0xffffff);
		g.fillRect(y + 95, x + 77, 40, 10);
		g.setColor(0);
		// The counter takes the values 2 to 35 in steps of 3, which gives 12 bars; the first two
		// are always 2 wide, and each other bar's width follows the parity of a quotient that
		// depends on Engine.barcodeOffset.
		for (int counter = 2; counter < 38; counter += 3) {
			if (counter <= 7 || (16744447 / (counter + Engine.barcodeOffset) & 1) == 0) {
				g.fillRect(y + 95 + counter, x + 77 + 1, 2, 8);
				continue;
			}
			g.fillRect(y + 95 + counter, x + 77 + 1, 1, 8);
		}
	}

	private static void drawSidePanel(int x, int y, Graphics g) {
		g.setClip(0, 0, 176, 220);
		Engine.drawHud(g, x, y);
	}

	private void drawDial(int paramB, int width, int heigh, Graphics g) {
		g.setColor(0xffffff);
		g.setClip(0, 0, 176, 220);
		if (variant == 0) {
			// The missing breaks are deliberate: values 2 or 3 draw all three ovals, 1 the two
			// smaller ones and 0 only the smallest; any other value draws nothing.
			switch (paramB) {
				case 2:
				case 3:
					g.fillArc(width - 90, heigh - 30, 55, 40, 0, 360);
				case 1:
					g.fillArc(width - 45, heigh + 5, 10, 8, 0, 360);
				case 0:
					g.fillArc(width - 30, heigh + 10, 5, 4, 0, 360);
					break;
			}
		} else if (variant == 1) {
			g.setColor(0xffffff);
			g.fillArc(width - 90, heigh - 30, 55, 40, 0, 360);
			g.fillArc(width - 45, heigh + 5, 10, 8, 0, 360);
			g.fillArc(width - 30, heigh + 10, 5, 4, 0, 360);
			g.setColor(0);
			// paramB % 3 plus one dots are drawn 8 pixels apart; for example 7 gives two dots, at
			// width - 71 and width - 63.
			for (int counter = 0; counter <= paramB % 3; counter++) {
				g.fillArc(width - 71 + counter * 8, heigh - 10, 4, 4, 0, 360);
			}
		} else if (variant == 2) {
			g.setColor(0xffffff);
			g.fillArc(width - 90, heigh - 30, 55, 40, 0, 360);
			g.fillArc(width - 45, heigh + 5, 10, 8, 0, 360);
			g.fillArc(width - 30, heigh + 10, 5, 4, 0, 360);
			g.setColor(0xffffff);
			g.drawImage(Engine.getImage(23), width - 70, heigh - 20, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Syncs the bodies, loads the shot into the player's copy and sets variant to 1; looping is
	 * passed as the clear flag, so with it off the guide is only computed.
	 */
	private void drawTarget(Graphics g) {
		if (Engine.aimVisible) {
			Body.syncCopies();
			Engine.loadShot(Engine.player.copy, true);
			variant = 1;
			drawAimGuide(g, looping);
		}
	}

	/**
	 * nextVariant is used as the fill colour, frame 1 makes the arrows blink, and looping adds a
	 * small white mark inside the box.
	 */
	private void drawSelector(Graphics g) {
		g.setClip(x, y - 1 + 0, 15, 11);
		g.setColor(nextVariant);
		g.fillRect(x, y - 1 + 0, 14, 10);
		g.setColor(0x333399);
		g.drawRect(x, y - 1 + 0, 14, 10);
		if (frame == 1) {
			g.setColor((Engine.frameCounter & 1) != 0 ? 0x333399 : 0xff0000);
		}
		drawArrows(g, x, y - 1 + 0);
		if (looping) {
			g.setClip(0, 0, 176, 220);
			g.setColor(0xffffff);
			g.fillRect(x + 4, y + 4 + 0, 7, 4);
			g.drawArc(x + 5, y + 1 + 0, 4, 3, 0, 360);
		}
	}
}
