package com.naver.kaleido;

/**
 * A replicated data type of a client: counters, variable, array, hash map and linked list.
 */
public interface KaleidoDataType {
    String getKey();

    DataType getType();

    DataTypeSpec getTypeSpec();

    DataTypeState getState();

    /**
     * The code of the last state change reported to the data handler, or null.
     */
    OnState.Code getStateCode();

    Object getAsNativeObject();

    int getCapacityInBytes();

    boolean detach();

    boolean delete();

    /**
     * Renames a data type whose create failed with ERR_CREATE_KEY_CONFLICT.
     */
    boolean changeConflictKey(String newKey);

    void setMaxPullSize(int size);

    /**
     * Steps through the stored history, from the stored snapshot one operation at a time.
     */
    <T extends KaleidoDataType> Replayer<T> getReplayer();

    DataHandler<? extends KaleidoDataType> getDataHandler();

    void setDataHandler(DataHandler<? extends KaleidoDataType> handler);

    <H extends OperationHandler> H getRemoteOperationHandler();

    <H extends OperationHandler> void setRemoteOperationHandler(H handler);

    KaleidoAcl getKaleidoAcl();

    PublicPermission getPublicPermission();

    void setPublicPermission(PublicPermission permission);

    void addPermittedUserPermission(KaleidoUser user, Permission permission);

    void removePermittedUserPermission(KaleidoUser user);

    void changeOwnerForMasterUser(KaleidoUser user);
}
