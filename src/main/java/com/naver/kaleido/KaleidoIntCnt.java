package com.naver.kaleido;

import com.google.gson.JsonObject;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A replicated int counter whose only state is value. inc, dec, multi and div all reach it as an
 * additive IncOperation delta, so local and remote application share one operation type.
 */
public final class KaleidoIntCnt extends PrivKaleidoData.KaleidoDataTypeImpl implements KaleidoDataType {
    private int value = 0;

    KaleidoIntCnt(PrivUid.Dtuid uid, String key, int clientNum, PrivDataProperty.DataProperty dataProperty) {
        super(uid, key, PrivDataType.FullDataType.INTCNT, new PrivDataTypeSpec.FullDataTypeSpec(), clientNum, dataProperty);
    }

    /**
     * Creates a new counter with the given options.
     * <p>
     *
     * @param client the client that is the owner of the counter.
     * @param key  a name of the couter that's scoped to the owner.
     * @param options the options of the counter.
     * @return the new counter.
     */
    @Nullable
    public static KaleidoIntCnt create(@Nonnull KaleidoClient client, @Nonnull String key, DataTypeOptions options) {
        return create(client, key, options, 0, null);
    }

    /**
     * Creates a new counter with an initial value and the given options.
     *
     * @param client the client that is the owner of the counter.
     * @param key  a name of the couter that's scoped to the owner.
     * @param options the options of the counter.
     * @param initValue an initial value of the counter when it is newly created.
     * @return the new counter.
     */
    @Nullable
    public static KaleidoIntCnt create(@Nonnull KaleidoClient client, @Nonnull String key, DataTypeOptions options, int initValue) {
        return create(client, key, options, initValue, null);
    }

    /**
     * Creates a new counter with the given options and an event handler.
     * <p>
     *
     * @param client the client that is the owner of the counter.
     * @param key  a name of the couter that's scoped to the owner.
     * @param options the options of the counter.
     * @param handler   an operation handler to notify the counter's status and remote value changes.
     *
     * @return the new counter.
     */
    @Nullable
    public static KaleidoIntCnt create(@Nonnull KaleidoClient client, @Nonnull String key, DataTypeOptions options, DataHandler<? extends KaleidoDataType> handler) {
        return create(client, key, options, 0, handler);
    }

    /**
     * Creates a new counter with an initial value, the given options and an event handler.
     *
     * @param client the client that is the owner of the counter.
     * @param key  a name of the couter that's scoped to the owner.
     * @param options the options of the counter.
     * @param initValue an initial value of the counter when it is newly created.
     * @param handler   an operation handler to notify the counter's status and remote value changes.
     *
     * @return the new counter.
     */
    @Nullable
    public static KaleidoIntCnt create(@Nonnull KaleidoClient client, @Nonnull String key, DataTypeOptions options, int initValue, DataHandler<? extends KaleidoDataType> handler) {

        // The cast assumes every KaleidoClient passed in is a KaleidoClientImpl; any other
        // implementation throws ClassCastException.
        KaleidoClientImpl clientImpl = (KaleidoClientImpl) client;

        try {
            if (!clientImpl.accquireAvailability()) {
                // When availability is not acquired, null is returned and no counter is built.
                return null;
            }

            checkCreate(clientImpl, key);

            KaleidoIntCnt created = new KaleidoIntCnt(new PrivUid.Dtuid(), key, clientImpl.getClientId().getNum(), createDataProperty(clientImpl, options));
            // The initial value is set before createCommon so that step sees it rather than the
            // default 0.
            created.init(initValue);
            createCommon(clientImpl, created, handler);

            return created;

        } catch (KaleidoStorageException e) {
            logger.error("Failed to attach KaleidoIntCnt {}.", key, e);
            return null;
        } finally {
            clientImpl.releaseAvailability();
        }
    }

