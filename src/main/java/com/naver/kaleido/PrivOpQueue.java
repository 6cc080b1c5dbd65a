/*
 * Holds a FIFO queue of operations, optionally bounded so that appending past the limit drops the
 * oldest entry. It converts the queue to and from bytes as a sequence of per-operation byte
 * arrays. Callers can also copy out the operations from a given sequence number onward, and
 * discard acknowledged operations from the head by sequence. Every constructor stores a
 * LinkedList, which getLast, asList and toShortString rely on when they cast the queue.
 */
package com.naver.kaleido;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

class PrivOpQueue {
    public static class OpQueue implements Iterable<PrivOperations.Operation> {
        /**
         * Maximum length; 0 (the default) or any non-positive value means the queue is unbounded.
         */
        private int max = 0;
        private Queue<PrivOperations.Operation> queue;

        public OpQueue() {
            queue = new LinkedList<PrivOperations.Operation>();
        }

        public OpQueue(int max) {
          this.max = max;
          queue = new LinkedList<PrivOperations.Operation>();
        }

        /**
         * Uses the given list directly rather than copying it, so changes made through either
         * reference are seen by both; this queue is unbounded.
         */
        public OpQueue(LinkedList<PrivOperations.Operation> queue) {
            this.queue = queue;
        }

        /**
         * Each element is read as a byte array and decoded with Operation.decode, in the order
         * toBytes wrote them; the resulting queue is unbounded.
         */
        static public OpQueue fromByteArray(byte[] bytes) {
            PrivDeserializer.Deserializer deserializer = PrivDeserializer.DeserializerBuilder.getDefault(bytes);
            OpQueue queue = new OpQueue();

            while (deserializer.hasMore()) {
                PrivOperations.Operation op = PrivOperations.Operation.decode(deserializer.readByteArray());
                queue.append(op);
            }
            return queue;
        }

        public void append(PrivOperations.Operation op) {
            queue.add(op);
            // With max 3 and ops a, b and c queued, appending d first makes four elements and then
            // polls a, leaving b, c and d.
            if (max > 0 && max < queue.size()) {
              queue.poll();
            }
        }

        public int size() {
            return queue.size();
        }

        public byte[] toBytes() {
            PrivSerializer.Serializer serializer = PrivSerializer.SerializerBuilder.getDefault();
            for (PrivOperations.Operation op : queue) {
                serializer.write(op.toBytes());
            }
            return serializer.finish();
        }

        /**
         * LinkedList throws NoSuchElementException here when the queue is empty.
         */
        public PrivOperations.Operation getLast() {
            return ((LinkedList<PrivOperations.Operation>) queue).getLast();
        }

        public PrivOperations.Operation poll() {
            return queue.poll();
        }

        public PrivOperations.Operation peek() {
            return queue.peek();
        }

        /**
         * Returns null when the queue is empty or when the head's seq already exceeds the
         * requested one. Otherwise it builds an unbounded queue that holds the same operation
         * objects whose id seq is at least seq; for example, ids 4, 5 and 6 with seq 5 give 5 and
         * 6.
         */
        public OpQueue getNewOpQueueFromSeq(int seq) {
            PrivOperations.Operation op = queue.peek();
            if (op == null || op.getSeq() > seq) return null;

            OpQueue result = new OpQueue();
            for (PrivOperations.Operation _op : this.queue) {
                int compareSeq = _op.getId().getSeq();
                if (compareSeq >= seq) {
                    result.queue.add(_op);
                }
            }
            return result;
        }

        @Override
        public Iterator<PrivOperations.Operation> iterator() {
            return queue.iterator();
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();

            for (PrivOperations.Operation op : queue) {
                sb.append(op.toShortString());
                sb.append(" ");
            }
            return sb.toString();
        }

        /**
         * With fewer than four operations it lists them all. Otherwise it prints only the first
         * two and the last, so ten ops appear as "{ 10 OPS: o1  o2 ... o10}".
         */
        String toShortString() {
            StringBuilder sb = new StringBuilder();
 
            sb.append("{ ");
            sb.append(queue.size());
            sb.append(" OPS: ");

            if (queue.size() < 4) {
                sb.append(toString());
                sb.append("}");
            }
            else {
 
                LinkedList<PrivOperations.Operation> linkedList = (LinkedList)queue;

                Iterator<PrivOperations.Operation> it = queue.iterator();
                PrivOperations.Operation first = it.next();
                PrivOperations.Operation second = it.next();
                PrivOperations.Operation last = linkedList.getLast();

                sb.append(first.toShortString());
                sb.append("  ");
                sb.append(second.toShortString());
                sb.append(" ... ");
                sb.append(last.toShortString());
                sb.append("}");
            }
            return sb.toString();
        }

        /**
         * Removes operations from the head while their id seq is at most svseq, and stops at the
         * first larger one, so later entries are never inspected. Ids 3, 4 and 5 with svseq 4
         * leave only 5.
         */
        public void removeBy(int svseq) {
            while (!queue.isEmpty()) {
                PrivOperations.Operation op = queue.peek();
                if (op.getId().getSeq() > svseq) {
                    break;
                }
                queue.remove();
            }
        }

        public void clear() {
            queue.clear();
        }

        /**
         * Returns the live backing list, not a copy.
         */
        public List<PrivOperations.Operation> asList() {
            return (LinkedList)queue;
        }

        /**
         * Two queues are equal when they hold the same number of operations and each position
         * holds equal operations; max is ignored.
         */
        @Override
        public boolean equals(Object other) {
            if (other == null) {
                return false;
            }

            if (other == this) {
                return true;
            }

            if (!(other instanceof OpQueue)) {
                return false;
            }

            OpQueue now = (OpQueue)other;
            if (now.queue.size() != this.queue.size()) {
                return false;
            }

            List<PrivOperations.Operation> list1 = new ArrayList<PrivOperations.Operation>(this.queue);
            List<PrivOperations.Operation> list2 = new ArrayList<PrivOperations.Operation>(now.queue);

            for (int i = 0; i < this.queue.size(); i++) {
                PrivOperations.Operation op1 = list1.get(i);
                PrivOperations.Operation op2 = list2.get(i);

                if (!op1.equals(op2)) {
                    return false;
                }
            }

            return true;
        }

        @Override
        public int hashCode() {
            // Adds a constant to the list hash, which is derived from the element hashes in order,
            // consistent with the position-wise equals.
            int x = 13135;
            x += this.queue.hashCode();
            return x;
        }
    }
}
