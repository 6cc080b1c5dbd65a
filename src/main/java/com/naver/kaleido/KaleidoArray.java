package com.naver.kaleido;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Fixed-length replicated array: every slot keeps its own timestamp, so remote writes are resolved
 * slot by slot, with the newest write winning.
 */
public final class KaleidoArray<E> extends CapacityLimitedDataType implements KaleidoDataType, Iterable<E> {
	private List<CapacityElement> elements;
	private PrivTimestamp.Timestamp[] timestamps;
	/**
	 * Fixed at construction; elements and timestamps are always allocated with exactly this many
	 * entries.
	 */
	private final int size;
	private Class<E> elemClass;
	KaleidoArray(PrivUid.Dtuid duid, String name, int clientId, int size, Class<E> elemClass, PrivDataProperty.DataProperty property) {
		super(duid, name, PrivDataType.FullDataType.ARRAY, new PrivDataTypeSpec.FullDataTypeSpec(elemClass, Integer.valueOf(size)), clientId, property);
		// Checked before init() so an oversized request fails before any storage is allocated.
		if (size > Config.getMaxArraySize()) {
			throw new KaleidoRuntimeException("The size of KaleidoArray cannot be longer than "+Config.getMaxArraySize());
		}
		this.size = size;
		this.elemClass = elemClass;
		init();
	}
	
	/**
	 * Create and register KaleidoArray to a client.
	 * The size of an array cannot be larger than the configured maximum array size.
	 * 
	 * @param client A KaleidoClient.
	 * @param name A name of the data type.
	 * @param options A list of options of the data type.
	 * @param elemClass A class of the array elements.
	 * @param numOfElem The number of elements in the array.
	 * @return {@code KaleidoArray} instance on success, otherwise {@code null}.
	 */
	public static @Nullable <E> KaleidoArray<E> create(
			@Nonnull KaleidoClient client, @Nonnull String name, 
			DataTypeOptions options, @Nonnull Class<E> elemClass, int numOfElem) {
		// A null elemArray makes init(Object) return at once, so every slot starts null.
		return create(client, name, options, elemClass, numOfElem, (E[])null, null);
	}
	
	/**
	 * Create and register KaleidoArray to a client.
	 * The size of an array cannot be larger than the configured maximum array size.
	 * 
	 * @param client A KaleidoClient.
	 * @param name A name of the data type.
	 * @param options A list of options of the data type.
	 * @param elemClass A class of the array elements.
	 * @param numOfElem The number of elements in the array.
	 * @param handler A data handler.
	 * @return {@code KaleidoArray} instance on success, otherwise {@code null}.
	 */
	public static @Nullable <E> KaleidoArray<E> create(
			@Nonnull KaleidoClient client, @Nonnull String name, 
			DataTypeOptions options, @Nonnull Class<E> elemClass, int numOfElem,
			DataHandler<? extends KaleidoDataType> handler) {
		return create(client, name, options, elemClass, numOfElem, (E[])null, handler);
	}

	/**
	 * Create and register KaleidoArray to a client.
	 * The array is initialized with the given elements.
	 * 
	 * @param client A KaleidoClient.
	 * @param name A name of the data type.
	 * @param options A list of options of the data type.
	 * @param elemClass A class of the array elements.
	 * @param elemArray The initial elements of the array.
	 * @return {@code KaleidoArray} instance on success, otherwise {@code null}.
	 */
	public static @Nullable <E> KaleidoArray<E> create(
			@Nonnull KaleidoClient client, @Nonnull String name, 
			DataTypeOptions options, @Nonnull Class<E> elemClass, @Nonnull E[] elemArray) {
		return create(client, name, options, elemClass, elemArray.length, elemArray, null);
	}
	
	/**
	 * Create and register KaleidoArray to a client.
	 * The array is initialized with the given elements.
	 * 
	 * @param client A KaleidoClient.
	 * @param name A name of the data type.
	 * @param options A list of options of the data type.
	 * @param elemClass A class of the array elements.
	 * @param elemArray The initial elements of the array.
	 * @param handler A data handler.
	 * @return {@code KaleidoArray} instance on success, otherwise {@code null}.
	 */
	public static @Nullable <E> KaleidoArray<E> create(
			@Nonnull KaleidoClient client, @Nonnull String name, 
			DataTypeOptions options, @Nonnull Class<E> elemClass, @Nonnull E[] elemArray,
			DataHandler<? extends KaleidoDataType> handler) {
		return create(client, name, options, elemClass, elemArray.length, elemArray, handler);
	}
	
