/**
 * Holds the decoded properties of one map object definition and builds its models. loadData
 * records where each definition starts in a shared reader. lookup positions that reader, decodes
 * opcodes into a new instance, applies a few per-id overrides and stores the result in
 * objectCache. A definition with a modelIndices table defers to a child chosen by a game variable
 * through findChild. Otherwise buildModel and render assemble Model parts, and render lights the
 * base model and caches it in modelCache by key before copying, animating, scaling and translating
 * the copy. lookup depends on loadData having filled reader and offsets, which releaseCache sets
 * back to null.
 */
final class LocDefinition extends ListNode {
   /**
    * Supplies varValues, the variable table that findChild reads to pick a child definition.
    */
   static Game game;
   /**
    * Lit base models keyed by definition key, so render builds and lights each definition's parts
    * once; the static block sets its capacity to 30.
    */
   static Cache modelCache;
   /**
    * Decoded definitions keyed by id, capacity 64, filled by lookup.
    */
   static Cache objectCache;
   /**
    * Shared by every lookup; lookup moves its position to offsets[id] before each decode.
    */
   private static BitReader reader;
   /**
    * Start position of each definition inside reader, indexed by id, built as a running sum by
    * loadData.
    */
   private static int[] offsets;
   /**
    * Model ids read by opcode 60 and combined by buildModel.
    */
   public int[] models;
   int ambientLight;
   int minimapId;
   int mapId;
   String name;
   String[] actions;
   int resizeX;
   byte ambient;
   int animation;
   int rotationSpeed;
   /**
    * Id given by lookup, -1 until then; render also uses it as the modelCache key.
    */
   long key;
   int resizeY;
   int sizeZ;
   boolean solid;
   boolean clipping;
   /**
    * Child definition ids from opcode 106, indexed by variable value, with -1 meaning no child;
    * when non-null, buildModel and render delegate to the child.
    */
   int[] modelIndices;
   byte[] rawData;
   boolean hasInteract;
   /**
    * Index into WidgetDefinition.entries that gives a variable id and bit range; -1 when absent.
    */
   private int varBitId;
   /**
    * Direct index into game.varValues, read by findChild only when varBitId is -1.
    */
   private int secondaryIndex;
   /**
    * Paired index for index with groupIndices; opcode 40 fills both to the same length, and both
    * go to Model.recolor.
    */
   private int[] groupOffsets;
   private int[] groupIndices;
   private int brightness;
   /**
    * Like yawScale, 128 is the default, and render skips scaling while both stay at 128.
    */
   private int pitchScale;
   private int yawScale;
   private int offsetX;
   private int offsetY;
   private int offsetZ;
   private int contrast;
   /**
    * Model ids read by opcode 1 and combined by render.
    */
   private int[] modelIds;
   /**
    * Nine strings built by the static block: entry names for loadData, names and actions for
    * lookup's overrides, and the action text that decodeOpcodes drops.
    */
   private static final String[] opcodeNames;

   /**
    * Ids default to -1 for absent, the scales to 128, and resizeY to 32; solid and clipping stay
    * true unless opcodes 107 and 93 clear them.
    */
   LocDefinition() {
      this.ambientLight = -1;
      this.minimapId = -1;
      this.varBitId = -1;
      this.secondaryIndex = -1;
      this.mapId = -1;
      this.resizeX = -1;
      this.ambient = 1;
      this.animation = -1;
      this.rotationSpeed = -1;
      this.key = -1L;
      this.resizeY = 32;
      this.sizeZ = -1;
      this.solid = true;
      this.pitchScale = 128;
      this.clipping = true;
      this.yawScale = 128;
      this.hasInteract = false;
   }

