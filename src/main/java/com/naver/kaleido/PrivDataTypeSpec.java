/*
 * Describes the element typing of a data type (an optional key class, an optional value class and
 * an optional size) and converts it to and from a compact tagged byte form. Constructors that take
 * raw classes run them through the GenericUtil permission checks, while those that take a
 * FullGenericType copy its class without checking. toBytes writes a tag byte and its payload for
 * each field that is set, and fromBytes reads these tag/payload pairs back in any order, so a spec
 * round-trips through both. equals compares classes by identity, whereas equivalent compares their
 * FullGenericType mappings.
 */
package com.naver.kaleido;

class PrivDataTypeSpec {
    public static final class FullDataTypeSpec implements DataTypeSpec {
        /**
         * Each of the three fields stays null when it is not supplied, and null means absent both
         * for serialization and for toString.
         */
        private Class<?> keyClass = null;
        private Class<?> valueClass = null;
        private Integer size = null;
        /**
         * Tag bytes that precede each field's payload in the serialized form; toBytes and
         * fromBytes must agree on them.
         */
        private static final byte KEY_TYPE = 0;
        private static final byte VALUE_TYPE = 1;
        private static final byte SIZE = 2;

        /**
         * Creates an all-absent spec, which writes no tagged fields and prints as an empty string;
         * fromBytes starts from it and fills fields in.
         */
        public FullDataTypeSpec() {
        }

        public FullDataTypeSpec(Class<?> keyClass, Class<?> valueClass) {
            GenericUtil.checkPermitableKeyClass(null, keyClass);
            GenericUtil.checkPermitableClass(null, valueClass);

            this.keyClass = keyClass;
            this.valueClass = valueClass;
        }

        public FullDataTypeSpec(PrivGenericType.FullGenericType key, PrivGenericType.FullGenericType value) {
            this.keyClass = key.clazz;
            this.valueClass = value.clazz;
        }

        public FullDataTypeSpec(Class<?> valueClass) {
            GenericUtil.checkPermitableClass(null, valueClass);
            this.valueClass = valueClass;
        }

        public FullDataTypeSpec(Class<?> valueClass, Integer size) {
            GenericUtil.checkPermitableClass(null, valueClass);
            this.valueClass = valueClass;
            this.size = size;
        }

        public FullDataTypeSpec(PrivGenericType.FullGenericType value) {
            this.valueClass = value.clazz;
        }

        public FullDataTypeSpec(PrivGenericType.FullGenericType value, Integer size) {
            this.valueClass = value.clazz;
            this.size = size;
        }

        /**
         * Returns null for null input. Otherwise it loops while bytes remain: a KEY_TYPE or
         * VALUE_TYPE tag is followed by one type-code byte, resolved through
         * FullGenericType.fromCode, and a SIZE tag is followed by an int. Any other tag consumes
         * only the tag byte itself. A later tag for the same field overwrites the earlier one.
         */
        static public FullDataTypeSpec fromBytes(byte[] bytes) {
            if (bytes == null) {
                return null;
            }

            FullDataTypeSpec ts = new FullDataTypeSpec();
            PrivDeserializer.Deserializer deserializer = PrivDeserializer.DeserializerBuilder.getDefault(bytes);
            while (deserializer.hasMore()) {
                switch (deserializer.readByte()) {
                case KEY_TYPE:
                    ts.keyClass = PrivGenericType.FullGenericType.fromCode(deserializer.readByte()).clazz;
                    break;
                case VALUE_TYPE:
                    ts.valueClass = PrivGenericType.FullGenericType.fromCode(deserializer.readByte()).clazz;
                    break;
                // After the size is read, control falls into default, which only breaks, so no
                // further bytes are consumed.
                case SIZE:
                    ts.size = deserializer.readInt();
                default:
                    break;
                }
            }

            return ts;
        }

        @Override
        public Class<?> getKeyClass() {
            return keyClass;
        }

        @Override
        public Class<?> getValueClass() {
            return valueClass;
        }

        public PrivGenericType.FullGenericType getFullKeyType() {
            return PrivGenericType.FullGenericType.fromClass(this.keyClass);
        }

        public PrivGenericType.FullGenericType getFullValueType() {
            return PrivGenericType.FullGenericType.fromClass(this.valueClass);
        }

        @Override
        public Integer getSize() {
            return size;
        }


        /**
         * Fields are written in the fixed order key, value, size, and only when non-null; a
         * value-only spec of size 3 yields VALUE_TYPE, the value's type code, SIZE, then the int
         * 3.
         */
        public byte[] toBytes() {
            PrivSerializer.Serializer serializer = PrivSerializer.SerializerBuilder.getDefault();

            if (keyClass != null) {
                serializer.write(KEY_TYPE);
                serializer.write(getFullKeyType().code);
            }

            if (valueClass != null) {
                serializer.write(VALUE_TYPE);
                serializer.write(getFullValueType().code);
            }

            if (size != null) {
                serializer.write(SIZE);
                serializer.write(size);
            }
            return serializer.finish();
        }

        /**
         * Equality requires the same size (two nulls count as equal) and the very same key and
         * value Class objects, compared by reference.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;

            if (o == null || getClass() != o.getClass()) return false;
            FullDataTypeSpec that = (FullDataTypeSpec) o;

            if (size != null ? !size.equals(that.size) : that.size != null) return false;

            if (getKeyClass() != that.getKeyClass()) {
                return false;
            }
            if (getValueClass() != that.getValueClass()) {
                return false;
            }

            return true;
        }

        /**
         * Same structure as equals, but key and value are compared through their FullGenericType
         * mappings, so two different classes mapped to one generic type count as equivalent.
         */
        public boolean equivalent(Object o) {
            if (this == o) return true;

            if (o == null || getClass() != o.getClass()) return false;
            FullDataTypeSpec that = (FullDataTypeSpec) o;

            if (size != null ? !size.equals(that.size) : that.size != null) return false;

            if (getFullKeyType() != that.getFullKeyType()) {
                return false;
            }
            if (getFullValueType() != that.getFullValueType()) {
                return false;
            }
            return true;
        }

        /**
         * Combines the key type, value type and size hashes with the usual 31 multiplier; a null
         * size contributes 0.
         */
        @Override
        public int hashCode() {
            int result = getFullKeyType().hashCode();
            result = 31 * result + getFullValueType().hashCode();
            result = 31 * result + (size != null ? size.hashCode() : 0);
            return result;
        }

        /**
         * Builds "<String, Integer>[3]" for key String, value Integer and size 3, "<Integer>" for
         * a value-only spec without a size, and "[3]" for a size-only spec.
         */
        @Override
        public String toString() {
            if (keyClass == null && valueClass == null && size == null) {
                return "";
            }

            String str = "";

            if (keyClass != null || valueClass != null) {
                str += "" + "<";
            }

            if (keyClass != null) {
                str += keyClass.getSimpleName() + ", ";
            }

            if (valueClass != null) {
                str += valueClass.getSimpleName() + ">";
            }

            if (size != null) {
                str += "[" + size + "]";
            }

            return str;
        }
    }
}