	public static @Nullable <E> KaleidoArray<E> create(
			@Nonnull KaleidoClient client, @Nonnull String name, 
			DataTypeOptions options, @Nonnull Class<E> elemClass, int numOfElem, E[] elemArray,
			DataHandler<? extends KaleidoDataType> handler) {
		// Returns null both when availability cannot be acquired and when storage fails; any other
		// exception propagates.
		final KaleidoClientImpl cli = ((KaleidoClientImpl) client);
		KaleidoArray<E> obj = null;
		
		try {
			if (cli.accquireAvailability() == false) {
				return null;
			}
			
			// The constructor runs init() for empty slots, and only then are the initial values
			// copied in, before registration with the client.
			checkCreate(cli, name);
			obj = new KaleidoArray<E>(new PrivUid.Dtuid(), name, cli.getClientId().getNum(), numOfElem, elemClass, createDataProperty(cli, options));
			obj.init(elemArray);
			createCommon(cli, obj, handler);
		} catch (KaleidoStorageException e) {
			logger.error("Failed to attach KaleidoArray {}.", name, e);
			return null;
		} finally {
			cli.releaseAvailability();
		}
		return obj;
	}
	
	/**
	 * Attach to a KaleidoArray.
	 * 
	 * @param client A KaleidoClient.
	 * @param name A name of the data type.
	 * @param options A list of options of the data type.
	 * @param elemClass A class of the array elements.
	 * @param numOfElem The number of elements in the array.
	 * @return {@code KaleidoArray} instance on success, otherwise {@code null}.
	 */
	public static @Nullable <E> KaleidoArray<E> attach(
			@Nonnull KaleidoClient client, @Nonnull String name, 
			DataTypeOptions options, @Nonnull Class<E> elemClass, int numOfElem) {
		return attach(client, name, options, elemClass, numOfElem, null);
	}
	
	/**
	 * Attach to KaleidoArray.
	 * 
	 * @param client A KaleidoClient.
	 * @param name A name of the data type.
	 * @param options A list of options of the data type.
	 * @param elemClass A class of the array elements.
	 * @param numOfElem The number of elements in the array.
	 * @param handler A data handler.
	 * @return {@code KaleidoArray} instance on success, otherwise {@code null}.
	 */
	public static @Nullable <E> KaleidoArray<E> attach(
			@Nonnull KaleidoClient client, @Nonnull String name, 
			DataTypeOptions options, @Nonnull Class<E> elemClass, int numOfElem, 
			DataHandler<? extends KaleidoDataType> handler) {
		return doAttachOrCreate(client, name, elemClass, numOfElem, options, handler, false);
	}
	
	/**
	 * Attach to a KaleidoArray, allowing it to be created.
	 * 
	 * @param client A KaleidoClient.
	 * @param name A name of the data type.
	 * @param options A list of options of the data type.
	 * @param elemClass A class of the array elements.
	 * @param numOfElem The number of elements in the array.
	 * @return {@code KaleidoArray} instance on success, otherwise {@code null}.
	 */
	public static @Nullable <E> KaleidoArray<E> attachOrCreate(
			@Nonnull KaleidoClient client, @Nonnull String name,
			DataTypeOptions options, @Nonnull Class<E> elemClass, int numOfElem) {
		return doAttachOrCreate(client, name, elemClass, numOfElem, options, null, true);
	}
	
	/**
	 * Attach to a KaleidoArray, allowing it to be created.
	 * 
	 * @param client A KaleidoClient.
	 * @param name A name of the data type.
	 * @param options A list of options of the data type.
	 * @param elemClass A class of the array elements.
	 * @param numOfElem The number of elements in the array.
	 * @param handler A data handler.
	 * @return {@code KaleidoArray} instance on success, otherwise {@code null}.
	 */
	public static @Nullable <E> KaleidoArray<E> attachOrCreate(
			@Nonnull KaleidoClient client, @Nonnull String name,
			DataTypeOptions options, @Nonnull Class<E> elemClass, int numOfElem, DataHandler<? extends KaleidoDataType> handler) {
		return doAttachOrCreate(client, name, elemClass, numOfElem, options, handler, true);
	}
	
