import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

class CacheEntry {
   private static CacheEntry[] instances;
   static Sprite2[] entries;
   private int index = -1;
   private int scaleX = 0;
   private int scaleY = 0;
   private byte[] data = null;
   static boolean enabled = false;
   private static final String[] strings = decode(new String[]{"Rj.\u001cJcgW%;2m-&,?/-&☻lZ ", "3x@<#|02%-Ejfu\u0017c♂l", "Gyg=2*,9-0q`&/o$88lHz☻l:ck,S", "-Mvo\u0005", "-un-({,9`^(:<\"|G$oo2", "tmo3|'&~Q4 08z^)?\f2).bo:o`cy"});
   private String name;

   public CacheEntry() {
      this.name = strings[0];
   }

   static void load(Archive archive) {
      parseStreams(new BitReader(archive.getEntry(strings[1])), new BitReader(archive.getEntry(strings[2])));
   }

   private static void parseStreams(BitReader indexReader, BitReader dataReader) {
      int state = Config.state;

      try (DataInputStream indexStream = new DataInputStream(new GZIPInputStream(new ByteArrayInputStream(indexReader.buffer)));
           DataInputStream dataStream = new DataInputStream(new GZIPInputStream(new ByteArrayInputStream(dataReader.buffer)))) {
         int count = indexStream.readInt();
         if(count < 0) {
            throw new IOException("Invalid entry count: " + count);
         }
         if(state != 0 || instances == null) {
            if(state == 0) {
               instances = new CacheEntry[count];
            }
            entries = new Sprite2[count];
         }

         for(int i = 0; i < count; ++i) {
            int id = indexStream.readInt();
            if(state != 0) {
               return;
            }

            if(id < 0 || id >= instances.length) {
               throw new IOException("Invalid entry id: " + id);
            }

            if(instances[id] == null) {
               instances[id] = new CacheEntry();
            }

            instances[id].readEntry(indexStream, dataStream);
            writeEntry(instances[id]);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   private static void writeEntry(CacheEntry entry) {
      if(Config.state == 0) {
         if(enabled) {
            // dump the raw sprite data to the cache directory
            File dir = new File(ResourceLoader.pathPrefix + strings[4]);
            if(!dir.exists()) {
               dir.mkdir();
            }

            File file = new File(dir.getAbsolutePath() + System.getProperty(strings[5]) + entry.index + strings[3]);
            FileIO.writeBytes(file, entry.data);
         }

         entries[entry.index] = new Sprite2(entry.data);
         entries[entry.index].offsetX = entry.scaleX;
         entries[entry.index].offsetY = entry.scaleY;
      }

   }

   private void readEntry(DataInputStream indexStream, DataInputStream dataStream) throws IOException {
      int state = Config.state;

      do {
         // opcode-driven attributes, terminated by opcode 0
         byte opcode = dataStream.readByte();
         if(opcode == 0) {
            return;
         }

         if(opcode == 1) {
            this.index = dataStream.readShort();
            if(this.index < 0 || entries == null || this.index >= entries.length) {
               throw new IOException("Invalid entry index: " + this.index);
            }
            continue;
         }

         if(opcode == 2) {
            this.name = dataStream.readUTF();
            continue;
         }

         if(opcode == 3) {
            this.scaleX = dataStream.readShort();
            continue;
         }

         if(opcode == 4) {
            this.scaleY = dataStream.readShort();
            continue;
         }

         if(opcode != 5) {
            continue;
         }

         // the payload length comes from the index stream, the bytes from the data stream
         byte[] bytes = readBytes(dataStream, indexStream.readInt());
         this.data = bytes;
      } while(state == 0);
   }

   private static byte[] readBytes(DataInputStream in, int length) throws IOException {
      if(length < 0) {
         throw new IOException("Invalid payload length: " + length);
      }

      byte[] buffer = new byte[8192];
      ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, buffer.length));
      int remaining = length;
      while(remaining > 0) {
         int read = in.read(buffer, 0, Math.min(remaining, buffer.length));
         if(read < 0) {
            throw new EOFException();
         }
         out.write(buffer, 0, read);
         remaining -= read;
      }

      return out.toByteArray();
   }

   // XOR-decodes each string with a repeating five-value key
   private static String[] decode(String[] encoded) {
      String[] decoded = new String[encoded.length];

      for(int i = 0; i < encoded.length; ++i) {
         char[] chars = encoded[i].toCharArray();

         for(int j = 0; j < chars.length; ++j) {
            int key;
            switch(j % 5) {
            case 0:
               key = 107;
               break;
            case 1:
               key = 30;
               break;
            case 2:
               key = 56;
               break;
            case 3:
               key = 119;
               break;
            default:
               key = 74;
               break;
            }

            chars[j] = (char)(chars[j] ^ key);
         }

         decoded[i] = new String(chars).intern();
      }

      return decoded;
   }
}
