package com.naver.kaleido;

import javax.annotation.Nonnull;

/**
 * DataTypeOptions
 * <p>
 * Unit for initializing option-related things except DataType Name.
 * <p>
 * - acl
 */
public final class DataTypeOptions {
    /**
     * null means not set, and the no-arg constructor leaves both null.
     */
    private final KaleidoAcl acl;
    private final Integer maxPullOperationSize;

    public DataTypeOptions() {
        this(new Builder());
    }

    DataTypeOptions(Builder builder) {
        this.acl = builder.acl;
        this.maxPullOperationSize = builder.maxPullOperationSize;
    }

    public KaleidoAcl getAcl() {
        return acl;
    }

    public Integer getMaxPullOperationSize() { return maxPullOperationSize; }


    public static class Builder {
        private KaleidoAcl acl;
        private Integer maxPullOperationSize;

        public Builder() {
            acl = null;
            maxPullOperationSize = null;
        }

        /**
         * Copies the acl, so setPublicAcl on this builder leaves the acl held by options as it is.
         */
        public Builder(@Nonnull DataTypeOptions options) {
            this.acl = (options.acl != null) ? new KaleidoAcl(options.acl) : null;
            this.maxPullOperationSize = options.maxPullOperationSize;
        }

        public Builder setAcl(@Nonnull KaleidoAcl acl) {
            if (acl == null) {
                throw new NullPointerException("KaleidoAcl is null");
            }
            this.acl = acl;
            return this;
        }

        /**
         * Creates an acl when none is set, otherwise changes the existing one in place.
         */
        public Builder setPublicAcl(@Nonnull PublicPermission publicAcl) {
            if (publicAcl == null) {
                throw new NullPointerException("PublicPermission cannot be null");
            }

            if (this.acl == null) {
                this.acl = KaleidoAcl.create(publicAcl);
            } else {
                this.acl.setPublicPermission(publicAcl);
            }

            return this;
        }

        /**
         * kaleido to limit the number of operations that is pulled up from the server at one request,
         * since the operations that is already transmitted to the server has to be pulled from the server
         * to update the local data again.
         * min : 5, max : 10,000
         */
        public Builder setMaxPullOperationSize(@Nonnull Integer maxPullOperationSize) {
            // @Nonnull is not checked at runtime, so null is rejected here.
            if (maxPullOperationSize == null) {
                throw new NullPointerException("MaxPullOperationSize cannot be null");
            }

            // Inclusive range taken from Config.Kaleido: 5 and 10000 pass, 4 and 10001 throw.
            if (maxPullOperationSize >= Config.Kaleido.getMinPullOperationSize() && maxPullOperationSize <= Config.Kaleido.getMaxPullOperationSize()) {
                this.maxPullOperationSize = maxPullOperationSize;
            } else {
                throw new KaleidoRuntimeException(String.format("Available size of operation pulling from server should be between %d and %d", Config.Kaleido.getMinPullOperationSize(), Config.Kaleido.getMaxPullOperationSize()));
            }

            return this;
        }

        public DataTypeOptions build() {
            return new DataTypeOptions(this);
        }
    }
}