	private static @Nullable <E> KaleidoArray<E> doAttachOrCreate(
			@Nonnull KaleidoClient client, @Nonnull String name, @Nonnull Class<E> elemClass, int numOfElem, 
			DataTypeOptions options, DataHandler<? extends KaleidoDataType> handler, boolean isCreate) {
		KaleidoClientImpl cli = ((KaleidoClientImpl) client);
		KaleidoArray<E> obj = null;
		
		try {
			if (cli.accquireAvailability() == false) {
				return null;
			}
			
			// A non-null result is an instance already registered under this name; it is returned
			// as is, and no new object is built.
			@SuppressWarnings("unchecked")
			KaleidoArray<E> exist = (KaleidoArray<E>) checkAttach(
					cli, name, DataType.ARRAY, new PrivDataTypeSpec.FullDataTypeSpec(elemClass, Integer.valueOf(numOfElem)), handler, isCreate);
			
			if (exist != null) {
				return exist;
			}
						
			obj = new KaleidoArray<E>(new PrivUid.Dtuid(), name, cli.getClientId().getNum(), numOfElem, elemClass, createDataProperty(cli, options));
			
			// isCreate decides whether a missing remote entry may be created or the attach must
			// fail.
			attachCommon(cli, obj, isCreate, options, handler);
		} catch (KaleidoStorageException e) {
			logger.error("Failed to attach KaleidoArray {}.", name, e);
			return null;
		} finally {
			cli.releaseAvailability();
		}

		return obj;
	}
	
	@Override
	void init(Object elemArray) {
		// elemArray must be a reference-type array; copying stops at the shorter of size and its
		// length. For example, size 5 with 3 values leaves slots 3 and 4 null, and size 2 with 3
		// values ignores the third.
		if (elemArray == null) {
			return;
		}
		Object[] array = (Object[]) elemArray;
		for (int i=0; i<size; ++i) {
			if (i < array.length) {
				elements.get(i).set(GenericUtil.forStore(array[i]));
			}
			else {
				break;
			}
		}
	}
	
	private void init() {
		this.timestamps=new PrivTimestamp.Timestamp[size];
		elements = new ArrayList<>(size);
		for (int i=0; i<size; i++) {
			elements.add(new CapacityElement(this, null));
			// Every slot starts at the oldest timestamp, so any real remote write is newer and
			// applies.
			timestamps[i]= PrivTimestamp.Timestamp.oldest;
		}
	}
	
	@Override
	void doUnload() {
		for (CapacityElement element: elements) {
			element.remove();
		}
		// After unload the element list remains but timestamps are gone, so later set calls would
		// fail.
		this.timestamps=null;
	}

	/**
	 * Set an element at a position of the array.
	 * 
	 * @param index An index of the array.
	 * @param item An item of a type corresponding the array.
	 * @return An old value in the index of the array.
	 */
	public E set(int index, E item) {
		checkValidArrayIndex(index);
		Object rst = execute(new SetOperation(index, item));
		// NO_OP is mapped to null, so a null result means either the old value was null or nothing
		// was stored.
		if (rst != NO_OP) {
			return (E) rst;
		}
		return null;
	}
	
	/**
	 * Set a list of elements start at the position of the array.
	 * The elements in the list will be stored sequentially until it reaches its boundary or there are no more elements.
	 * 
	 * @param index An index of the array.
	 * @param items A List of items of a type corresponding to the array.
	 */
	public void setAll(int index, Collection<E> items) {
		// Only the start index is validated; items beyond the end are dropped. For example, size
		// 5, index 3 and 4 items sends just the first 2.
		checkValidArrayIndex(index);
		List<Object> itemList = new ArrayList<Object>();
		int position = index;
		for (E item: items) {
			if (position >= size) {
				break;
			}
			position++;
			itemList.add(item);
		}
		execute(new MSetOperation(index, itemList));
	}
	