    /**
     * Attaches to an existing counter, using no event handler.
     * If there is no existing counter with the given owner ClientId and the key, this method returns null.
     *
     * @param client the client that is the owner of the counter.
     * @param key  a name of the couter that's scoped to the owner
     * @param options the options of the counter.
     * @return the attached counter.
     */
    @Nullable
    public static KaleidoIntCnt attach(@Nonnull KaleidoClient client, @Nonnull String key, DataTypeOptions options) {
        return attach(client, key, options, null);
    }

    /**
     * Attaches to an existing counter, using an event handler.
     * If there is no existing counter with the given owner ClientId and the key, this method returns null.
     *
     * @param client the client that is the owner of the counter.
     * @param key  a name of the couter that's scoped to the owner
     * @param options the options of the counter.
     * @param handler   an operation handler to notify the counter's status and remote value changes.
     *
     * @return the attached counter.
     */
    @Nullable
    public static KaleidoIntCnt attach(@Nonnull KaleidoClient client, @Nonnull String key, DataTypeOptions options, DataHandler<? extends KaleidoDataType> handler) {
        return doAttachOrCreate(client, key, options, handler, false);
    }

    /**
     * Attaches to an existing counter, using no event handler.
     * If there is no existing counter with the given owner ClientId and the key, this method creates and attaches a new counter.
     *
     * @param client the client that is the owner of the counter.
     * @param key  a name of the couter that's scoped to the owner
     * @param options the options of the counter.
     * @return the attached counter.
     */
    @Nullable
    public static KaleidoIntCnt attachOrCreate(@Nonnull KaleidoClient client, @Nonnull String key, DataTypeOptions options) {
        return doAttachOrCreate(client, key, options, null, true);
    }

    /**
     * Attaches to an existing counter, using an event handler.
     * If there is no existing counter with the given owner ClientId and the key, this method creates and attaches a new counter.
     *
     * @param client the client that is the owner of the counter.
     * @param key  a name of the couter that's scoped to the owner
     * @param options the options of the counter.
     * @param handler   an operation handler to notify the counter's status and remote value changes.
     *
     * @return the attached counter.
     */
    @Nullable
    public static KaleidoIntCnt attachOrCreate(@Nonnull KaleidoClient client, @Nonnull String key, DataTypeOptions options, DataHandler<? extends KaleidoDataType> handler) {
        return doAttachOrCreate(client, key, options, handler, true);
    }

    /**
     * The handler and both values are captured now, so the runnable reports them as they were at
     * this call even if it runs later. old must be an Integer or the cast throws.
     */
    @Override
    Runnable getSnapshotOperationHandlerRunnable(Object old) {
        final OperationHandler handler = (OperationHandler) this.opHandler;
        final int finalOld = ((Integer) old).intValue();
        final int nativeValue = this.getAsNativeObjectWithNoLock();
        return new Runnable() {
            @Override
            public void run() {
                handler.onSnapshot(KaleidoIntCnt.this, finalOld, nativeValue);
            }
        };
    }

    /**
     * Sets the operation handler for remote operation.
     *
     * @param handler the operation handler
     */
    @Override
    public <H extends com.naver.kaleido.OperationHandler> void setRemoteOperationHandler(H handler) {
        // Only the nested KaleidoIntCnt.OperationHandler is stored, because the runnables cast
        // opHandler to it. Any other handler is ignored and the previous one stays.
        if (handler instanceof OperationHandler) {
            this.opHandler = handler;
        }
    }

    /**
     * Gets a locally cached value as an Integer object.
     * <p>
     * It is thread safe.
     *
     * @return the value currently stored locally in the device.
     */
    @Override
    public Integer getAsNativeObject() {
        try {
            readLock.lock();
            return getAsNativeObjectWithNoLock();
        } finally {
            readLock.unlock();
        }
    }


