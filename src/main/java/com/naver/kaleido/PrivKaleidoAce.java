/*
 * Represents one access-control entry: a permission code paired with the timestamp at which it was
 * set. The entry is updated with last-writer-wins semantics, so only a strictly newer timestamp
 * can replace the current permission. Cloning, equality and hashing all cover both fields.
 */
package com.naver.kaleido;

class PrivKaleidoAce {
    public static final class Ace implements Cloneable {
        /**
         * Holds the byte code taken from KaleidoPermission, not the permission object itself.
         */
        private byte code;
        private PrivTimestamp.Timestamp timestamp;

        /**
         * Construct ACE.
         * The time stamp is set as oldest.
         */
        public Ace(KaleidoPermission permission) {
            // Starting from the oldest timestamp lets any later update replace this initial
            // permission.
            this(permission, PrivTimestamp.Timestamp.oldest);
        }

        /**
         * Construct ACE.
         */
        public Ace(KaleidoPermission permission, PrivTimestamp.Timestamp timestamp) {
            this.code = permission.getCode();
            this.timestamp = timestamp;
        }

        public byte getCode() {
            return code;
        }

        public PrivTimestamp.Timestamp getTimestamp() {
            return timestamp;
        }

        /**
         * Set time stamp of this ACE.
         *
         * @return this ACE
         */
        public Ace setTimestamp(PrivTimestamp.Timestamp timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        /**
         * Update timestamp and KaleidoPermission.
         *
         * @param permission new KaleidoPermission
         * @param timestamp new timestamp
         */
        public boolean update(KaleidoPermission permission, PrivTimestamp.Timestamp timestamp) {
            // Only a strictly later timestamp wins. An equal or older one leaves the entry
            // unchanged and returns false, so replaying the same update a second time has no
            // effect.
            if (this.timestamp.compareTo(timestamp) < 0) {
                this.code = permission.getCode();
                this.timestamp = timestamp;
                return true;
            } else {
                return false;
            }
        }

        @Override
        public Ace clone() {
            // Object.clone makes a shallow copy, so the clone shares the same timestamp object
            // with the original. Because Ace implements Cloneable, Object.clone does not throw
            // here.
            Ace cloned = null;
            try {
                cloned = (Ace)super.clone();
            }
            catch(CloneNotSupportedException ex) {
                ex.printStackTrace();
            }
            return cloned;
        }

        @Override
        public String toString() {
            return "(" + code + "@" + timestamp + ")";
        }

        @Override
        public boolean equals(Object other) {
            if(this == other) {
                return true;
            }
            if((other instanceof Ace) == false) {
                return false;
            }
            Ace obj = (Ace)other;

            if (this.code != obj.getCode()) {
                return false;
            }

            if (!this.timestamp.equals(obj.getTimestamp())) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            // Mixes the code with the timestamp hash, matching the two fields that equals
            // compares.
            return 31 * code + this.timestamp.hashCode();
        }
    }
}
