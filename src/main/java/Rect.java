/**
 * Plain mutable holder for a rectangle's position and size.
 */
final class Rect {
   int x;
   int y;
   int width;
   int height;
}