	private void checkValidArrayIndex(int index) {
		// Valid indices are 0 to size() - 1.
		if (0 <= index && index < size()) {
		} else {
			throw new IndexOutOfBoundsException();
		}
	}
	
	/**
	 * 
	 * Return an element at a position of the array.
	 * 
	 * @param index An index of the array.
	 * @return An element.
	 */
	public E get(int index) {
		checkValidArrayIndex(index);
		readLock.lock();
		try {
			// Slots hold the stored form; forReturn converts it back to elemClass under the read
			// lock.
			return GenericUtil.forReturn(elements.get(index).get(), elemClass);
		} finally {
			readLock.unlock();
		}
	}
	
	/**
	 * Return the size of the array.
	 * 
	 * @return The size of the array.
	 */
	public int size() {
		return this.elements.size();
	}
	
	@Override
	public boolean equals(Object o) {
		if (o == null) {
			return false;
		}
		
		if (o == this) {
			return true;
		}
		
		// Native arrays compare equal when length and every stored element match; primitive arrays
		// are boxed first.
		if (o.getClass().isArray()) {
			Object[] eleArr = convertToObjectArray(o);
			if (size() != eleArr.length) {
				return false;
			}
			for (int i=0;i<this.size; ++i) {
				// The stored form is compared directly, not the forReturn-converted value.
				Object e = this.elements.get(i).get();
				if (e == null) {
					if (eleArr[i]==null) {
						continue;
					}
					else {
						return false;
					}
				}
				if (e.equals(eleArr[i])==false){
					return false;
				}
			}
			return true;
		}
		
		if (o instanceof KaleidoArray == false) {
			return false;
		}
		KaleidoArray<?> arr = (KaleidoArray<?>) o;
		if (this.size() != arr.size()) {
			return false;
		}
		for (int i=0; i<this.size; i++) {
			Object e = this.elements.get(i).get();
			if (e == null) {
				if (arr.elements.get(i).get() == null) {
					continue;
				}
				return false;
			}
			if (e.equals(arr.elements.get(i).get()) == false) {
				return false;
			}
		}
		
		return true;
	}
	
	static Object[] convertToObjectArray(Object array) {
	    // Primitive arrays are boxed one by one, so int[]{1, 2} becomes Object[]{1, 2}; reference
	    // arrays are returned as the same instance.
	    Class ofArray = array.getClass().getComponentType();
	    if(ofArray.isPrimitive()) {
	    	List<Object> ar = new ArrayList<Object>();
	    	int length = Array.getLength(array); 
	    	for (int i=0; i<length; ++i) {
	    		ar.add(Array.get(array, i));
	    	}
	    	return ar.toArray();
	    } else {
	    	return (Object[]) array;
	    }
	}
	
	@Override
	public @Nonnull Iterator<E> iterator() {
		return new ArrayItrator(0);
	}
	
