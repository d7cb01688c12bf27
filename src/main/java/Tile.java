/**
 * Decodes tile definitions from archive entries and builds models from them. load fills the static
 * tiles table from one entry and then writes three fixed definitions. loadOverrides decodes a
 * second entry and puts a tile into slot i wherever i appears in replacedIds. decode reads an
 * opcode stream into the fields and then fills in defaults; the field initialisers supply the
 * values for absent opcodes. buildModel uses the parallel modelIds and flags arrays to copy,
 * rotate and animate a given Model.
 */
final class Tile {
   /**
    * As an empty array it matches no id in loadOverrides.
    */
   private static final int[] replacedIds = new int[0];
   static Tile[] tiles;
   int modelCount;
   /**
    * modelIds, modelVariants and flags are parallel arrays, each modelCount long after decode.
    */
   int[] modelIds;
   int[] modelVariants;
   int[] flags;
   int pending = -1;
   /**
    * Holds 256 flags indexed by unsigned byte; it stays null when opcode 3 is absent, and that
    * decides the walkMode and blockMode defaults.
    */
   boolean[] attributes;
   boolean clipped = false;
   int scale = 5;
   int offsetX = -1;
   int offsetY = -1;
   int priority = 99;
   int walkMode = -1;
   int blockMode = -1;
   int layer = 2;
   boolean enabled;
   private int id;
   /**
    * Index 5 and 2 name the entries for load and loadOverrides; the others prefix printed
    * messages.
    */
   private static final String[] strings = {decode(""), decode(""), decode(""), decode(""), decode(""), decode("")};

   /**
    * Instances are created only by load and loadOverrides.
    */
   private Tile() {
   }

   // Strings are stored XOR-masked and unmasked when the class loads.
   private static String decode(String text) {
      char[] chars = text.toCharArray();
      for(int i = 0; i < chars.length; ++i) {
         int key;
         switch(i % 5) {
            case 0:
               key = 18;
               break;
            case 1:
               key = 38;
               break;
            case 2:
               key = 92;
               break;
            case 3:
               key = 3;
               break;
            default:
               key = 73;
               break;
         }

         // XOR with the same five-key cycle is its own inverse.
         chars[i] = (char)(chars[i] ^ key);
      }

      return new String(chars).intern();
   }

   static void load(Archive archive) {
      int flow = Globals.flowFlag;
      BitReader reader = new BitReader(archive.getEntry(strings[5]));
      int count = reader.readShort();
      System.out.println(strings[4] + count);
      if(flow == 0) {
         if(tiles == null) {
            // The table is allocated once with 16708 slots, so a count above that would index past
            // its end.
            tiles = new Tile[16708];
         }
      }

      // Existing Tile objects are reused, and id is set only when a slot is first filled.
      for(int i = 0; i < count; ++i) {
         Tile tile = tiles[i];
         if(flow != 0) {
            tile.modelIds = new int[0];
            return;
         }

         if(tile == null) {
            tiles[i] = new Tile();
            tiles[i].id = i;
         }

         tile = tiles[i];
         // A reused tile keeps its earlier field values for any opcode this stream omits.
         tile.decode(reader);
      }

      // These three slots are replaced after decoding, overwriting any decoded tile with the same
      // id; all three get empty modelIds.
      tiles[16703] = new Tile();
      tiles[16703].id = 16703;
      tiles[16703].modelCount = 26;
      tiles[16703].flags = new int[]{3, 3, 3, 3, 3, 3, 9, 4, 4, 4, 4, 4, 5, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 2};
      tiles[16703].modelIds = new int[0];
      tiles[16706] = new Tile();
      tiles[16706].id = 16706;
      tiles[16706].modelCount = 15;
      tiles[16706].flags = new int[0];
      tiles[16706].modelIds = new int[0];
      tiles[16707] = new Tile();
      tiles[16707].id = 16707;
      tiles[16707].modelCount = 15;
      tiles[16707].flags = new int[0];
      tiles[16707].modelIds = new int[0];
   }

   static void loadOverrides(Archive archive) {
      int flow = Globals.flowFlag;
      BitReader reader = new BitReader(archive.getEntry(strings[2]));
      int count = reader.readShort();
      System.out.println(strings[1] + count);

      for(int i = 0; i < count; ++i) {
         Tile tile = new Tile();
         tile.decode(reader);
         // With flowFlag 0, positive offsets drop by 512 (600 becomes 88) while 0 and negatives
         // stay, and the scan starts at 0.
         int start = tile.offsetX;
         if(flow == 0) {
            if(tile.offsetX > 0) {
               tile.offsetX -= 512;
            }

            if(tile.offsetY > 0) {
               tile.offsetY -= 512;
            }

            start = 0;
         }

         // Each match of i in replacedIds puts this new tile into slot i.
         for(int j = start; j < replacedIds.length; ++j) {
            if(replacedIds[j] == i) {
               tiles[i] = tile;
               if(i == 7177) {
                  // Logs the top 16 bits of the first model id, for example 0x00030005 >> 16 = 3;
                  // this throws if modelIds is empty.
                  int modelId = tile.modelIds[0] >> 16;
                  System.out.println(strings[0] + modelId);
               }
            }
         }

         if(flow != 0) {
            return;
         }
      }

   }

