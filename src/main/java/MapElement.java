/**
 * A moving figure in the scene: its animations, graphic effect and placement. Ids and frames are
 * -1 while unset.
 */
class MapElement extends RenderLayer {

    /** The animation of the figure itself, its frame, next frame and cycle within the frame. */
    int animationId = -1;
    int animationDelay;
    int animationFrame;
    int animationNextFrame = -1;
    int animationCycle;

    /** The movement animation, the standing one, and the frame, next frame and cycle. */
    int movementAnimation = -1;
    int standAnimation = -1;
    int movementFrame;
    int movementNextFrame = -1;
    int movementCycle;

    /** The graphic effect above the figure, its frame, next frame, cycle and height. */
    int effectId = -1;
    int effectFrame = -1;
    int effectNextFrame = -1;
    int effectCycle;
    int effectHeight;

    int offsetDx;
    int offsetDz;
    int rotation;
    int sizeZ;

    /** Further movement animations read with the appearance. */
    int modelIndexA = -1;
    int modelIndexB = -1;
    int modelIndexC = -1;
    int modelIndexD = -1;
    int modelIndexE = -1;
    int modelIndexF = -1;

    public boolean isReady() {
        return false;
    }
}
