/**
 * A map element that decodes its appearance from a buffer in readFrom and turns it into renderable
 * models. The appearance is twelve part slots, five colour indices and a gender bit, packed into a
 * cache key. buildMesh merges, recolours and lights the slot models into a mesh kept in the static
 * meshCache, or delegates to tileData when one was decoded, then poses a copy with the current
 * animation frames. getModel adds a shared overlay during a cycle window, and getSecondaryModel
 * renders the effect sequence. readFrom must run first, because every model builder returns null
 * until it sets ready.
 */
public final class MapTile extends MapElement {

	MapTile() {
	}

	@Override
	public Model getSecondaryModel() {
		if (hidden) {
			return null;
		}
		if (effectId == -1) {
			return null;
		}
		// An effect model is produced only while a frame is set; it is then shifted by
		// -effectHeight on the Y axis.
		if (effectFrame != -1) {
			Model m = SequenceTable.sprites[effectId].render(effectFrame, effectNextFrame, effectCycle);
			if (m != null) {
				m.translate(0, -effectHeight, 0);
			}
			return m;
		}
		return null;
	}

	@Override
	public Model getModel() {
		// ready is set only at the end of readFrom, so nothing is drawn before the first decode.
		if (!ready) {
			return null;
		}
		Model base = buildMesh();
		if (base == null) {
			return null;
		}
		base.prepare();
		// depth is read after prepare(), so sizeZ reflects the prepared mesh.
		sizeZ = base.depth;
		if (!hidden && cachedMesh != null) {
			// The overlay shows only while layer <= cycle < maxX; with layer 100 and maxX 150 it
			// is merged at cycle 120 and dropped for good at 150, which also keeps the next test
			// from touching the cleared field.
			if (Game.cycle >= maxX) {
				cachedMesh = null;
			}
			if (Game.cycle >= layer && Game.cycle < maxX) {
				Model overlay = cachedMesh;
				// The shared overlay is moved and turned into this element's frame only for the
				// merge; rotations of 512, 1024 and 1536 are quarter, half and three-quarter
				// turns, and any other value means no turn.
				overlay.translate(posX - offsetDx, posY - baseY, posZ - offsetDz);
				if (this.rotation == 512) {
					overlay.rotate90();
				}
				if (this.rotation == 1024) {
					overlay.rotate180();
				}
				if (this.rotation == 1536) {
					overlay.rotate270();
				}
				base = new Model(new Model[] { base, overlay }, 2);
				// undo the rotation so the shared overlay keeps its original orientation
				if (this.rotation == 512) {
					overlay.rotate270();
				}
				if (this.rotation == 1024) {
					overlay.rotate180();
				}
				if (this.rotation == 1536) {
					overlay.rotate90();
				}
				// The translation is reversed last, mirroring the order it was applied in.
				overlay.translate(offsetDx - posX, baseY - posY, offsetDz - posZ);
			}
		}
		base.cached = true;
		return base;
	}

