/**
 * Holds two strings fixed when the class loads: a directory made from a system property plus a
 * suffix, and a label, each unmasked by decode.
 */
class AppPaths {

    static final String directory;
    static String label;

    static {
        // ResourceLoader.getCacheLocation reads this as the data folder and creates it when it is
        // absent.
        directory = System.getProperty(decode("")) + decode("");
        label = decode("");
    }

    // strings are stored XOR-masked with a five-step key
    private static String decode(String masked) {
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 46;
                    break;
                case 1:
                    key = 51;
                    break;
                case 2:
                    key = 113;
                    break;
                case 3:
                    key = 7;
                    break;
                default:
                    key = 79;
                    break;
            }
            // XOR undoes itself, so the same routine both masks and unmasks.
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning makes equal decoded strings share one instance.
        return new String(chars).intern();
    }

}
