final class Region {
    int startX;
    int startY;
    int startZ;
    int lengthX;
    int lengthY;
    int lengthZ;
    RenderLayer north;
    RenderLayer south;
    RenderLayer center;
}