	public void readFrom(BitReader dst) {
		// Rewinding means the buffer is always decoded from its start, whatever was read from it
		// before.
		dst.position = 0;
		version = dst.readInt();
		gender = dst.readUnsignedByte();
		offsetX = dst.readUnsignedByte();
		offsetY = dst.readUnsignedByte();
		// Cleared so values from an earlier decode cannot survive this one.
		tileData = null;
		defaultTileId=0;
		for (int i = 0; i < 12; i++) {
			// A zero byte is an empty slot and uses one byte; otherwise two bytes form the value,
			// so bytes 0x80, 0x05 give 32773 and every non-empty slot is at least 256.
			int packed = dst.readUnsignedByte();
			if (packed == 0) {
				indexTable[i] = 0;
				continue;
			}
			indexTable[i] = (packed << 8) + dst.readUnsignedByte();
			// A slot 0 value of 65535 switches to a LocDefinition and stops reading slots, so
			// buildMesh later takes its delegating path.
			if (i == 0 && indexTable[0] == 65535) {
				tileData = LocDefinition.lookup(dst.readUnsignedShort());
				break;
			}
			// Values from 32768 up refer to Locs entries, e.g. 32775 is entry 7; the last such
			// slot with a non-zero overlayId sets defaultTileId.
			if (indexTable[i] >= 32768 && indexTable[i] - 32768 < Locs.count) {
				int locIndex = indexTable[i] - 32768;
				Locs def = Locs.lookup(locIndex);
				int overlayId = def.overlayId;
				if (overlayId != 0) {
					defaultTileId = overlayId;
				}
			}
		}
		for (int i = 0; i < 5; i++) {
			int colour = dst.readUnsignedByte();
			// Indices beyond the group table fall back to 0, which buildMesh treats as no
			// recolour.
			if (colour < 0 || colour >= Game.groupTables[i].length) {
				colour = 0;
			}
			sideFlags[i] = colour;
		}
		// 65535 marks an unset index
		standAnimation = dst.readUnsignedShort();
		if (standAnimation == 65535) {
			standAnimation = -1;
		}
		modelIndexA = dst.readUnsignedShort();
		if (modelIndexA == 65535) {
			modelIndexA = -1;
		}
		modelIndexB = dst.readUnsignedShort();
		if (modelIndexB == 65535) {
			modelIndexB = -1;
		}
		modelIndexC = dst.readUnsignedShort();
		if (modelIndexC == 65535) {
			modelIndexC = -1;
		}
		modelIndexD = dst.readUnsignedShort();
		if (modelIndexD == 65535) {
			modelIndexD = -1;
		}
		modelIndexE = dst.readUnsignedShort();
		if (modelIndexE == 65535) {
			modelIndexE = -1;
		}
		modelIndexF = dst.readUnsignedShort();
		if (modelIndexF == 65535) {
			modelIndexF = -1;
		}
		name = TextUtils.toTitleCase(TextUtils.decodeName(TextUtils.encodeName(dst.readString())));
		texture = TextUtils.toTitleCase(TextUtils.decodeName(TextUtils.encodeName(dst.readString())));
		group = TextUtils.toTitleCase(TextUtils.decodeName(TextUtils.encodeName(dst.readString())));
		if (texture.equalsIgnoreCase(lookupStrings[2]) && group.equalsIgnoreCase(lookupStrings[2])) {
			texturePath = "";
		} else {
			texturePath = lookupStrings[1] + group + "" + texture + lookupStrings[0];
		}
		// Only a byte of exactly 1 sets flipped.
		flipped = dst.readUnsignedByte() == 1;
		width = dst.readUnsignedByte();
		height = dst.readUnsignedByte();
		timestamp = dst.readUnsignedShort();
		// ready is set once every field is decoded.
		ready = true;
		cacheKey = 0L;
		for (int i = 0; i < 12; i++) {
			// Each slot shifts the key 4 bits and adds its value minus 256, so a slot of 300 adds
			// 44; left shifts discard bits pushed past 64.
			cacheKey <<= 4;
			if (indexTable[i] >= 256) {
				cacheKey += indexTable[i] - 256;
			}
		}
		if (indexTable[0] >= 256) {
			// Subtraction binds tighter than the shift, so 300 adds (300 - 256) >> 4 = 2.
			cacheKey += indexTable[0] - 256 >> 4;
		}
		if (indexTable[1] >= 256) {
			cacheKey += indexTable[1] - 256 >> 8;
		}
		for (int i = 0; i < 5; i++) {
			// Colour indices then take 3 bits each and gender the lowest bit.
			cacheKey <<= 3;
			cacheKey += sideFlags[i];
		}
		cacheKey <<= 1;
		cacheKey += gender;
	}