    private static KaleidoIntCnt doAttachOrCreate(@Nonnull KaleidoClient client, @Nonnull String key, DataTypeOptions options,
            DataHandler<? extends KaleidoDataType> handler, boolean isCreate) {

        KaleidoClientImpl clientImpl = (KaleidoClientImpl) client;

        try {
            if (!clientImpl.accquireAvailability()) {
                return null;
            }

            // A non-null result from checkAttach is returned directly. Only otherwise is a new
            // instance with a fresh Dtuid built and passed to attachCommon along with isCreate.
            KaleidoIntCnt cachedCnt = (KaleidoIntCnt) checkAttach(clientImpl,
                    key,
                    DataType.INTCNT,
                    new PrivDataTypeSpec.FullDataTypeSpec(),
                    handler,
                    isCreate);

            if (cachedCnt != null) {
                return cachedCnt;
            }

            KaleidoIntCnt attached = new KaleidoIntCnt(new PrivUid.Dtuid(), key, clientImpl.getClientId().getNum(), createDataProperty(clientImpl, options));
            attachCommon(clientImpl, attached, isCreate, options, handler);
            return attached;

        } catch (KaleidoStorageException e) {
            logger.error("Failed to attach KaleidoIntCnt {}.", key, e);
            return null;
        } finally {
            clientImpl.releaseAvailability();
        }
    }


    /**
     * Gets a locally cached value.
     * <p>
     *
     * @return the value currently stored locally in the device.
     */
    public int get() {
        return value;
    }

    /**
     * Increases a counter by one.
     *
     * @return the increased value.
     */
    public int inc() {
        return inc(1);
    }

    /**
     * Increases a counter by the specified value.
     *
     * @param i integer to participate in an operation
     * @return the increased value.
     */
    public int inc(int i) {
        Object obj = execute(new IncOperation(i));
        // NO_OP means execute produced no new value, so the current local value is returned
        // instead of casting obj to Integer.
        if (obj == NO_OP) {
            return value;
        }
        return (Integer) obj;
    }

    /**
     * Decreases a counter by one.
     *
     * @return the decreased value
     */
    public int dec() {
        return dec(1);
    }

    /**
     * Decreases a counter by the specified value with an argument.
     *
     * @param i integer to participate in an operation
     * @return the decreased value.
     */
    public int dec(int i) {
        // Negating Integer.MIN_VALUE yields Integer.MIN_VALUE, so dec(Integer.MIN_VALUE) applies
        // the same delta as inc(Integer.MIN_VALUE).
        return inc(-i);
    }

    /**
     * Multiply a counter by the specified value with an argument.
     *
     * @param i integer to participate in an operation
     * @return the multiplied value.
     */
    public int multi(int i) {
        // Multiplication is sent as the delta that moves the value read here to the product.
        // Example: value 7, multi(3) gives product 21 and inc(14). The delta is fixed under the
        // read lock, and inc runs after the lock is released. Both steps wrap on int overflow.
        int product;
        int current;
        try {
            readLock.lock();
            product = this.value * i;
            current = this.value;
        } finally {
            readLock.unlock();
        }
        return inc(product - current);
    }

    /**
     * Divide a counter by the specified value with an argument.
     *
     * @param i integer to participate in an operation
     * @return the divided value.
     */
    public int div(int i) {
        // Division is also sent as a delta, using Java truncation toward zero. Example: 7 / 2
        // gives 3 and inc(-4); -7 / 2 gives -3 and inc(4). An i of 0 throws ArithmeticException
        // before any operation is executed.
        int quotient;
        int current;
        try {
            readLock.lock();
            quotient = this.value / i;
            current = this.value;
        } finally {
            readLock.unlock();
        }
        return inc(quotient - current);
    }

    @Override
    void init(Object initValue) {
        // Throws ClassCastException unless initValue is an Integer; create passes an int, which
        // autoboxes.
        this.value = (Integer) initValue;
    }

    @Override
    void setTypeClasses(PrivDataTypeSpec.FullDataTypeSpec typeSpec) {
        // this is the basic type, so nothing more.
    }

