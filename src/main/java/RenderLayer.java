/**
 * Base render node that draws up to two models supplied by subclass overrides; both getters return
 * null here, so a plain RenderLayer draws nothing.
 */
class RenderLayer extends ListNode {

    Rect[] slots;
    int capacity;

    public RenderLayer() {
        // Kept until a primary model renders and its capacity is copied in.
        capacity = 1000;
    }

    // renders the primary model, then the secondary one with -1 as the last argument
    public void render(int x, int y, int dx, int dy, int w, int h, int id, int opacity, int angle, int n) {
        Model model = getModel();
        if (model != null) {
            capacity = model.capacity;
            model.render(x, y, dx, dy, w, h, id, opacity, angle, n);
        }
        // The secondary model is drawn even when there is no primary one.
        model = getSecondaryModel();
        if (model == null)
            return;
        model.render(x, y, dx, dy, w, h, id, opacity, angle, -1);
    }

    public Model getModel() {
        return null;
    }

    public Model getSecondaryModel() {
        return null;
    }
}
