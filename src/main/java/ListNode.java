/**
 * Gives a node a second pair of links so it can also sit in another doubly linked list; unlink2
 * splices it out of that list.
 */
class ListNode extends LinkNode {
   ListNode prev2;
   ListNode next2;

   final void unlink2() {
      ListNode node = this.next2;
      if(Globals.flowFlag == 0) {
         if(node == null) {
            return;
         }

         this.next2.prev2 = this.prev2;
         this.prev2.next2 = this.next2;
         this.prev2 = null;
         node = this;
      }

      node.next2 = null;
   }
}
