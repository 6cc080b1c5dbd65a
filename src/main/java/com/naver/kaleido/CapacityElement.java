/*
 * Holds one value of a capacity-limited data type and keeps that type's byte count in step: set
 * reports the old and new value, and remove reports the value's removal and detaches the element.
 */
package com.naver.kaleido;

class CapacityElement {
    private CapacityLimitedDataType datatype;
    private Object e;

    CapacityElement(CapacityLimitedDataType datatype, Object e) {
        this.datatype = datatype;
        this.e = e;
    }

    Object set(Object e) {
        Object old = this.e;
        this.e = e;
        if (datatype != null) {
            datatype.capacityChange(old, e);
        }
        return old;
    }

    void remove() {
        if (datatype != null) {
            datatype.capacityChange(e, null);
        }
        this.e = null;
        this.datatype = null;
    }

    Object get() {
        return e;
    }

    CapacityLimitedDataType getDatatype() {
        return datatype;
    }

    @Override
    public int hashCode() {
        // Throws NullPointerException once remove has cleared the value.
        return e.hashCode();
    }
}
