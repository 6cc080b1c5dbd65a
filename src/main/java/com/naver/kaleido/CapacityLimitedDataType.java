/*
 * Tracks the bytes used by a data type against Config.Kaleido.getCapacityLimit. The overflowWhen
 * methods compute the size change of a planned add or replace with GenericUtil.getSizeInByte and,
 * when it would pass the limit, invoke the overflow error handler and return true; they leave the
 * count unchanged. The count moves only through capacityChange, called by CapacityElement, and
 * resetCapacity.
 */
package com.naver.kaleido;

import java.util.Collection;
import java.util.List;

abstract class CapacityLimitedDataType extends PrivKaleidoData.KaleidoDataTypeImpl {
    private int capacity = 0;

    CapacityLimitedDataType(PrivUid.Dtuid id, String name, PrivDataType.FullDataType type, PrivDataTypeSpec.FullDataTypeSpec typeSpec, int clientNum,
            PrivDataProperty.DataProperty property) {
        super(id, name, type, typeSpec, clientNum, property);
    }

    void resetCapacity() {
        this.capacity = 0;
    }

    /**
     * Example: limit 100, capacity 90; a 10-byte element fits (100 ≤ 100) and returns false, an
     * 11-byte one returns true after the handler runs.
     */
    boolean overflowWhenAddElement(Object e) {
        if (affordableCapacity(GenericUtil.getSizeInByte(e))) {
            return false;
        } else {
            this.invokeDataHandlerForErrorCapacityOverflow();
            return true;
        }
    }

    boolean overflowWhenAddElements(Collection<Object> c) {
        int changedSize = 0;
        for (Object e : c) {
            changedSize += GenericUtil.getSizeInByte(e);
        }
        if (affordableCapacity(changedSize)) {
            return false;
        } else {
            this.invokeDataHandlerForErrorCapacityOverflow();
            return true;
        }
    }

    boolean overflowWhenReplaceElement(Object old, Object newElement) {
        if (affordableCapacity(GenericUtil.getSizeInByte(newElement) - GenericUtil.getSizeInByte(old))) {
            return false;
        } else {
            this.invokeDataHandlerForErrorCapacityOverflow();
            return true;
        }
    }

    /**
     * Pairs old and new by index over the length of oldObjects, so newObjects must be at least as
     * long. Example: replacing sizes 4 and 6 with 5 and 10 gives a change of 5.
     */
    boolean overflowWhenReplaceElements(List<Object> oldObjects, List<Object> newObjects) {
        int changedSize = 0;
        for (int i = 0; i < oldObjects.size(); i++) {
            changedSize += GenericUtil.getSizeInByte(newObjects.get(i)) - GenericUtil.getSizeInByte(oldObjects.get(i));
        }
        if (affordableCapacity(changedSize)) {
            return false;
        } else {
            this.invokeDataHandlerForErrorCapacityOverflow();
            return true;
        }
    }

    /**
     * A negative size, from replacing with a smaller value, fits whenever the count is already
     * within the limit.
     */
    @Override
    boolean affordableCapacity(int size) {
        return this.capacity + size <= Config.Kaleido.getCapacityLimit().intValue();
    }

    /**
     * Clamped so a count at or over the limit gives 0; limit 100 and capacity 120 give 0, not -20.
     */
    int getAffordableCapacity() {
        int result = Config.Kaleido.getCapacityLimit().intValue() - this.capacity;
        if (result <= 0) {
            return 0;
        }
        return result;
    }

    /**
     * CapacityElement.remove passes null as the new value and set passes whatever values it holds.
     */
    void capacityChange(Object old, Object e) {
        this.capacity += GenericUtil.getSizeInByte(e) - GenericUtil.getSizeInByte(old);
    }

    @Override
    public int getCapacityInBytes() {
        return this.capacity;
    }

}
