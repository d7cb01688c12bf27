/**
 * A flow flag read by the definition loaders and list nodes; 0 selects the normal path.
 */
final class Globals {

    static int flowFlag;
}