   /**
    * Returns the cached instance when objectCache has one; otherwise decodes a new one from
    * offsets[id], so loadData must have run first.
    */
   static LocDefinition lookup(int id) {
      int state = Config.state;
      LocDefinition definition = (LocDefinition)objectCache.get(id);
      if(state == 0) {
         if(definition != null) {
            return definition;
         }

         definition = new LocDefinition();
         definition.key = id;
         reader.position = offsets[id];
      }

      // Decoding stops at opcode 0, so the reader must already sit at this definition's own
      // offset.
      definition.decodeOpcodes(reader);
      if(state == 0) {
         // Hard-coded overrides for a few specific ids.
         if(id == 614) {
            definition.name = opcodeNames[4];
            definition.actions = new String[5];
            definition.actions[0] = opcodeNames[0];
         }

         if(id == 350) {
            definition.actions = new String[5];
            definition.actions[0] = opcodeNames[1];
            definition.name = opcodeNames[3];
         }

         if(id == 3815) {
            definition.name = opcodeNames[2];
            definition.actions = new String[5];
            definition.actions[0] = opcodeNames[1];
         }

         if(id == 6611) {
            definition.actions = new String[5];
            definition.actions[0] = opcodeNames[1];
            definition.actions[2] = opcodeNames[0];
         }

         // render translates by -offsetY, so 66 here moves the model by -66 on the y axis.
         if(id == 490) {
            definition.offsetY = 66;
         }

         if(id == 492) {
            definition.offsetY = 22;
         }
      } else if(id == 614) {
         definition.offsetY = 22;
      }

      // Overridden definitions are cached too, so later lookups of these ids return the same
      // adjusted instance.
      objectCache.put(definition, id);
      return definition;
   }

   static void loadData(Archive archive) {
      int state = Config.state;
      // The data entry and the index entry are named by opcodeNames[7] and opcodeNames[8].
      reader = new BitReader(archive.getEntry(opcodeNames[7]));
      BitReader indexReader = new BitReader(archive.getEntry(opcodeNames[8]));
      int count = indexReader.readUnsignedShort();
      System.out.println(opcodeNames[6] + count);
      offsets = new int[count];
      // Entry offsets start after the two-byte count header.
      int offset = 2;

      for(int index = 0; index < count; ++index) {
         offsets[index] = offset;
         // Each index short is the byte length of one entry, so offsets are a running sum: lengths
         // 10 and 7 give offsets 2 and 12.
         offset += indexReader.readUnsignedShort();
         if(state != 0) {
            break;
         }
      }
   }

   /**
    * objectCache is left as is, so lookup still returns definitions it decoded earlier.
    */
   static void releaseCache() {
      modelCache = null;
      offsets = null;
      reader = null;
   }

   /**
    * Returns the selected child's model for a variable-driven definition, or null when no child is
    * chosen; otherwise combines models, returning null while any id in models is not loaded.
    */
   Model buildModel() {
      int state = Config.state;
      int[] ids = this.modelIndices;
      if(state == 0) {
         if(ids != null) {
            LocDefinition child = this.findChild();
            if(child == null) {
               return null;
            }

            return child.buildModel();
         }

         ids = this.models;
      }

      if(ids == null) {
         return null;
      }

      int size;
      if(state == 0) {
         boolean missing = false;
         for(int index = 0; index < this.models.length; ++index) {
            if(!Model.isLoaded(this.models[index])) {
               missing = true;
            }
         }

         if(missing) {
            return null;
         }

         size = this.models.length;
      } else {
         size = this.models.length > 0 && Model.isLoaded(this.models[0]) ? 1 : 0;
      }

      Model[] parts = new Model[size];
      Model model;
      if(state == 0) {
         for(int index = 0; index < this.models.length; ++index) {
            parts[index] = Model.get(this.models[index]);
         }

         // A single part is returned as given by Model.get, so the recolor below acts on that
         // Model itself rather than on a merged one.
         if(parts.length == 1) {
            model = parts[0];
         } else {
            model = new Model(parts, parts.length);
         }
      } else if(this.models.length > 0) {
         parts[0] = Model.get(this.models[0]);
         model = new Model(parts, parts.length);
      } else {
         model = parts[0];
      }

      // Each groupIndices entry is recolored with the groupOffsets entry at the same position.
      if(this.groupIndices != null) {
         for(int index = 0; index < this.groupIndices.length; ++index) {
            if(state != 0) {
               return model;
            }

            model.recolor(this.groupIndices[index], this.groupOffsets[index]);
         }
      }

      return model;
   }

