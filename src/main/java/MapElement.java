/**
 * A moving figure in the scene: its animations, graphic effect and placement. Ids and frames are
 * -1 while unset.
 */
class MapElement extends RenderLayer {

    /** The animation of the figure itself, its frame, next frame and cycle within the frame. */
    int animationId = -1;
    int animationDelay;
    int textureIndex;
    int indexB = -1;
    int secondaryIndex;

    /** The movement animation, the standing one, and the frame, next frame and cycle. */
    int hasInteract = -1;
    int clipIndex = -1;
    int interactFrame;
    int interactIndexB = -1;
    int interactSecondaryIndex;

    /** The graphic effect above the figure, its frame, next frame, cycle and height. */
    int groupOffsets = -1;
    int frame = -1;
    int variant = -1;
    int groupIndices;
    int pitchScale;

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
