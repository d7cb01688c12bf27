public final class Bounds {
    int offsetX;
    int offsetY;
    int width;
    int height;
    int depth;
    public RenderLayer origin;
    public int count;
}