   LocDefinition findChild() {
      int state = Config.state;

      try {
         // Resolves which child definition is selected by the configured variable value.
         int value = -1;
         // varBitId takes priority over secondaryIndex; with neither set, value stays -1 and the
         // method returns null.
         if(state == 0) {
            if(this.varBitId != -1) {
               WidgetDefinition variable = WidgetDefinition.entries[this.varBitId];
               int varId = variable.varId;
               int lowBit = variable.lowBit;
               int highBit = variable.highBit;
               // The mask is bitMasks[highBit - lowBit], applied after shifting right by lowBit;
               // for lowBit 3 and highBit 5 it is bitMasks[2] over the bits from 3 upward.
               int mask = Game.bitMasks[highBit - lowBit];
               value = game.varValues[varId] >> lowBit & mask;
            } else if(this.secondaryIndex != -1) {
               value = game.varValues[this.secondaryIndex];
            }

            if(value < 0) {
               return null;
            }

            // modelIndices holds count + 1 entries, so values 0 through count are valid; a value
            // of count + 1 or more gives null.
            if(value >= this.modelIndices.length) {
               return null;
            }

            int childId = this.modelIndices[value];
            if(childId == -1) {
               return null;
            }

            return lookup(childId);
         }

         if(this.varBitId != -1) {
            value = game.varValues[this.secondaryIndex];
         }

         if(value == this.modelIndices.length) {
            return null;
         }

         return lookup(this.modelIndices[value]);
      } catch (Exception exception) {
         return null;
      }
   }

