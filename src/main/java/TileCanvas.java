/**
 * Render layer whose primary model comes from Locs.lookup(row), then getModel(column).
 */
final class TileCanvas extends RenderLayer {

    public int row;
    public int column;

    TileCanvas() {
    }

    @Override
    public final Model getModel() {
        return Locs.lookup(row).getModel(column);
    }
}