	public Model buildMesh() {
		// A local copy, so the per-call override adjustments below never change the stored key.
		long cacheKey = this.cacheKey;
		int animFrame = -1;
		int animNextFrame = -1;
		int animLength = 0;
		int animCycle = 0;
		int moveFrame = -1;
		int moveNextFrame = -1;
		int moveCycle = 0;
		int moveLength = 0;
		int slotAOverride = -1;
		int slotBOverride = -1;
		boolean[] mask = null;
		// With tileData set, rendering is delegated entirely and meshCache is bypassed.
		if (tileData != null) {
			// The primary animation runs only when its delay is 0; a movement animation is layered
			// on top only if it differs from standAnimation, and otherwise takes the primary frame
			// slots itself.
			if (animationId >= 0 && animationDelay == 0) {
				Tile srcTile = Tile.tiles[animationId];
				mask = srcTile.attributes;
				animFrame = srcTile.modelIds[animationFrame];
				// Interpolating to the next frame needs an enabled tile, lowDetail and a next
				// frame; otherwise the next frame stays -1 and length and cycle stay 0.
				if (srcTile.enabled && Launcher.lowDetail && animationNextFrame != -1) {
					animNextFrame = srcTile.modelIds[animationNextFrame];
					animLength = srcTile.flags[animationFrame];
					animCycle = animationCycle;
				}
				if (movementAnimation >= 0 && movementAnimation != standAnimation) {
					Tile movementTile = Tile.tiles[movementAnimation];
					moveFrame = movementTile.modelIds[movementFrame];
					if (movementTile.enabled && Launcher.lowDetail && movementNextFrame != -1) {
						moveNextFrame = movementTile.modelIds[movementNextFrame];
						moveCycle = movementCycle;
						moveLength = movementTile.flags[movementFrame];
					}
				}
			} else if (movementAnimation >= 0) {
				Tile srcTile = Tile.tiles[movementAnimation];
				animFrame = srcTile.modelIds[movementFrame];
				if (srcTile.enabled && Launcher.lowDetail && movementNextFrame != -1) {
					animNextFrame = srcTile.modelIds[movementNextFrame];
					animLength = srcTile.flags[movementFrame];
					animCycle = movementCycle;
				}
			}
			return tileData.render(moveFrame, moveNextFrame, moveCycle, moveLength, animFrame, animNextFrame, animLength, animCycle, mask);
		}
		if (animationId >= 0 && animationDelay == 0) {
			Tile srcTile = Tile.tiles[animationId];
			mask = srcTile.attributes;
			animFrame = srcTile.modelIds[animationFrame];
			if (srcTile.enabled && Launcher.lowDetail && animationNextFrame != -1) {
				animNextFrame = srcTile.modelIds[animationNextFrame];
				animLength = srcTile.flags[animationFrame];
				animCycle = animationCycle;
			}
			if (movementAnimation >= 0 && movementAnimation != standAnimation) {
				Tile movementTile = Tile.tiles[movementAnimation];
				moveFrame = movementTile.modelIds[movementFrame];
				if (movementTile.enabled && Launcher.lowDetail && movementNextFrame != -1) {
					moveNextFrame = movementTile.modelIds[movementNextFrame];
					moveCycle = movementCycle;
					moveLength = movementTile.flags[movementFrame];
				}
			}
			// the animation may replace the models of slots 5 and 3
			if (srcTile.offsetX >= 0) {
				slotAOverride = srcTile.offsetX;
				// Shifting the difference into high bits caches overridden meshes separately: slot
				// 5 at 300 with override 310 adds 10 << 40.
				cacheKey += (long) (slotAOverride - indexTable[5]) << 40;
			}
			if (srcTile.offsetY >= 0) {
				slotBOverride = srcTile.offsetY;
				cacheKey += (long) (slotBOverride - indexTable[3]) << 48;
			}
		} else if (movementAnimation >= 0) {
			Tile srcTile = Tile.tiles[movementAnimation];
			animFrame = srcTile.modelIds[movementFrame];
			if (srcTile.enabled && Launcher.lowDetail && movementNextFrame != -1) {
				animNextFrame = srcTile.modelIds[movementNextFrame];
				animLength = srcTile.flags[movementFrame];
				animCycle = movementCycle;
			}
		}
		Model cached = (Model) meshCache.get(cacheKey);
		if (cached == null) {
			boolean force = false;
			// Every part is checked before building so a half-loaded mesh is never cached.
			for (int i = 0; i < 12; i++) {
				int gi = indexTable[i];
				if (i == 3 && slotBOverride != -1) {
					// An override of 65535 empties the slot; other values are Locs entries offset
					// by 32768.
					gi = slotBOverride == 65535 ? 0 : slotBOverride + 32768;
				}
				if (i == 5 && slotAOverride != -1) {
					gi = slotAOverride == 65535 ? 0 : slotAOverride + 32768;
				}
				// Values 256 to 32767 index TextureRef entries and values from 32768 index Locs,
				// so a slot adds at most one part.
				if (gi >= 256 && gi < 32768) {
					TextureRef ref = TextureRef.entries[gi - 256];
					if (!ref.isBodyLoaded()) {
						force = true;
					}
				}
				if (gi == 45694) {
					gi = 57808;
				}
				if (gi >= 32768) {
					int locIndex = gi - 32768;
					Locs def = Locs.lookup(locIndex);
					if (!def.isWornLoaded(gender)) {
						force = true;
					}
				}
			}
			if (force) {
				// parts are still loading: fall back to the last complete mesh
				if (lastCacheKey != -1L) {
					cached = (Model) meshCache.get(lastCacheKey);
				}
				if (cached == null) {
					// No complete mesh exists yet, so getModel also returns null.
					return null;
				}
			}
		}
		if (cached == null) {
			// Twelve slot parts plus room for the optional fallback model.
			Model[] parts = new Model[13];
			int count = 0;
			for (int i = 0; i < 12; i++) {
				int gi = indexTable[i];
				if (i == 3 && slotBOverride != -1) {
					gi = slotBOverride == 65535 ? 0 : slotBOverride + 32768;
				}
				if (i == 5 && slotAOverride != -1) {
					gi = slotAOverride == 65535 ? 0 : slotAOverride + 32768;
				}
				if (gi >= 256 && gi < 32768) {
					TextureRef ref = TextureRef.entries[gi - 256];
					Model body = ref.bodyModel();
					if (body != null) {
						parts[count++] = body;
					}
				}
				if (gi == 45694) {
					gi = 57808;
				}
				if (gi >= 32768) {
					int locIndex = gi - 32768;
					Locs def = Locs.lookup(locIndex);
					Model item = def.wornModel(gender);
					if (item != null) {
						parts[count++] = item;
					}
				}
			}
			if (Launcher.showFallback) {
				parts[count++] = Model.get(9996);
			}
			cached = new Model(parts, count);
			for (int f = 0; f < 5; f++) {
				// Each non-zero colour index replaces entry 0 of group table f with the chosen
				// entry; index 1 also swaps the shade colour.
				if (sideFlags[f] == 0) {
					continue;
				}
				cached.recolor(Game.groupTables[f][0], Game.groupTables[f][sideFlags[f]]);
				if (f == 1) {
					cached.recolor(Game.shadeTables[0], Game.shadeTables[sideFlags[f]]);
				}
			}
			cached.prepare();
			cached.light(84, 1000, -90, -580, -90, true, true, true);
			meshCache.put(cached, cacheKey);
			// lastCacheKey changes only after a full build, so the fallback above always names a
			// complete mesh.
			lastCacheKey = cacheKey;
		}
		if (hidden) {
			// Hidden tiles get the shared cached mesh without any pose.
			return cached;
		}
		// Every posed call copies into the same static scratch model, so a returned model is
		// overwritten by the next such call.
		Model m = Model.scratch;
		cached.copy(m, Tile.isEmptyFrame(animFrame) & Tile.isEmptyFrame(moveFrame));
		// Both frames interleave under the tile's mask; a single frame interpolates with lowDetail
		// or is applied directly otherwise.
		if (animFrame != -1 && moveFrame != -1) {
			m.animateInterleaved(mask, moveFrame, moveNextFrame, moveCycle - 1, moveLength, animFrame, animNextFrame, animCycle - 1, animLength);
		} else if (animFrame != -1) {
			if (Launcher.lowDetail) {
				m.animate(animFrame, animNextFrame, animCycle - 1, animLength, null, false);
			} else {
				m.applyFrame(animFrame);
			}
		}
		m.colorsA = null;
		m.colorsB = null;
		return m;
	}