   /**
    * Delegates to the selected child like buildModel. It then takes the lit base model from
    * modelCache or builds it from modelIds, and returns a copy that is posed by the frame
    * arguments and then scaled and translated.
    */
   Model render(int overlayFrame, int overlayNextFrame, int overlayCycle, int overlayLength, int frame, int nextFrame, int length, int cycle, boolean[] mask) {
      int state = Config.state;
      ListNode cached = this;
      if(state == 0) {
         if(this.modelIndices != null) {
            LocDefinition child = this.findChild();
            if(child == null) {
               return null;
            }

            return child.render(overlayFrame, overlayNextFrame, overlayCycle, overlayLength, frame, nextFrame, length, cycle, mask);
         }

         cached = modelCache.get(this.key);
      }

      Model model = (Model)cached;
      // A miss builds the base once: parts are combined, recolored, prepared and lit, then cached
      // under key.
      if(model == null) {
         int size;
         if(state == 0) {
            boolean missing = false;
            for(int index = 0; index < this.modelIds.length; ++index) {
               if(!Model.isLoaded(this.modelIds[index])) {
                  missing = true;
               }
            }

            if(missing) {
               return null;
            }

            size = this.modelIds.length;
         } else {
            size = this.modelIds.length > 0 && Model.isLoaded(this.modelIds[0]) ? 1 : 0;
         }

         Model[] parts = new Model[size];
         if(state == 0) {
            for(int index = 0; index < this.modelIds.length; ++index) {
               parts[index] = Model.get(this.modelIds[index]);
            }

            if(parts.length == 1) {
               model = parts[0];
            } else {
               model = new Model(parts, parts.length);
            }
         } else if(this.modelIds.length > 0) {
            parts[0] = Model.get(this.modelIds[0]);
            model = new Model(parts, parts.length);
         } else {
            model = parts[0];
         }

         lighting: {
            if(this.groupIndices != null) {
               for(int index = 0; index < this.groupIndices.length; ++index) {
                  model.recolor(this.groupIndices[index], this.groupOffsets[index]);
                  if(state != 0) {
                     break lighting;
                  }
               }
            }

            model.prepare();
            // Ambient is 64 + brightness and contrast is 850 + contrast; since opcode 101 stores
            // its byte times 5, a byte of 2 gives 860.
            model.light(64 + this.brightness, 850 + this.contrast, -30, -50, -30, true, true, true);
         }

         // The cache keeps this lit base, and every path below poses a model.copy result rather
         // than the cached model.
         modelCache.put(model, this.key);
      }

      Model result;
      if(state == 0) {
         // A frame of -1 means no animation; with both frames at -1 the copy is returned unposed.
         if(frame == -1 && overlayFrame == -1) {
            result = model.copy(Model.shared, true);
         } else if(frame != -1 && overlayFrame != -1) {
            result = model.copy(Model.shared, !(Tile.isEmptyFrame(frame) | Tile.isEmptyFrame(overlayFrame)));
            // Both primary and overlay frames are set, so they are blended through mask; each
            // cycle is passed less one.
            result.animateInterleaved(mask, overlayFrame, overlayNextFrame, overlayCycle - 1, overlayLength, frame, nextFrame, cycle - 1, length);
         } else if(frame != -1 && nextFrame != -1) {
            result = model.copy(Model.shared, !(Tile.isEmptyFrame(frame) | Tile.isEmptyFrame(nextFrame)));
            result.animate(frame, nextFrame, cycle - 1, length, null, false);
         } else {
            result = model.copy(Model.shared, !Tile.isEmptyFrame(frame));
            result.applyFrame(frame);
         }

         // x and z both use yawScale and y uses pitchScale.
         if(this.yawScale != 128 || this.pitchScale != 128) {
            result.scale(this.yawScale, this.pitchScale, this.yawScale);
         }

         // Either branch applies the same translation; nothing is translated when all three
         // offsets are zero.
         if(this.offsetX != 0) {
            result.translate(this.offsetX, -this.offsetY, this.offsetZ);
         } else if(this.offsetY != 0 || this.offsetZ != 0) {
            result.translate(this.offsetX, -this.offsetY, this.offsetZ);
         }

         return result;
      }

      if(frame != -1) {
         result = model.copy(Model.shared, Tile.isEmptyFrame(frame) | Tile.isEmptyFrame(nextFrame));
         result.animate(frame, nextFrame, cycle - 1, length, null, false);
      }

      result = model.copy(Model.shared, Tile.isEmptyFrame(frame));
      result.applyFrame(frame);
      if(this.yawScale != 128) {
         result.scale(this.yawScale, this.pitchScale, this.yawScale);
      }

      if(this.offsetX != 0) {
         result.translate(this.offsetX, -this.offsetY, this.offsetZ);
      }

      return result;
   }