   final Model buildModel(Model model, int rotation, int index, int secondIndex, int level) {
      int flow = Globals.flowFlag;
      int type = this.flags[index];
      int modelId = this.modelIds[index];
      // Keeps rotation within 0-3: 5 becomes 1, and -1 becomes 3.
      rotation &= 3;
      // A second model id is used only when Launcher.lowDetail is true and secondIndex is a valid
      // index; otherwise it is -1.
      int secondModelId = Launcher.lowDetail ? 1 : 0;
      if(flow == 0) {
         if(secondModelId != 0 && secondIndex != -1 && secondIndex < this.modelIds.length) {
            secondModelId = this.modelIds[secondIndex];
         } else {
            secondModelId = -1;
         }
      }

      Model result;
      if(secondModelId == -1 && flow == 0) {
         // The flag passed to copy is true when the first id is not -1.
         result = model.copy(Model.scratch, !Tile.isEmptyFrame(modelId));
      } else {
         if(secondModelId == -1) {
            model.copy(Model.scratch, Tile.isEmptyFrame(modelId));
         }

         // With flowFlag 0, these hold whether each id is present, so copy gets true only when
         // both ids are present.
         boolean firstAbsent = Tile.isEmptyFrame(modelId);
         if(flow == 0) {
            firstAbsent = !firstAbsent;
         }

         boolean secondAbsent = Tile.isEmptyFrame(secondModelId);
         if(flow == 0) {
            secondAbsent = !secondAbsent;
         }

         result = model.copy(Model.scratch, firstAbsent & secondAbsent);
      }

      if(flow == 0) {
         // The model is rotated before animating, then turned back after, so the result keeps its
         // original orientation; for rotation 1, rotating 90 and then 270 makes a full turn.
         if(rotation == 1) {
            result.rotate90();
         } else if(rotation == 2) {
            result.rotate180();
         } else if(rotation == 3) {
            result.rotate270();
         }

         // The level is passed one lower.
         result.animate(modelId, secondModelId, level - 1, type, null, false);

         // Undo the rotation applied above.
         if(rotation == 1) {
            result.rotate270();
         } else if(rotation == 2) {
            result.rotate180();
         } else if(rotation == 3) {
            result.rotate90();
         }
      } else if(rotation == 1) {
         result.rotate90();
      }

      return result;
   }

   // A frame id of -1 stands for no frame.
   static boolean isEmptyFrame(int frame) {
      return frame == -1;
   }

   /**
    * With flowFlag 0, opcodes are read until 0, then defaults are filled in.
    */
   private void decode(BitReader reader) {
      int flow = Globals.flowFlag;
      if(flow != 0) {
         int opcode = reader.readUnsignedByte();
         if(opcode == 1) {
            this.enabled = true;
         }

         System.out.println(strings[3] + opcode);
         if(this.modelCount == -1) {
            this.blockMode = 0;
         }

         return;
      }

      while(true) {
         int opcode = reader.readUnsignedByte();
         if(opcode == 0) {
            break;
         }

         if(opcode == 1) {
            // All ids come first as ints, then one flag byte each; for a count of 2 that is two
            // ints followed by two bytes.
            this.modelCount = reader.readShort();
            this.modelIds = new int[this.modelCount];
            this.modelVariants = new int[this.modelCount];
            this.flags = new int[this.modelCount];

            for(int i = 0; i < this.modelCount; ++i) {
               this.modelIds[i] = reader.readInt();
               this.modelVariants[i] = -1;
            }

            for(int i = 0; i < this.modelCount; ++i) {
               this.flags[i] = reader.readUnsignedByte();
            }
         } else if(opcode == 2) {
            this.pending = reader.readShort();
         } else if(opcode == 3) {
            int attributeCount = reader.readUnsignedByte();
            // 256 slots cover every unsigned byte, and a repeated opcode 3 replaces the earlier
            // set.
            this.attributes = new boolean[256];

            for(int i = 0; i < attributeCount; ++i) {
               this.attributes[reader.readUnsignedByte()] = true;
            }
         } else if(opcode == 4) {
            this.clipped = true;
         } else if(opcode == 5) {
            this.scale = reader.readUnsignedByte();
         } else if(opcode == 6) {
            this.offsetX = reader.readShort();
         } else if(opcode == 7) {
            this.offsetY = reader.readShort();
         } else if(opcode == 8) {
            this.priority = reader.readUnsignedByte();
         } else if(opcode == 9) {
            this.walkMode = reader.readUnsignedByte();
         } else if(opcode == 10) {
            this.blockMode = reader.readUnsignedByte();
         } else if(opcode == 11) {
            this.layer = reader.readUnsignedByte();
         } else if(opcode == 12) {
            reader.readInt();
         } else if(opcode == 13) {
            this.enabled = true;
         } else {
            // Unknown opcodes consume no payload.
            System.out.println(strings[3] + opcode);
         }
      }

      // With no models, whether opcode 1 was absent or gave a count of 0, one -1 entry is added so
      // index 0 stays valid in buildModel.
      if(this.modelCount == 0) {
         this.modelCount = 1;
         this.modelIds = new int[1];
         this.modelIds[0] = -1;
         this.modelVariants = new int[1];
         this.modelVariants[0] = -1;
         this.flags = new int[1];
         this.flags[0] = -1;
      }

      // Defaults apply only when opcodes 9 and 10 were absent: 2 if attributes were given, else 0.
      if(this.walkMode == -1) {
         if(this.attributes != null) {
            this.walkMode = 2;
         } else {
            this.walkMode = 0;
         }
      }

      if(this.blockMode == -1) {
         if(this.attributes != null) {
            this.blockMode = 2;
         } else {
            this.blockMode = 0;
         }
      }

   }
}
