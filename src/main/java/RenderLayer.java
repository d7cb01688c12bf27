class RenderLayer extends ListNode {

    Rect[] slots;
    int capacity;

    public RenderLayer() {
        capacity = 1000;
    }

    // renders the primary model, then the secondary one with -1 as the last argument
    public void render(int x, int y, int dx, int dy, int w, int h, int id, int opacity, int angle, int n) {
        Model canvas = getCanvas();
        if (canvas != null) {
            capacity = canvas.capacity;
            canvas.render(x, y, dx, dy, w, h, id, opacity, angle, n);
        }
        canvas = createCanvas();
        if (canvas == null)
            return;
        canvas.render(x, y, dx, dy, w, h, id, opacity, angle, -1);
    }

    public Model getCanvas() {
        return null;
    }

    public Model createCanvas() {
        return null;
    }
}
