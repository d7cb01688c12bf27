final class TileCanvas extends RenderLayer {

    public int row;
    public int column;

    TileCanvas() {
    }

    @Override
    public final Model getCanvas() {
        return Locs.lookup(row).getModel(column);
    }
}
