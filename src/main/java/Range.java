/**
 * Holds an immutable rectangle from (startX, startY) to (endX, endY) on a plane, with a type and
 * link id. With flowFlag 0, the mutable hasLink is true exactly when linkId is not -1.
 */
final class Range {
   final int type;
   final int startX;
   final int startY;
   final int endX;
   final int endY;
   final int linkId;
   boolean hasLink;
   final int plane;

   public Range(int startX, int startY, int endX, int endY, int linkId, int plane, boolean flag, int type) {
      this.startX = startX;
      this.startY = startY;
      this.endX = endX;
      this.endY = endY;
      this.linkId = linkId;
      this.plane = plane;
      int link = this.linkId;
      if(Globals.flowFlag == 0) {
         link = link != -1 ? 1 : 0;
      }

      this.hasLink = (link & 1) != 0;
      this.type = type;
   }
}
