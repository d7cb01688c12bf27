/**
 * Decodes sprite definitions from one archive entry into the static sprites table. load creates or
 * reuses a Sprite for each slot and runs decode on the first count slots, each reading opcodes
 * until 0. Opcode 5 stores value, and opcode 3 appends the slot index to the shared
 * flaggedIds/flaggedCount. The payloads of opcodes 1, 2, 7, 10 and 12 are read and dropped so that
 * later opcodes stay aligned.
 */
final class Sprite {
   static Sprite[] sprites;
   private static int flaggedCount;
   private static int[] flaggedIds;
   int value;
   /**
    * Index 2 names the archive entry, 1 is printed when bytes remain, and 0 prefixes an unknown
    * opcode.
    */
   private static final String[] strings = {decode(""), decode(""), decode("")};

   // Strings are stored XOR-masked and unmasked when the class loads.
   private static String decode(String text) {
      char[] chars = text.toCharArray();
      for(int i = 0; i < chars.length; ++i) {
         int key;
         switch(i % 5) {
            case 0:
               key = 39;
               break;
            case 1:
               key = 111;
               break;
            case 2:
               key = 102;
               break;
            case 3:
               key = 124;
               break;
            default:
               key = 62;
               break;
         }

         // XOR with the same five-key cycle is its own inverse, so one routine both masks and
         // unmasks.
         chars[i] = (char)(chars[i] ^ key);
      }

      return new String(chars).intern();
   }

   static void load(Archive archive) {
      int flow = Globals.flowFlag;
      BitReader reader = new BitReader(archive.getEntry(strings[2]));
      // Reset so flagged ids from an earlier load are overwritten from slot 0.
      Sprite.flaggedCount = 0;
      int count = reader.readShort();
      if(flow == 0) {
         if(Sprite.sprites == null) {
            // Sized only on the first load, with 1300 slots beyond count; those slots get empty
            // Sprites whose value is 0.
            Sprite.sprites = new Sprite[count + 1300];
         }
      }

      if(flow == 0) {
         if(Sprite.flaggedIds == null) {
            Sprite.flaggedIds = new int[count];
         }
      }

      for(int i = 0; i < count + 1300; ++i) {
         if(flow != 0) {
            return;
         }

         if(Sprite.sprites[i] == null) {
            Sprite.sprites[i] = new Sprite();
         }

         if(i < count) {
            Sprite.sprites[i].decode(reader, i);
         }
      }

      // Leftover bytes mean decoding stopped before the end of the entry; a message is printed but
      // the table is kept.
      if(reader.position != reader.buffer.length) {
         System.out.println(strings[1]);
      }

   }

   private void decode(BitReader reader, int index) {
      int flow = Globals.flowFlag;

      while(true) {
         int opcode = reader.readUnsignedByte();
         if(flow != 0) {
            if(opcode != 1) {
               System.out.println(strings[0] + opcode);
            }
            continue;
         }

         if(opcode == 0) {
            return;
         }

         if(opcode == 1) {
            reader.readUnsignedByte();
         } else if(opcode == 2) {
            reader.readUnsignedByte();
         } else if(opcode == 3) {
            Sprite.flaggedIds[Sprite.flaggedCount++] = index;
         } else if(opcode == 4) {
            continue;
         } else if(opcode == 5) {
            this.value = reader.readShort();
         } else if(opcode == 6) {
            continue;
         } else if(opcode == 7) {
            reader.readInt();
         } else if(opcode == 8) {
            continue;
         } else if(opcode == 10) {
            reader.readString();
         } else if(opcode == 11) {
            continue;
         } else if(opcode == 12) {
            reader.readInt();
         } else if(opcode == 13) {
            continue;
         } else {
            // Unknown opcodes consume no payload, so the bytes that follow are read as opcodes.
            System.out.println(strings[0] + opcode);
         }
      }
   }
}
