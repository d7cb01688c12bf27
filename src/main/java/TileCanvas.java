final class TileCanvas extends RenderLayer {

    public int row;
    public int column;

    TileCanvas() {
    }

    @Override
    public final Model getCanvas() {
        return ModelSet.forId(row).getModel(column);
    }
}