	class ArrayItrator implements Iterator<E> {
		private int index;
		ArrayItrator(int idx) {
			index = idx;
		}
		@Override
		public boolean hasNext() {
			if (index == KaleidoArray.this.size) {
				return false;
			}
			else {
				return true;
			}
		}
		@Override
		public E next() {
			// Past the end this throws IndexOutOfBoundsException; reads here take no lock.
			checkValidArrayIndex(index);
			return GenericUtil.forReturn(elements.get(index++).get(), elemClass);
		}
		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}		
	}

	@Override
	public <H extends com.naver.kaleido.OperationHandler> void setRemoteOperationHandler(H opHandler) {
		// A handler that does not implement KaleidoArray.OperationHandler is ignored, and the
		// previous one stays.
		if (opHandler instanceof KaleidoArray.OperationHandler) {
			this.opHandler = opHandler;
		}
	}

	/**
	 * Return an native array object.
	 * 
	 * @return An array object of a type corresponding to the KaleidoArray,
	 */
	@Override
	public E[] getAsNativeObject() {
		this.readLock.lock();
		try {
			return getAsNativeObjectWithNoLock();
		} finally {
			this.readLock.unlock();
		}
	}

	/**
	 * The caller must already hold the lock; Array.newInstance gives the result the runtime type
	 * elemClass[].
	 */
	@SuppressWarnings("unchecked")
	@Override
	E[] getAsNativeObjectWithNoLock() {
		Object[] obj = (Object[])Array.newInstance(this.elemClass, this.size);
		int count = 0;
		for (CapacityElement element: elements) {
			obj[count++] = GenericUtil.forReturn(element.get(), elemClass);
		}
		return (E[]) obj;
	}
	
	@Override
	Object[] getPrintJson() {
		readLock.lock();
		try {
			CapacityElement[] arr = new CapacityElement[elements.size()];
			arr = elements.toArray(arr);
			List<Object> ret = new ArrayList<Object>();
			for (CapacityElement element: arr) {
				ret.add(GenericUtil.forPrint(element.get(), elemClass));
			}
			return ret.toArray(new Object[ret.size()]);
		} finally {
			readLock.unlock();
		}
	}
	
	@Override
	Runnable getSnapshotOperationHandlerRunnable(Object oldSnapshot) {
		final OperationHandler handler = (OperationHandler) opHandler;
		final Object[] oldSnap = (Object[]) oldSnapshot;
		// The new snapshot is taken now, while the caller holds its lock, not when the runnable
		// later runs.
		final E[] newSnap = getAsNativeObjectWithNoLock();
		return new Runnable() {
			@Override
			public void run() {
				handler.onSnapshot(KaleidoArray.this, oldSnap, newSnap);
			}
		};
	}
	
	static final class SetOperation extends PrivOperations.Operation {
		private Object element;
		private int index;
		SetOperation(int index, Object element) {
			super(PrivOperationType.OperationType.ARRAY_SET);
			// Converted to the stored form once, so encoding and both execute paths see the same
			// value.
			this.element = GenericUtil.forStore(element);
			this.index = index;
		}
		/**
		 * Used before setSnapshot fills the fields from a received operation.
		 */
		SetOperation() {
			super(PrivOperationType.OperationType.ARRAY_SET);
		}
		@Override
		byte[] getSnapshot() {
			PrivSerializer.Serializer ser = PrivSerializer.SerializerBuilder.getDefault();
			// Field order (index, element, timestamp) must match setSnapshot.
			ser.write(index);
			GenericUtil.encode(ser, element);
			ser.write(ts);
			return ser.finish();
		}
		@Override
		void setSnapshot(byte[] snapshot) {
			PrivDeserializer.Deserializer des = PrivDeserializer.DeserializerBuilder.getDefault(snapshot);
			index = des.readInt();
			element = GenericUtil.decode(des);
			ts = des.readTimestamp();
		}
		@Override
		String toStringOfParams() {
			return "["+ts+"]"+index+","+element;
		}
		@Override
		Object executeLocal(PrivKaleidoData.KaleidoDataTypeImpl impl) {
			// The local path does not compare timestamps; it only checks capacity.
			return ((KaleidoArray<?>) impl).setLocal(index, element, ts);
		}
		
		@Override
		Object executeRemote(PrivKaleidoData.KaleidoDataTypeImpl impl) {
			return ((KaleidoArray<?>) impl).setRemote(index, element, ts);
		}
	}

	private Object setRemote(int index, Object element, PrivTimestamp.Timestamp ts) {
		// Strictly older slots are overwritten; an equal or newer stored timestamp keeps the
		// current value and returns NO_OP.
		if(this.timestamps[index]==null || this.timestamps[index].compareTo(ts)<0){
			RunnableDelivery runnableDelivery=new RunnableDelivery();
			Object rst=elements.get(index).set(element);
			this.timestamps[index]=ts;
			// May return null when no handler is listening, meaning the value was applied with no
			// callback.
			return runnableDelivery.getRunnableOfSetRemote(index, rst, element);
		}
			
		return NO_OP;
	}
	
	static final class MSetOperation extends PrivOperations.Operation {
		private List<Object> setList;
		private int index;
		MSetOperation(int index, Collection<Object> items) {
			super(PrivOperationType.OperationType.ARRAY_MSET);
			this.setList = new ArrayList<Object>();
			for (Object item: items) {
				this.setList.add(GenericUtil.forStore(item));
			}
			this.index = index;
		}
		MSetOperation() {
			super(PrivOperationType.OperationType.ARRAY_MSET);
		}
		@Override
		byte[] getSnapshot() {
			PrivSerializer.Serializer ser = PrivSerializer.SerializerBuilder.getDefault();
			ser.write(index);
			// The item count is never written: items must come last, and setSnapshot reads them
			// until the input runs out.
			ser.write(ts);
			for (Object obj: setList) {
				GenericUtil.encode(ser, obj);
			}
			return ser.finish();
		}
		@SuppressWarnings("unchecked")
		@Override
		void setSnapshot(byte[] snapshot) {
			PrivDeserializer.Deserializer des = PrivDeserializer.DeserializerBuilder.getDefault(snapshot);
			index = des.readInt();
			this.setList = new ArrayList<Object>();	
			ts = des.readTimestamp();
			while(des.hasMore()) {
				Object obj = GenericUtil.decode(des);
				this.setList.add(obj);
			}
		}
		@Override
		String toStringOfParams() {
			StringBuilder builder = new StringBuilder();
			builder.append("[");
			builder.append(ts);
			builder.append("] ");
			builder.append(index);
			builder.append(",{ ");
			
			for (Object item: setList) {
				builder.append(item);
				builder.append(" ");
			}
			builder.append("}");
			return builder.toString();
		}
		@Override
		Object executeLocal(PrivKaleidoData.KaleidoDataTypeImpl impl) {
			return ((KaleidoArray<?>) impl).setAllLocal(index, this.setList, ts);
		}
		
		@Override
		Object executeRemote(PrivKaleidoData.KaleidoDataTypeImpl impl) {
			return ((KaleidoArray<?>) impl).setAllRemote(index, this.setList, ts);
		}
	}
	
	private Object setAllRemote(int index, List<Object> items, PrivTimestamp.Timestamp ts) {
		boolean change=false;
		RunnableDelivery runnableDelivery=new RunnableDelivery();
		List<Object> oldElements=new ArrayList<>();
		List<Object> newElements=new ArrayList<>();
		int itemIndex=0;
		// Each slot is resolved on its own timestamp, so a batch can be partly applied.
		for (int i=index; i<size; ++i) {
			if (itemIndex>=items.size()) {
				break;
			}
			oldElements.add(itemIndex, elements.get(i).get());
			// newElements starts as the old value and is replaced only in slots that accept the
			// write, so both lists cover the whole range.
			newElements.add(itemIndex, elements.get(i).get());
			if(this.timestamps[i]==null || this.timestamps[i].compareTo(ts)<0){
				elements.get(i).set(items.get(itemIndex));
				newElements.set(itemIndex, items.get(itemIndex));
				this.timestamps[i]=ts;
				change=true;
			}
			itemIndex++;
		}
		
		// The callback is produced only if at least one slot changed.
		if(change==true){
			return runnableDelivery.getRunnableOfMSetRemote(index, oldElements, newElements);
		}
		
		return NO_OP;
	}


	@Override
	byte[] getSnapshot() {
		PrivSerializer.Serializer ser = PrivSerializer.SerializerBuilder.getDefault();
		int count = 0;
		for (CapacityElement element: elements) {
			// One (value, timestamp) pair per slot with no count, in index order.
			GenericUtil.encode(ser, element.get());
			ser.write(this.timestamps[count]);
			++count;
		}
		return ser.finish();
	}

	@Override
	void setSnapshot(byte[] snapshot) {
		PrivDeserializer.Deserializer des = PrivDeserializer.DeserializerBuilder.getDefault(snapshot);
		int count = 0;
		
		// Pairs fill slots from 0; fewer pairs leave the tail unchanged, and the snapshot must
		// carry at most size pairs.
		while(des.hasMore()) {
			Object obj = GenericUtil.decode(des);
			elements.get(count).set(obj);
			this.timestamps[count] = des.readTimestamp();
			++count;
		}
	}
	
	private Object setLocal(int idx, Object element, PrivTimestamp.Timestamp ts) {
		Object old = GenericUtil.forReturn(elements.get(idx).get(), elemClass);
		// On capacity overflow the slot and its timestamp stay unchanged and NO_OP is returned.
		if (overflowWhenReplaceElement(old, element)) {
			return NO_OP;
		}
		elements.get(idx).set(element);
		this.timestamps[idx]=ts;
		return old;
	}
	
	private Object setAllLocal(int idx, List<Object> items, PrivTimestamp.Timestamp ts) {
		int itemIndex=0;
		int nb=0;
		List<Object> oldsArray=new ArrayList<>();
		// Collects old values only for the range that will be written, min(size - idx,
		// items.size()). For example, size 4, idx 2 and 3 items gives 2 old values.
		for(int i=idx; i<size&&nb<items.size(); ++i,++nb){
			oldsArray.add(elements.get(i).get());
		}	
		// The capacity check covers the whole batch, so either every slot in range is written or
		// none is.
		if (overflowWhenReplaceElements(oldsArray, items)) {
			return NO_OP;
		}
		for (int i=idx; i<size; ++i) {
			if(itemIndex>=items.size()) {
				break;
			}
			elements.get(i).set(items.get(itemIndex++));
			this.timestamps[i]=ts;
		}
		// Any non-NO_OP value reports success to the caller.
		return true;
	}

	//return whole state string: timestamp, index and value of every element
	@Override
	String getInternalState() {
		readLock.lock();
		try {
			StringBuilder strBuilder = new StringBuilder();
			for(int i=0; i<size; ++i ){
				strBuilder.append(this.timestamps[i]);
				strBuilder.append(" ");
				strBuilder.append(i);
				strBuilder.append(":");
				strBuilder.append(this.elements.get(i).get());
				strBuilder.append("\n");
			}
			
			return strBuilder.toString();
		} finally {
			readLock.unlock();
		}
	}


	@SuppressWarnings("unchecked")
	@Override
	void setTypeClasses(PrivDataTypeSpec.FullDataTypeSpec typeSpec) {
		// Called with a received type spec; replaces the element class used for conversions.
		this.elemClass= (Class<E>) typeSpec.getValueClass();
	}

	String getAsJsonString() {
		Gson gson = new GsonBuilder().create();
		return gson.toJson(new PrivKaleidoData.KaleidoDataTypeImpl.DatatypeJson(this));
	}
	
	@Override
	String getSummary() {
		return "-";
	}
	
	public interface OperationHandler<E> extends com.naver.kaleido.OperationHandler {
		abstract void onSet(KaleidoArray<E> array, int index, E oldElem, E newElem);
		abstract void onSetAll(KaleidoArray<E> array, int index, List<E> oldElems, List<E> newElems);
		abstract void onSnapshot(KaleidoArray<E> array, E[] oldElem, E[] newElem);
	}
	
	/**
	 * Captures opHandler at construction, so a handler swapped in later does not see this
	 * delivery.
	 */
	class RunnableDelivery extends BaseRunnableDelivery {
		
		RunnableDelivery() {
			super(opHandler);
		}
		
		Runnable getRunnableOfSetRemote(final int idx, Object rawOldValue, Object rawNewValue) {
			// With delivery off no runnable is built, and the caller gets null.
			if (off()) {
				return null;
			}

			final OperationHandler handler = (OperationHandler)opHandler;
			// Values are converted now, so the callback sees the state as of the change.
			final Object oldValue = GenericUtil.forReturn(rawOldValue, elemClass);
			final Object newValue = GenericUtil.forReturn(rawNewValue, elemClass);
			return new Runnable() {
				@Override
				public void run() {
					handler.onSet(KaleidoArray.this, idx, oldValue, newValue);
				}
			};
		}

		Runnable getRunnableOfMSetRemote(final int idx, List<Object>  rawOldList, List<Object> rawNewList) {
			if (off()) {
				return null;
			}
			final OperationHandler handler = (OperationHandler)opHandler;
			

			List<E> oldList=new ArrayList<>();
			List<E> newList=new ArrayList<>();
			
			
			// Relies on both lists having the same length, which setAllRemote guarantees.
			for(int i=0; i< rawOldList.size(); ++i){	
				oldList.add(i,GenericUtil.forReturn(rawOldList.get(i), elemClass));
				newList.add(i,GenericUtil.forReturn(rawNewList.get(i), elemClass));
			}
			
			
			return new Runnable() {
				@Override
				public void run() {
					handler.onSetAll(KaleidoArray.this, idx, oldList, newList);
				}
			};
		}
	
	}


}