   /**
    * Reads one-byte opcodes, each followed by its payload, until opcode 0. An opcode not listed
    * here reads no payload, so the next byte is taken as an opcode.
    */
   private void decodeOpcodes(BitReader buffer) {
      int state = Config.state;

      while(true) {
         int opcode = buffer.readUnsignedByte();
         if(state != 0) {
            if(opcode == 1) {
               this.solid = false;
            }

            continue;
         }

         if(opcode == 0) {
            return;
         }

         if(opcode == 1) {
            // A count byte followed by that many unsigned shorts.
            int count = buffer.readUnsignedByte();
            this.modelIds = new int[count];

            for(int index = 0; index < count; ++index) {
               this.modelIds[index] = buffer.readUnsignedShort();
            }
         } else if(opcode == 2) {
            this.name = buffer.readString();
         } else if(opcode == 3) {
            this.rawData = buffer.readBytes();
         } else if(opcode == 12) {
            this.ambient = buffer.readByte();
         } else if(opcode == 13) {
            this.rotationSpeed = buffer.readUnsignedShort();
         } else if(opcode == 14) {
            this.resizeX = buffer.readUnsignedShort();
         } else if(opcode == 17) {
            this.resizeX = buffer.readUnsignedShort();
            this.minimapId = buffer.readUnsignedShort();
            this.sizeZ = buffer.readUnsignedShort();
            this.ambientLight = buffer.readUnsignedShort();
         } else if(opcode >= 30 && opcode < 40) {
            if(this.actions == null) {
               this.actions = new String[5];
            }

            // Opcode 30 fills action slot 0, and opcode 31 fills slot 1.
            this.actions[opcode - 30] = buffer.readString();
            // An action equal, ignoring case, to opcodeNames[5] is stored as null.
            if(this.actions[opcode - 30].equalsIgnoreCase(opcodeNames[5])) {
               this.actions[opcode - 30] = null;
            }
         } else if(opcode == 40) {
            int count = buffer.readUnsignedByte();
            this.groupIndices = new int[count];
            this.groupOffsets = new int[count];

            for(int index = 0; index < count; ++index) {
               this.groupIndices[index] = buffer.readUnsignedShort();
               this.groupOffsets[index] = buffer.readUnsignedShort();
            }
         } else if(opcode == 60) {
            int count = buffer.readUnsignedByte();
            this.models = new int[count];

            for(int index = 0; index < count; ++index) {
               this.models[index] = buffer.readUnsignedShort();
            }
         } else if(opcode == 90) {
            // Opcodes 90 to 92 read a short and discard it, keeping the reader aligned with the
            // next opcode.
            buffer.readUnsignedShort();
         } else if(opcode == 91) {
            buffer.readUnsignedShort();
         } else if(opcode == 92) {
            buffer.readUnsignedShort();
         } else if(opcode == 93) {
            this.clipping = false;
         } else if(opcode == 95) {
            this.mapId = buffer.readUnsignedShort();
         } else if(opcode == 97) {
            this.yawScale = buffer.readUnsignedShort();
         } else if(opcode == 98) {
            this.pitchScale = buffer.readUnsignedShort();
         } else if(opcode == 99) {
            this.hasInteract = true;
         } else if(opcode == 100) {
            this.brightness = buffer.readByte();
         } else if(opcode == 101) {
            // Stored multiplied by 5 for render's lighting call.
            this.contrast = buffer.readByte() * 5;
         } else if(opcode == 102) {
            this.animation = buffer.readUnsignedShort();
         } else if(opcode == 103) {
            this.resizeY = buffer.readUnsignedShort();
         } else if(opcode == 106) {
            this.varBitId = buffer.readUnsignedShort();
            // 65535 marks an absent id and is stored as -1, the same sentinel findChild checks.
            if(this.varBitId == 65535) {
               this.varBitId = -1;
            }

            this.secondaryIndex = buffer.readUnsignedShort();
            if(this.secondaryIndex == 65535) {
               this.secondaryIndex = -1;
            }

            int count = buffer.readUnsignedByte();
            // count + 1 entries are read, one for each variable value from 0 to count.
            this.modelIndices = new int[count + 1];

            for(int index = 0; index <= count; ++index) {
               this.modelIndices[index] = buffer.readUnsignedShort();
               if(this.modelIndices[index] == 65535) {
                  this.modelIndices[index] = -1;
               }
            }
         } else if(opcode == 107) {
            this.solid = false;
         }
      }
   }

   static {
      // XOR-decodes the obfuscated string table with a five-byte rolling key.
      String[] encoded = new String[]{"", "", "", "", "", "", "", "", ""};
      // Holds the nine results, one per encoded entry at the same index.
      String[] decoded = new String[9];

      for(int index = 0; index < encoded.length; ++index) {
         char[] chars = encoded[index].toCharArray();

         for(int position = 0; position < chars.length; ++position) {
            int key;
            switch(position % 5) {
            case 0:
               key = 111;
               break;
            case 1:
               key = 77;
               break;
            case 2:
               key = 35;
               break;
            case 3:
               key = 44;
               break;
            default:
               key = 39;
            }

            // Each char is XORed with the key for its position mod 5, so the same five keys repeat
            // every five chars.
            chars[position] = (char)(chars[position] ^ key);
         }

         // Interned so equal decoded strings share one instance.
         decoded[index] = new String(chars).intern();
      }

      opcodeNames = decoded;
      // Created here so both caches exist before the first lookup or render.
      modelCache = new Cache(30);
      objectCache = new Cache(64);
   }
}
