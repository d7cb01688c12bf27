/**
 * Stand-in for the 3D renderer's texture store, which is not part of this project: it keeps the
 * textures' refresh counts and nothing else.
 */
final class Screen {

    static boolean animationsDisabled;

    /** How often each texture was refreshed. */
    static int[] refreshes = new int[0];

    static void init(int size) {
        refreshes = new int[size];
    }

    static void refreshTexture(int id) {
        refreshes[id]++;
    }
}