    @Override
    Integer getAsNativeObjectWithNoLock() {
        return value;
    }

    @Override
    Integer getPrintJson() {
        return this.value;
    }

    @Override
    byte[] getSnapshot() {
        // The snapshot is a single int, and setSnapshot must read exactly what this writes.
        PrivSerializer.Serializer sz = PrivSerializer.SerializerBuilder.getDefault();
        sz.write(value);
        return sz.finish();
    }

    @Override
    void setSnapshot(byte[] bytes) {
        value = PrivDeserializer.DeserializerBuilder.getDefault(bytes).readInt();
    }

    @Override
    void doUnload() {

    }

    @Override
    String getSummary() {
        return "value: " + value;
    }

    @Override
    public int getCapacityInBytes() {    // Calculate bytes.
        // 4 bytes, since Integer.SIZE is 32 bits.
        return Integer.SIZE / 8;
    }

    private int incLocal(int operand) {
        // Plain int addition, so the result wraps past Integer.MAX_VALUE or Integer.MIN_VALUE.
        value = value + operand;
        return value;
    }

    private Object incRemote(int operand) {
        // Java evaluates arguments left to right, so value is read as the old value before
        // incLocal changes it. Swapping the order would report the new value twice.
        return new RunnableDelivery().getRunnableOfIncRemote(value, incLocal(operand));
    }

    class RunnableDelivery extends BaseRunnableDelivery {
        RunnableDelivery() {
            super(KaleidoIntCnt.this.opHandler);
        }

        Runnable getRunnableOfIncRemote(int oldValue, int newValue) {
            // When the delivery is off, no runnable is returned and no change is reported.
            // Otherwise the handler is captured at this call.
            if (this.off()) {
                return null;
            }

            final OperationHandler handler = (OperationHandler) KaleidoIntCnt.this.opHandler;
            return new Runnable() {
                @Override
                public void run() {
                    handler.onValueChanged(KaleidoIntCnt.this, oldValue, newValue);
                }
            };
        }
    }

    static final class IncOperation extends PrivOperations.Operation {

        private int value;

        IncOperation(int value) {
            super(PrivOperationType.OperationType.INTCNT_INC);
            this.value = value;
        }

        /**
         * Leaves the delta at 0 until setSnapshot fills it.
         */
        IncOperation() {
            super(PrivOperationType.OperationType.INTCNT_INC);
        }

        @Override
        byte[] getSnapshot() {
            PrivSerializer.Serializer sz = PrivSerializer.SerializerBuilder.getDefault();
            sz.write(value);
            return sz.finish();
        }

        @Override
        void setSnapshot(byte[] sn) {
            value = PrivDeserializer.DeserializerBuilder.getDefault(sn).readInt();
        }

        @Override
        String toStringOfParams() {
            return "delta:" + value;
        }

        @Override
        Object executeLocal(PrivKaleidoData.KaleidoDataTypeImpl dataTypeImpl) {
            return ((KaleidoIntCnt) dataTypeImpl).incLocal(value);
        }

        @Override
        Object executeRemote(PrivKaleidoData.KaleidoDataTypeImpl dataTypeImpl) {
            // Remote application goes through incRemote, which also builds the onValueChanged
            // notification; local application only adds the delta.
            return ((KaleidoIntCnt) dataTypeImpl).incRemote(value);
        }

        @Override
        JsonObject getAsJsonObject() {
            JsonObject obj = super.getAsJsonObject();
            // The "value" property holds the delta, not the counter's result.
            obj.addProperty("value", Integer.valueOf(value));
            return obj;
        }
    }

    public interface OperationHandler extends com.naver.kaleido.OperationHandler {
        void onSnapshot(KaleidoIntCnt kaleidoIntCnt, int oldValue, int snapshotValue);
        void onValueChanged(KaleidoIntCnt kaleidoIntCnt, int oldValue, int newValue);
    }
}