	@Override
	public boolean isReady() {
		return ready;
	}

	public Model buildFallbackMesh() {
		// Builds from head models with no cache, ignoring animation overrides, and returns null
		// while any part is still loading.
		if (!ready) {
			return null;
		}
		if (tileData == null) {
			boolean force = false;
			for (int i = 0; i < 12; i++) {
				int gi = indexTable[i];
				if (gi >= 256 && gi < 32768) {
					TextureRef ref = TextureRef.entries[gi - 256];
					if (!ref.isHeadLoaded()) {
						force = true;
					}
				}
				if (gi >= 32768) {
					int locIndex = gi - 32768;
					Locs def = Locs.lookup(locIndex);
					if (!def.isHeadLoaded(gender)) {
						force = true;
					}
				}
			}
			if (force) {
				return null;
			}
			Model[] parts = new Model[12];
			int count = 0;
			for (int i = 0; i < 12; i++) {
				int gi = indexTable[i];
				if (gi >= 256 && gi < 32768) {
					TextureRef ref = TextureRef.entries[gi - 256];
					Model head = ref.headModel();
					if (head != null) {
						parts[count++] = head;
					}
				}
				// Empty and TextureRef slots stop here, so only values from 32768 reach the Locs
				// lookup.
				if (gi < 32768) {
					continue;
				}
				int locIndex = gi - 32768;
				Locs def = Locs.lookup(locIndex);
				Model item = def.headModel(gender);
				if (item != null) {
					parts[count++] = item;
				}
			}
			Model model = new Model(parts, count);
			for (int f = 0; f < 5; f++) {
				if (sideFlags[f] == 0) {
					continue;
				}
				model.recolor(Game.groupTables[f][0], Game.groupTables[f][sideFlags[f]]);
				if (f == 1) {
					model.recolor(Game.shadeTables[0], Game.shadeTables[sideFlags[f]]);
				}
			}
			return model;
		}
		return tileData.buildModel();
	}

