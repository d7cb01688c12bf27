class ListNode extends LinkNode {
   ListNode previous;
   ListNode next;

   final void unlink() {
      ListNode node = this.next;
      if(Globals.flowFlag == 0) {
         if(node == null) {
            return;
         }

         this.next.previous = this.previous;
         this.previous.next = this.next;
         this.previous = null;
         node = this;
      }

      node.next = null;
   }
}