	private static final String[] lookupStrings = new String[] { "", "", "" };
	int timestamp;
	/**
	 * Five colour indices; 0 leaves the part colours unchanged.
	 */
	final int[] sideFlags = new int[5];
	public LocDefinition tileData;
	public int defaultTileId;
	/**
	 * 0 is empty, 256 to 32767 a TextureRef offset by 256, 32768 and up a Locs entry offset by
	 * 32768.
	 */
	public final int[] indexTable = new int[12];
	public String name;
	int baseY;
	public String texture;
	public String group;
	public String texturePath;
	public int width;
	public int height;
	public int offsetX;
	public int offsetY;
	public int extraA;
	public int layer;
	public int extraB;
	boolean hidden = false;
	public boolean flipped;
	int version;
	/**
	 * End cycle, exclusive, of the overlay window that starts at layer.
	 */
	int maxX;
	boolean ready = false;
	int posX;
	int posY;
	int posZ;
	Model cachedMesh;
	/**
	 * -1 until a mesh has been fully built and cached.
	 */
	private long lastCacheKey = -1L;
	private long cacheKey;
	private int gender;

	/**
	 * Shared by all instances, so tiles with equal keys reuse one mesh.
	 */
	static Cache meshCache = new Cache(260);
	int slotA;
	int slotB;
	int slotC;
	int slotD;
}
