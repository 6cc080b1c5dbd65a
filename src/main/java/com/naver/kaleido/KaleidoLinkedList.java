package com.naver.kaleido;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.naver.kaleido.PrivDataProperty.DataProperty;
import com.naver.kaleido.PrivDataType.FullDataType;
import com.naver.kaleido.PrivDataTypeSpec.FullDataTypeSpec;
import com.naver.kaleido.PrivDeserializer.Deserializer;
import com.naver.kaleido.PrivDeserializer.DeserializerBuilder;
import com.naver.kaleido.PrivKaleidoData.KaleidoDataTypeImpl;
import com.naver.kaleido.PrivOperationType.OperationType;
import com.naver.kaleido.PrivOperations.Operation;
import com.naver.kaleido.PrivSerializer.Serializer;
import com.naver.kaleido.PrivSerializer.SerializerBuilder;
import com.naver.kaleido.PrivTimestamp.Timestamp;
import com.naver.kaleido.PrivUid.Dtuid;

/**
 * Doubly linked list between head and tail sentinels. A removed element stays in place as a
 * tombstone (a plain Node) so that operations naming its key still find a position. size counts
 * live nodes only.
 */
public final class KaleidoLinkedList<E> extends CapacityLimitedDataType implements KaleidoDataType, Collection<E>, Deque<E> {
	private Class<E> eClass;

	private Map<HashKey, Node> hashTable;
	private final Node head;
	private final Node tail;
	private int size;

	////////////////////////////////////////////////////////////////////
	//
	// Static Methods for Creating KaleidoLinkedList
	//
	////////////////////////////////////////////////////////////////////

	@Nullable
	public static <E> KaleidoLinkedList<E> create(
		@Nonnull final KaleidoClient client,
		@Nonnull final String name,
		final DataTypeOptions options,
		@Nonnull final Class<E> eClass) {
		return create(client, name, options, eClass, null, null);
	}

	@Nullable
	public static <E> KaleidoLinkedList<E> create(
		@Nonnull final KaleidoClient client,
		@Nonnull final String name,
		final DataTypeOptions options,
		@Nonnull final Class<E> eClass,
		final DataHandler<? extends KaleidoDataType> handler) {
		return create(client, name, options, eClass, null, handler);
	}

	@Nullable
	public static <E> KaleidoLinkedList<E> create(
		@Nonnull final KaleidoClient client,
		@Nonnull final String name,
		final DataTypeOptions options,
		@Nonnull final Class<E> eClass,
		final Collection<E> container) {
		return create(client, name, options, eClass, container, null);
	}

	@Nullable
	public static <E> KaleidoLinkedList<E> create(
		@Nonnull final KaleidoClient client,
		@Nonnull final String name,
		final DataTypeOptions options,
		@Nonnull final Class<E> eClass,
		final Collection<E> container,
		final DataHandler<? extends KaleidoDataType> handler) {
		// Returns null when availability cannot be acquired or storage fails. releaseAvailability
		// runs in the finally block on every path.
		final KaleidoClientImpl c = (KaleidoClientImpl) client;

		try {
			if (!c.accquireAvailability()) {
				return null;
			}
			checkCreate(c, name);
			final KaleidoLinkedList<E> obj = new KaleidoLinkedList<E>(
				new Dtuid(),
				name,
				c.getClientId().getNum(),
				eClass,
				createDataProperty(c, options)
			);
			obj.init(container);
			createCommon(c, obj, handler);
			return obj;
		} catch (KaleidoStorageException e) {
			logger.error("Failed to attach KaleidoLinkedList {}.", name, e);
			return null;
		} finally {
			c.releaseAvailability();
		}
	}

	@Nullable
	public static <E> KaleidoLinkedList<E> attach(
		@Nonnull final KaleidoClient client,
		@Nonnull final String name,
		final DataTypeOptions options,
		@Nonnull final Class<E> eClass) {
		return attach(client, name, options, eClass, null);
	}

	@Nullable
	public static <E> KaleidoLinkedList<E> attach(
		@Nonnull final KaleidoClient client,
		@Nonnull final String name,
		final DataTypeOptions options,
		@Nonnull final Class<E> eClass,
		final DataHandler<? extends KaleidoDataType> handler) {
		return doAttachOrCreate(client, name, options, eClass, handler, false);
	}

	@Nullable
	public static <E> KaleidoLinkedList<E> attachOrCreate(
		@Nonnull final KaleidoClient client,
		@Nonnull final String name,
		final DataTypeOptions options,
		@Nonnull final Class<E> eClass) {
		return doAttachOrCreate(client, name, options, eClass, null, true);
	}

	@Nullable
	public static <E> KaleidoLinkedList<E> attachOrCreate(
		@Nonnull final KaleidoClient client,
		@Nonnull final String name,
		final DataTypeOptions options,
		@Nonnull final Class<E> eClass,
		final DataHandler<? extends KaleidoDataType> handler) {
		return doAttachOrCreate(client, name, options, eClass, handler, true);
	}

	////////////////////////////////////////////////////////////////////
	//
	// Overriding Methods for KaleidoLinkedList
	//
	////////////////////////////////////////////////////////////////////

	@SuppressWarnings("unchecked")
	@Override
	Runnable getSnapshotOperationHandlerRunnable(final Object data) {
		// newValue is taken when the runnable is built, not when it runs; data holds the previous
		// array.
		final OperationHandler<E> opHandler = (OperationHandler<E>) this.opHandler;
		final E oldValue[] = (E[]) data;
		final E newValue[] = getAsNativeObjectWithNoLock();
		return new Runnable() {
			@SuppressWarnings("synthetic-access")
			@Override
			public void run() {
				opHandler.onSnapshot(KaleidoLinkedList.this, oldValue, newValue);
			}
		};
	}

	@SuppressWarnings("unchecked")
	@Override
	public <H extends com.naver.kaleido.OperationHandler> void setRemoteOperationHandler(final H handler) {
		// Handlers of any other type are ignored, and the current opHandler stays.
		if (handler instanceof OperationHandler) {
			opHandler = (OperationHandler<E>) handler;
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	E[] getAsNativeObjectWithNoLock() {
		final Object[] data = (Object[]) Array.newInstance(eClass, size);
		return (E[]) toArrayWithNoLock(data);
	}

	Object addRemote(final Object value, final HashKey pos, final Timestamp timestamp) {
		final RunnableDelivery delivery = new RunnableDelivery();
		// Concurrent inserts after the same position are ordered by timestamp, newest first, so
		// replicas applying them in different orders place them alike. The scan ends at the first
		// node whose key timestamp is not newer, such as tail or initial elements whose keys carry
		// a timestamp just above Timestamp.oldest.
		Node prev = getNodeFromHashtable(pos);
		// Skip past nodes with a newer timestamp inserted at the same position.
		while (timestamp.compareTo(prev.next.key.ts) < 0) {
			prev = prev.next;
		}
		final Node next = prev.next;
		final Node node = new LiveNode(this, value, prev, next, timestamp);
		next.prev = node;
		prev.next = node;
		size++;
		hashTable.put(node.key, node);
		return delivery.getRunnableOfAddRemote(prev, value);
	}

	@SuppressWarnings("unchecked")
	private static <E> KaleidoLinkedList<E> doAttachOrCreate(
		@Nonnull final KaleidoClient client,
		@Nonnull final String name,
		final DataTypeOptions options,
		@Nonnull final Class<E> eClass,
		final DataHandler<? extends KaleidoDataType> handler,
		final boolean isCreate) {
		final KaleidoClientImpl c = (KaleidoClientImpl) client;

		try {
			if (!c.accquireAvailability()) {
				return null;
			}
			// A non-null result is returned as is. Otherwise a new object with a fresh Dtuid goes
			// to attachCommon with the same flag.
			final KaleidoLinkedList<E> found = (KaleidoLinkedList<E>) checkAttach(
				c, name, DataType.LINKEDLIST, new FullDataTypeSpec(eClass), handler, isCreate);
			if (found != null) {
				return found;
			}
			final KaleidoLinkedList<E> obj = new KaleidoLinkedList<E>(
				new Dtuid(),
				name,
				c.getClientId().getNum(),
				eClass,
				createDataProperty(c, options)
			);
			attachCommon(c, obj, isCreate, options, handler);
			return obj;
		} catch (final KaleidoStorageException e) {
			logger.error("Failed to attach KaleidoLinkedList {}.", name, e);
			return null;
		} finally {
			c.releaseAvailability();
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	void init(final Object initialValue) {
		if (initialValue == null) {
			return;
		}

		final Collection<E> values = (Collection<E>) initialValue;
		final Collection<Object> elements = new ArrayList<Object>();
		for (final Object value : values) {
			elements.add(GenericUtil.forStore(value));
		}
		// In a new list this finds tail, whose key resolves to head, so the values go right after
		// head. They share a timestamp just above Timestamp.oldest, so no key equals head's and
		// all sort below every real operation, and get delimiters 0 to n-1.
		final HashKey pos = searchNextLiveNodeOrTail(head).key;
		maddLocal(elements, pos, new Timestamp(Long.MIN_VALUE, Integer.MIN_VALUE + 1));
	}

	@Override
	void doUnload() {
		// Resets to head linked to tail, with only head in the table and size 0.
		Node prev = head.next;
		Node next;
		while (prev != tail) {
			next = prev.next;
			prev.dispose();
			prev = next;
		}
		head.next = tail;
		tail.prev = head;
		hashTable.clear();
		hashTable.put(head.key, head);
		size = 0;
	}

	@Override
	void garbageCollect(final short epoch) {
		try {
			writeLock.lock();
			Node prev = head;
			Node node = head.next;
			while (node != tail) {
				// Live nodes, and tombstones whose precedence epoch is newer than epoch, are kept.
				// Older tombstones are unlinked and dropped from hashTable, so later operations
				// naming their key find no node.
				if (node instanceof LiveNode || node.precedence.getEpoch() > epoch) {
					prev = node;
					node = node.next;
					continue;
				}
				final Node tombstone = node;
				node = tombstone.next;
				prev.next = node;
				if (node != null) {
					node.prev = prev;
				}
				hashTable.remove(tombstone.key);
				tombstone.prev = null;
				tombstone.next = null;
				tombstone.key = null;
			}
		} finally {
			writeLock.unlock();
		}
	}

	@Override
	String getSummary() {
		return "size: " + size;
	}

	@SuppressWarnings("unchecked")
	@Override
	public E[] getAsNativeObject() {
		return toArray((E[]) Array.newInstance(eClass, size));
	}

	@Override
	Object[] getPrintJson() {
		readLock.lock();
		final Object[] json = new Object[size];
		try {
			int s = 0;
			Node curr = head;
			while ((curr = curr.next) != tail) {
				if (curr instanceof LiveNode) {
					final LiveNode node = (LiveNode) curr;
					json[s++] = node.getPrint(eClass);
				}
			}
		} finally {
			readLock.unlock();
		}
		return json;
	}

	@Override
	byte[] getSnapshot() {
		readLock.lock();
		try {
			final Serializer serializer = SerializerBuilder.getDefault();
			serializer.write(size);
			// hashTable holds head plus every node between head and tail, so size - 1 counts all
			// nodes written below, tombstones included. Layout: live count, node count, then per
			// node its meta bytes, followed by the encoded value for live nodes only.
			serializer.write(hashTable.size() - 1);
			Node curr = head;
			while ((curr = curr.next) != tail) {
				serializer.write(curr.getMetaBytes());
				if (curr instanceof LiveNode) {
					final LiveNode node = (LiveNode) curr;
					GenericUtil.encode(serializer, node.get());
				}
			}
			return serializer.finish();
		} finally {
			readLock.unlock();
		}
	}

	@Override
	void setSnapshot(final byte[] snapshot) {
		writeLock.lock();
		try {
			unlinkAll();
			final Deserializer deserializer = DeserializerBuilder.getDefault(snapshot);
			// size comes from the snapshot and is not recounted while rebuilding.
			size = deserializer.readInt();
			final int numOfNodes = deserializer.readInt();
			Node prev = head;
			Node next = tail;
			prev.next = next;
			next.prev = prev;
			for (int i = 0; i < numOfNodes; i++) {
				// Each node is appended just before tail, so the serialized order is restored. The
				// read order must match getSnapshot.
				final Node node = Node.constructByMetaBytes(this, deserializer.readByteArray(), prev, next);
				if (node instanceof LiveNode) {
					final LiveNode liveNode = (LiveNode) node;
					final Object value = GenericUtil.decode(deserializer);
					liveNode.set(value);
				}
				prev.next = node;
				next.prev = node;
				hashTable.put(node.key, node);
				prev = node;
			}
		} finally {
			writeLock.unlock();
		}
	}

	/**
	 * size is left untouched here; setSnapshot overwrites it right after.
	 */
	private void unlinkAll() {
		Node curr = head.next;
		Node next;
		while (curr != tail) {
			next = curr.next;
			if (curr instanceof LiveNode) {
				((LiveNode) curr).remove();
			}
			curr.next = curr.prev = null;
			curr.key = null;
			curr.precedence = null;
			curr = next;
		}
		hashTable.clear();
		head.next = tail;
		tail.prev = head;
		hashTable.put(head.key, head);
	}

	////////////////////////////////////////////////////////////////////
	//
	// Implementation of Deque
	//
	////////////////////////////////////////////////////////////////////

	@Override
	public E getFirst() {
		final E value = peekFirst();
		// A null from peekFirst is taken as an empty list.
		if (value == null) {
			throw new NoSuchElementException();
		}
		return value;
	}

	@Override
	public E peekFirst() {
		Node node;
		try {
			readLock.lock();
			node = searchNextLiveNodeOrTail(head);
		} finally {
			readLock.unlock();
		}

		if (node == tail) {
			return null;
		}

		final LiveNode liveNode = (LiveNode) node;
		return liveNode.get(eClass);
	}

	@Override
	public E peek() {
		return peekFirst();
	}

	@Override
	public E element() {
		return getFirst();
	}

	@Override
	public E getLast() {
		final E value = peekLast();
		if (value == null) {
			throw new NoSuchElementException();
		}
		return value;
	}

	@Override
	public E peekLast() {
		Node node;
		try {
			readLock.lock();
			node = searchPrevLiveNodeOrHead(tail);
		} finally {
			readLock.unlock();
		}

		if (node == head) {
			return null;
		}

		final LiveNode liveNode = (LiveNode) node;
		return liveNode.get(eClass);
	}

	@Override
	public void addLast(final E value) {
		// getClass() throws NullPointerException, rejecting null before any lock is taken.
		value.getClass();
		Node node;
		try {
			readLock.lock();
			node = searchPrevLiveNodeOrHead(tail);
		} finally {
			readLock.unlock();
		}

		// Inserts after the last live node, or after head when the list is empty. The search and
		// execute are not under one lock; the operation names its position by key.
		final HashKey pos = node.key;
		final AddOperation operation = new AddOperation(pos, value);
		execute(operation);
	}

	@Override
	public boolean add(final E value) {
		addLast(value);
		return true;
	}

	@Override
	public boolean offer(final E value) {
		addLast(value);
		return true;
	}

	@Override
	public boolean offerLast(final E value) {
		addLast(value);
		return true;
	}

	@Override
	public boolean addAll(final Collection<? extends E> container) {
		container.getClass();
		Node node;
		try {
			readLock.lock();
			node = searchPrevLiveNodeOrHead(tail);
		} finally {
			readLock.unlock();
		}

		final HashKey pos = node.key;
		@SuppressWarnings("unchecked")
		final Collection<Object> values = (Collection) container;
		final MAddOperation operation = new MAddOperation(pos, values);
		execute(operation);
		return true;
	}

	@Override
	public void addFirst(final E value) {
		value.getClass();
		final HashKey pos = head.key;
		final AddOperation operation = new AddOperation(pos, value);
		execute(operation);
	}

	@Override
	public boolean offerFirst(final E value) {
		addFirst(value);
		return true;
	}

	@Override
	public void push(final E value) {
		addFirst(value);
	}

	@Override
	public E removeFirst() {
		final E value = pollFirst();
		if (value == null) {
			throw new NoSuchElementException();
		}
		return value;
	}

	@Override
	public E remove() {
		return removeFirst();
	}

	@Override
	public E poll() {
		return pollFirst();
	}

	@Override
	public E pollFirst() {
		Node node;
		try {
			readLock.lock();
			node = searchNextLiveNodeOrTail(head);
		} finally {
			readLock.unlock();
		}

		if (node == tail) {
			return null;
		}

		// The key is found under the read lock, but execute runs after the lock is released. If
		// the node is removed in between, removeLocal returns NO_OP and this returns null.
		final HashKey pos = ((LiveNode) node).key;
		final RemoveOperation operation = new RemoveOperation(pos);
		final Object value = execute(operation);
		if (value == KaleidoDataTypeImpl.NO_OP) {
			return null;
		}
		@SuppressWarnings("unchecked")
		final E result = (E) value;
		return result;
	}

	@Override
	public E pop() {
		return removeFirst();
	}

	@Override
	public boolean removeFirstOccurrence(final Object o) {
		o.getClass();
		LiveNode node;
		try {
			readLock.lock();
			node = searchFirstOccurrenceLiveNode(o);
		} finally {
			readLock.unlock();
		}
		if (node == null) {
			return false;
		}

		final HashKey pos = node.key;
		final RemoveOperation operation = new RemoveOperation(pos);
		final Object ret = execute(operation);
		if (ret != KaleidoDataTypeImpl.NO_OP) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean removeLastOccurrence(final Object o) {
		o.getClass();
		LiveNode node;
		try {
			readLock.lock();
			node = searchLastOccurrenceLiveNode(o);
		} finally {
			readLock.unlock();
		}
		return node != null && execute(new RemoveOperation(node.key)) != KaleidoDataTypeImpl.NO_OP;
	}

	@Override
	public boolean contains(final Object o) {
		o.getClass();
		try {
			readLock.lock();
			return searchFirstOccurrenceLiveNode(o) != null;
		} finally {
			readLock.unlock();
		}
	}

	@Override
	public boolean remove(final Object o) {
		return removeFirstOccurrence(o);
	}

	@Override
	public E removeLast() {
		final E value = pollLast();
		if (value == null) {
			throw new NoSuchElementException();
		}
		return value;
	}

	@Override
	public E pollLast() {
		Node node;
		try {
			readLock.lock();
			node = searchPrevLiveNodeOrHead(tail);
		} finally {
			readLock.unlock();
		}

		if (node == head) {
			return null;
		}

		final HashKey pos = ((LiveNode) node).key;
		final RemoveOperation operation = new RemoveOperation(pos);
		final Object value = execute(operation);
		if (value == KaleidoDataTypeImpl.NO_OP) {
			return null;
		}
		@SuppressWarnings("unchecked")
		final E result = (E) value;
		return result;
	}

	////////////////////////////////////////////////////////////////////
	//
	// Implementation of List
	//
	////////////////////////////////////////////////////////////////////

	/**
	 * Adds the value at the given index. Throws IndexOutOfBoundsException if the
	 * index is out of bounds, that is if index < 0 or index > size().
	 */
	public void add(final int index, final E value) throws IndexOutOfBoundsException {
		value.getClass();
		final Node node = searchPositionByIndexWithReadLock(index);
		final HashKey pos = node.key;
		final AddOperation operation = new AddOperation(pos, value);
		execute(operation);
	}

	public boolean addAll(final int index, final Collection<? extends E> container) throws IndexOutOfBoundsException {
		container.getClass();
		final Node node = searchPositionByIndexWithReadLock(index);
		final HashKey pos = node.key;
		@SuppressWarnings("unchecked")
		final Collection<Object> values = (Collection) container;
		final MAddOperation operation = new MAddOperation(pos, values);
		execute(operation);
		return true;
	}

	/**
	 * Removes the value at the given index. Returns the removed value, or null
	 * when the removal has no effect.
	 */
	public E remove(final int index) throws IndexOutOfBoundsException {
		final LiveNode node = searchLiveNodeByIndexWithReadLock(index);
		final HashKey pos = node.key;
		final RemoveOperation operation = new RemoveOperation(pos);
		final Object value = execute(operation);
		if (value == KaleidoDataTypeImpl.NO_OP) {
			return null;
		}
		@SuppressWarnings("unchecked")
		final E result = (E) value;
		return result;
	}

	/**
	 * Puts the given value at the given index. Returns the old value, or null
	 * when the replacement has no effect.
	 */
	public E set(final int index, final E value) throws IndexOutOfBoundsException {
		value.getClass();
		final LiveNode node = searchLiveNodeByIndexWithReadLock(index);
		final HashKey pos = node.key;
		final SetOperation operation = new SetOperation(pos, value);
		final Object ret = execute(operation);
		if (ret == KaleidoDataTypeImpl.NO_OP) {
			return null;
		}
		@SuppressWarnings("unchecked")
		final E result = (E) ret;
		return result;
	}

	/**
	 * Get the value at the given index.
	 */
	public E get(final int index) throws IndexOutOfBoundsException {
		return searchLiveNodeByIndexWithReadLock(index).get(eClass);
	}

	public int indexOf(final Object o) {
		o.getClass();
		try {
			readLock.lock();
			return searchFirstOccurrenceIndex(o);
		} finally {
			readLock.unlock();
		}
	}

	public int lastIndexOf(final Object o) {
		o.getClass();
		try {
			readLock.lock();
			return searchLastOccurrenceIndex(o);
		} finally {
			readLock.unlock();
		}
	}

	/**
	 * Interface for cursors returned by iterators of {@link KaleidoLinkedList}.
	 */
	public interface Cursor<E> extends ListIterator<E> {

		/**
		 * Gets the element following the cursor, moving forward.
		 * 
		 * @return The element next to the cursor.
		 */
		@Override
		E next();

		/**
		 * Gets the element following the cursor, not moving forward. Returns null when
		 * no more following element exists.
		 * 
		 * @return The element next to the cursor.
		 */
		E nextInPlace();

		/**
		 * Gets the index of the next element. Use with a caution as this call
		 * requires to search the list in linear time.
		 * 
		 * @return The index of next element, or the size of the list when no more
		 *         following element exists.
		 */
		int nextIndex();

		/**
		 * Gets the element preceding the cursor, moving backwards.
		 * 
		 * @return The element preceding the cursor.
		 */
		@Override
		E previous();

		/**
		 * Gets the element preceding the cursor, not moving backward. Returns null when
		 * no more preceding element exists.
		 * 
		 * @return The element preceding the cursor.
		 */
		E previousInPlace();

		/**
		 * Gets the index of the previous element. Use with a caution as this call
		 * requires to search the list in linear time.
		 * 
		 * @return The index of the previous element, or -1 when no more preceding
		 *         element exists.
		 */
		int previousIndex();

		// Modification Operations

		/**
		 * Removes the element following the cursor, not moving forward. Same as
		 * {@link #removeNext()}.
		 */
		@Override
		void remove();

		/**
		 * Removes the element following the cursor, not moving forward.
		 * 
		 * @return The removed element, or null when no more following element exits.
		 */
		E removeNext();

		/**
		 * Removes the element preceding the cursor, not moving backward.
		 * 
		 * @return The removed element, or null when no more preceding element exits.
		 */
		E removePrevious();

		/**
		 * Replaces the element following the cursor with the provided element. Same as
		 * {@link #setNext(Object)}.
		 * 
		 * @param element the modifying element.
		 */
		@Override
		void set(E element);

		/**
		 * Replaces the element following the cursor with the provided element, not
		 * moving forward.
		 * 
		 * @param element The modifying element.
		 * @return The old element, or null when no more following element exits.
		 */
		E setNext(E element);

		/**
		 * Replaces the element preceding the cursor with the provided element, not
		 * moving backward.
		 * 
		 * @param element The modifying element.
		 * @return The old element, or null when no more preceding element exits.
		 */
		E setPrevious(E element);

		/**
		 * Inserts the specified element into the {@link KaleidoLinkedList}. The element
		 * is inserted immediately preceding the next element. In other words, the
		 * element is inserted after the cursor, not before the cursor, and the cursor
		 * is not forwarded.
		 * 
		 * @param element The element to be added.
		 */
		@Override
		void add(E element);

		/**
		 * Inserts the specified element into the {@link KaleidoLinkedList}. The element
		 * is inserted immediately preceding the next element. In other words, the
		 * element is inserted after the cursor, not before the cursor, and the cursor
		 * is not forwarded.
		 * 
		 * @param element The element to be added.
		 */
		void addNext(E element);

		/**
		 * Inserts the specified element into the {@link KaleidoLinkedList}. The element
		 * is inserted immediately preceding the next element. In other words, the
		 * element is inserted before the cursor, and the cursor is not moved
		 * backward.
		 * 
		 * @param element The element to be added.
		 */
		void addPrevious(E element);

		/**
		 * Inserts all of the elements in the specified collection into the
		 * {@link KaleidoLinkedList}. The new elements will follow after the cursor, not
		 * before the cursor, and not moving forward.
		 * 
		 * @param collection The collection that contains elements to be added to this
		 *                   list.
		 */
		void addNextAll(Collection<E> collection);

		/**
		 * Inserts all of the elements in the specified collection into the
		 * {@link KaleidoLinkedList}. The new elements are inserted before the cursor.
		 * 
		 * @param collection The collection that contains elements to be added to this
		 *                   list.
		 */
		void addPreviousAll(Collection<E> collection);

		/**
		 * Tests if this {@link KaleidoLinkedList} has more elements following the cursor.
		 * @return {@code true} if this {@link KaleidoLinkedList} has more elements following the cursor.
		 */
		@Override
		boolean hasNext();

		/**
		 * Tests if this {@link KaleidoLinkedList} has more elements preceding the cursor.
		 * @return {@code true} if this {@link KaleidoLinkedList} has more elements preceding the cursor.
		 */
		@Override
		boolean hasPrevious();

		/**
		 * Points at the head of this {@link KaleidoLinkedList}.
		 */
		void gotoHead();

		/**
		 * Points at the tail of this {@link KaleidoLinkedList}.
		 */
		void gotoTail();

		/**
		 * Searches the next element(of the traversing direction) in this
		 * {@link KaleidoLinkedList} and points at the cursor.
		 *
		 * @param object The element to search for.
		 * @return {@code true} if the element is found, otherwise {@code false}.
		 */
		boolean gotoNext(Object object);

		/**
		 * Searches the previous element(of the traversing direction) in this
		 * {@link KaleidoLinkedList} and points at the cursor.
		 *
		 * @param object The element to search for.
		 * @return {@code true} if the element is found, otherwise {@code false}.
		 */
		boolean gotoPrevious(Object object);

		/**
		 * Copies this cursor.
		 * 
		 * @return Copied cursor.
		 */
		Cursor<E> copy();
	}

	private class LinkedListCursor implements Cursor<E> {
		/**
		 * pos is the node just before the cursor: head or the live node last passed. The next
		 * element is the first live node after pos. Every method re-adjusts pos first, since a
		 * concurrent removal may have turned it into a tombstone.
		 */
		private Node pos;

		LinkedListCursor(final int index) throws IndexOutOfBoundsException {
			pos = searchPositionByIndexWithReadLock(index);
		}

		/**
		 * Places the cursor at the given node.
		 *
		 * @param position A node of {@link KaleidoLinkedList}
		 */
		LinkedListCursor(final Node position) {
			gotoNode(position);
		}

		LinkedListCursor(final Node position, final boolean force) {
			if (force) {
				gotoNode(position);
			} else {
				pos = adjustPositionAsLiveOrHead(position);
			}
		}

		LinkedListCursor() {
			this(head);
		}

		@Override
		public boolean hasNext() {
			try {
				readLock.lock();
				pos = adjustPositionAsLiveOrHead(pos);
				return (searchNextLiveNodeOrTail(pos) != tail);
			} finally {
				readLock.unlock();
			}
		}

		/**
		 * inPlace true leaves the cursor in place (nextInPlace), and false moves pos to the
		 * returned node. With nullAtEnd true the end yields null instead of
		 * NoSuchElementException. next() passes true, so stepping past the end returns null.
		 */
		E doNext(boolean inPlace, final boolean nullAtEnd) {
			try {
				readLock.lock();
				pos = adjustPositionAsLiveOrHead(pos);
				final Node node = searchNextLiveNodeOrTail(pos);
				if (node == tail) {
					if (nullAtEnd) {
						return null;
					} else {
						throw new NoSuchElementException();
					}
				}
				if (!inPlace) {
					pos = node;
				}
				LiveNode liveNode = (LiveNode) node;
				return liveNode.get(eClass);
			} finally {
				readLock.unlock();
			}
		}

		@Override
		public E next() {
			return doNext(false, true);
		}

		@Override
		public E nextInPlace() {
			return doNext(true, true);
		}

		@Override
		public boolean hasPrevious() {
			try {
				readLock.lock();
				pos = adjustPositionAsLiveOrHead(pos);
				return pos != head;
			} finally {
				readLock.unlock();
			}
		}

		/**
		 * Returns the element at pos itself, the one just before the cursor. When moving, pos
		 * steps back to the previous live node or head.
		 */
		E doPrevious(boolean inPlace, final boolean nullAtStart) {
			try {
				readLock.lock();
				pos = adjustPositionAsLiveOrHead(pos);

				if (pos == head) {
					if (nullAtStart) {
						return null;
					} else {
						throw new NoSuchElementException();
					}
				}
				final LiveNode liveNode = (LiveNode) pos;

				if (!inPlace) {
					pos = searchPrevLiveNodeOrHead(pos);
				}

				return liveNode.get(eClass);
			} finally {
				readLock.unlock();
			}
		}

		@Override
		public E previous() {
			return doPrevious(false, true);
		}

		@Override
		public E previousInPlace() {
			return doPrevious(true, true);
		}

		/**
		 * Returns {@link #previousIndex()} + 1. The complexity of this method is O(n).
		 *
		 * @return the index of the element following the cursor.
		 */
		@Override
		public int nextIndex() {
			return previousIndex() + 1;
		}

		/**
		 * Returns the index in this {@link KaleidoLinkedList} of the element at the
		 * cursor, or -1 at the head. The complexity of this method is O(n).
		 *
		 * @return the index in this {@link KaleidoLinkedList} of the element at the cursor.
		 */
		@Override
		public int previousIndex() {
			// Counts live nodes from head, so the cost is linear.
			readLock.lock();
			try {
				pos = adjustPositionAsLiveOrHead(pos);
				return searchIndexByNode(pos);
			} finally {
				readLock.unlock();
			}
		}

		/**
		 * Removes the element following the cursor, or the element preceding it
		 * when forward is false.
		 */
		E doRemove(final boolean forward) {
			final Node node = findTarget(forward);
			if (node == null) {
				return null;
			}

			final RemoveOperation operation = new RemoveOperation(node.key);
			final Object value = execute(operation);
			// Re-adjust after execute: removing the previous element turns pos into a tombstone,
			// and adjustment moves the cursor back to the preceding live node.
			readLock.lock();
			try {
				this.pos = adjustPositionAsLiveOrHead(pos);
			} finally {
				readLock.unlock();
			}
			if (value == NO_OP) {
				return null;
			}
			@SuppressWarnings("unchecked")
			final E result = (E) value;
			return result;
		}

		@Override
		public void remove() {
			doRemove(true);
		}

		@Override
		public E removeNext() {
			return doRemove(true);
		}

		@Override
		public E removePrevious() {
			return doRemove(false);
		}

		/**
		 * Forward targets the first live node after pos, and backward targets pos itself. Head or
		 * tail means there is no element, and null is returned.
		 */
		private Node findTarget(final boolean forward) {
			try {
				readLock.lock();
				pos = adjustPositionAsLiveOrHead(pos);

				Node node;
				if (forward) {
					node = searchNextLiveNodeOrTail(pos);
				} else {
					node = pos;
				}
				if (node == head) {
					return null;
				}
				if (node == tail) {
					return null;
				}
				return node;
			} finally {
				readLock.unlock();
			}
		}

		private E doSet(final E e, final boolean forward) {
			e.getClass();
			final Node node = findTarget(forward);
			if (node == null) {
				return null;
			}

			final SetOperation operation = new SetOperation(node.key, e);
			final Object ret = execute(operation);
			if (ret == KaleidoDataTypeImpl.NO_OP) {
				return null;
			}
			@SuppressWarnings("unchecked")
			final E old = (E) ret;
			return old;
		}

		@Override
		public void set(final E e) {
			setNext(e);
		}

		@Override
		public E setNext(final E e) {
			return doSet(e, true);
		}

		@Override
		public E setPrevious(final E e) {
			return doSet(e, false);
		}

		/**
		 * Inserts the specified element into the {@link KaleidoLinkedList}. The element
		 * is inserted immediately preceding the next element. In other words, the
		 * element is inserted before the next element that would be returned by
		 * next().
		 *
		 * @param element inserting element.
		 */
		@Override
		public void add(final E element) {
			addNext(element);
		}

		/**
		 * Inserts the specified element into the {@link KaleidoLinkedList}. The element
		 * is inserted immediately preceding the next element. In other words, the
		 * element is inserted before the next element that would be returned by
		 * next().
		 *
		 * @param element inserting element.
		 */
		@Override
		public void addNext(final E element) {
			readLock.lock();
			try {
				pos = adjustPositionAsLiveOrHead(pos);
			} finally {
				readLock.unlock();
			}

			// The element is added directly after pos, so it becomes the next element and the
			// cursor stays before it.
			final AddOperation operation = new AddOperation(pos.key, element);
			execute(operation);
		}

		/**
		 * Inserts the specified element into the {@link KaleidoLinkedList}. The element
		 * is inserted immediately preceding the next element. In other words, the
		 * element is inserted before the next element that would be returned by
		 * next().
		 *
		 * @param element inserting element.
		 */
		@Override
		public void addPrevious(final E element) {
			readLock.lock();
			try {
				pos = adjustPositionAsLiveOrHead(pos);
			} finally {
				readLock.unlock();
			}

			final AddOperation operation = new AddOperation(pos.key, element);
			execute(operation);
			// Steps over the element just inserted so that it ends up before the cursor.
			this.next();
		}

		/**
		 * Inserts all of the elements in the specified collection into the
		 * {@link KaleidoLinkedList}. The new elements will appear in the list in the
		 * order that they are returned by the specified collection's iterator. The elements
		 * are to be added before the element which will be traversed on next().
		 *
		 * @param elements inserting elements.
		 */
		@SuppressWarnings("unchecked")
		@Override
		public void addNextAll(final Collection<E> elements) {
			elements.getClass();
			readLock.lock();
			try {
				pos = adjustPositionAsLiveOrHead(pos);
			} finally {
				readLock.unlock();
			}

			final MAddOperation operation = new MAddOperation(pos.key, (Collection) elements);
			execute(operation);
		}

		/**
		 * Inserts all of the elements in the specified collection into the
		 * {@link KaleidoLinkedList}. The new elements will appear in the list in the
		 * same order that they are returned by the specified collection's iterator.
		 * The elements are to be added at the cursor, after the just traversed element.
		 *
		 * @param elements inserting elements.
		 */
		@SuppressWarnings("unchecked")
		@Override
		public void addPreviousAll(final Collection<E> elements) {
			elements.getClass();
			readLock.lock();
			Node node;
			try {
				pos = adjustPositionAsLiveOrHead(pos);
				node = pos;
			} finally {
				readLock.unlock();
			}

			final MAddOperation operation = new MAddOperation(node.key, (Collection) elements);
			execute(operation);

			// Move the cursor forward once per inserted element, so it ends after them.
			for (int i = 0; i < elements.size(); i++) {
				this.next();
			}
		}

		/**
		 * Points at the tail of the {@link KaleidoLinkedList}.
		 */
		@Override
		public void gotoTail() {
			gotoNode(tail);
		}

		/**
		 * Points at the head of the {@link KaleidoLinkedList}.
		 */
		@Override
		public void gotoHead() {
			gotoNode(head);
		}

		private void gotoNode(final Node newPos) {
			readLock.lock();
			try {
				pos = adjustPositionAsLiveOrHead(newPos);
			} finally {
				readLock.unlock();
			}
		}

		@Override
		public boolean gotoNext(final Object object) {
			readLock.lock();
			try {
				pos = adjustPositionAsLiveOrHead(pos);
				// The search starts after the element last passed, and the cursor is placed just
				// before the match, so next() returns it.
				final LiveNode node = searchFirstNextOccurrenceLiveNodeFromNode(searchNextLiveNodeOrTail(pos), object);
				if (node == null) {
					return false;
				} else {
					pos = searchPrevLiveNodeOrHead(node);
				}
			} finally {
				readLock.unlock();
			}
			return true;
		}

		@Override
		public boolean gotoPrevious(final Object object) {
			readLock.lock();
			try {
				pos = adjustPositionAsLiveOrHead(pos);
				final LiveNode node = searchFirstPrevOccurrenceLiveNodeFromNode(pos, object);
				if (node == null) {
					return false;
				} else {
					// pos is the match itself, so previous() returns it.
					pos = node;
				}
			} finally {
				readLock.unlock();
			}
			return true;
		}

		@Override
		public Cursor<E> copy() {
			return new LinkedListCursor(pos);
		}

		/**
		 * The cursor position is kept as head or a live node. Tail is handled before the lookup
		 * because its key equals head's and would resolve to head. Other nodes are looked up by
		 * key because a removed node is replaced by a tombstone under the same key. A tombstone
		 * steps back to the previous live node or head.
		 */
		private Node adjustPositionAsLiveOrHead(final Node position) {
			if (position == head) {
				return position;
			}

			if (position == tail) {
				return searchPrevLiveNodeOrHead(tail);
			}

			final Node newPos = getNodeFromHashtable(position.key);
			if (newPos instanceof LiveNode) {
				return newPos;
			}

			return searchPrevLiveNodeOrHead(newPos);
		}
	}

	private class DescendingIterator implements Iterator<E> {
		private final LinkedListCursor cursor;

		DescendingIterator() {
			cursor = new LinkedListCursor(tail);
		}

		@Override
		public boolean hasNext() {
			return cursor.hasPrevious();
		}

		@Override
		public E next() {
			return cursor.previous();
		}

		@Override
		public void remove() {
			cursor.remove();
		}
	}

	/**
	 * This is a checked exception, separate from java.lang.IndexOutOfBoundsException and shadowing
	 * it inside this class. Callers must catch or declare it.
	 */
	public static class IndexOutOfBoundsException extends Exception {
		final String msg;

		IndexOutOfBoundsException(final String msg) {
			this.msg = msg;
		}

		@Override
		public String toString() {
			return msg;
		}
	}

	public interface OperationHandler<E> extends com.naver.kaleido.OperationHandler {
		void onSnapshot(KaleidoLinkedList<E> list, E oldValue[], E newValue[]);
		void onAdd(KaleidoLinkedList<E> list, Cursor<E> position, E value);
		void onAddAll(KaleidoLinkedList<E> list, Cursor<E> position, List<E> values);
		void onSet(KaleidoLinkedList<E> list, Cursor<E> position, E oldValue, E newValue);
		void onRemove(KaleidoLinkedList<E> list, Cursor<E> position, E oldValue);
		void onClear(KaleidoLinkedList<E> list, List<E> oldValues);
	}

	////////////////////////////////////////////////////////////////////
	//
	// Overriding Methods
	//
	////////////////////////////////////////////////////////////////////
	//
	@Override
	public boolean equals(final Object obj) {
		// Order-sensitive, element-by-element comparison with any Collection. A null equals only a
		// null, and both sides must have the same length.
		if (obj == this) {
			return true;
		}

		if (!(obj instanceof Collection<?>)) {
			return false;
		}

		readLock.lock();
		try {
			final Iterator<?> first = iterator();
			final Iterator<?> second = ((Collection<?>) obj).iterator();
			while (first.hasNext() && second.hasNext()) {
				final Object o1 = first.next();
				final Object o2 = second.next();
				if (o1 == null ? o2 != null: !o1.equals(o2)) {
					return false;
				}
			}
			return !(first.hasNext() || second.hasNext());
		} finally {
			readLock.unlock();
		}
	}

	static final class AddOperation extends Operation {
		private HashKey pos;
		private Object element;

		AddOperation(final HashKey pos, final Object element) {
			super(OperationType.LIST_ADD);
			this.element = GenericUtil.forStore(element);
			this.pos = pos;
		}

		AddOperation() {
			super(OperationType.LIST_ADD);
		}

		@Override
		Object executeLocal(final KaleidoDataTypeImpl obj) {
			return ((KaleidoLinkedList<?>) obj).addLocal(element, pos, ts);
		}

		@Override
		Object executeRemote(final KaleidoDataTypeImpl obj) {
			return ((KaleidoLinkedList<?>) obj).addRemote(element, pos, ts);
		}

		@Override
		byte[] getSnapshot() {
			final Serializer serializer = SerializerBuilder.getDefault();
			GenericUtil.encode(serializer, element);
			serializer.write(pos.getBytes());
			serializer.write(this.ts);
			return serializer.finish();
		}

		@Override
		void setSnapshot(final byte[] bytes) {
			final Deserializer deserializer = DeserializerBuilder.getDefault(bytes);
			element = GenericUtil.decode(deserializer);
			// Read in getSnapshot's order: element, key bytes, timestamp.
			pos = new HashKey(deserializer.readByteArray());
			this.ts = deserializer.readTimestamp();
		}

		@Override
		String toStringOfParams() {
			return "TS[" + ts + "] pos:" + pos + ", value:" + element;
		}
	}

	static final class SetOperation extends Operation {
		private HashKey pos;
		private Object element;

		SetOperation(final HashKey pos, final Object element) {
			super(OperationType.LIST_SET);
			this.pos = pos;
			this.element = GenericUtil.forStore(element);
		}

		SetOperation() {
			super(OperationType.LIST_SET);
		}

		@Override
		Object executeLocal(final KaleidoDataTypeImpl obj) {
			return ((KaleidoLinkedList<?>) obj).setLocal(pos, element, ts);
		}

		@Override
		Object executeRemote(final KaleidoDataTypeImpl obj) {
			return ((KaleidoLinkedList<?>) obj).setRemote(pos, element, ts);
		}

		@Override
		byte[] getSnapshot() {
			final Serializer serializer = SerializerBuilder.getDefault();
			GenericUtil.encode(serializer, element);
			serializer.write(this.pos.getBytes());
			serializer.write(this.ts);
			return serializer.finish();
		}

		@Override
		void setSnapshot(final byte[] bytes) {
			final Deserializer deserializer = DeserializerBuilder.getDefault(bytes);
			element = GenericUtil.decode(deserializer);
			pos = new HashKey(deserializer.readByteArray());
			this.ts = deserializer.readTimestamp();
		}

		@Override
		public String toStringOfParams() {
			return "TS[" + this.ts + "] pos:" + pos + ", value:" + element;
		}
	}

	static final class RemoveOperation extends Operation {
		HashKey pos;

		RemoveOperation(final HashKey pos) {
			super(OperationType.LIST_REMOVE);
			this.pos = pos;
		}

		RemoveOperation() {
			super(OperationType.LIST_REMOVE);
		}

		@Override
		Object executeLocal(final KaleidoDataTypeImpl obj) {
			return ((KaleidoLinkedList<?>) obj).removeLocal(pos, ts);
		}

		@Override
		Object executeRemote(final KaleidoDataTypeImpl obj) {
			// A null delivery makes removeRemote build its own onRemove runnable instead of adding
			// to a batch.
			return ((KaleidoLinkedList<?>) obj).removeRemote(pos, ts, null);
		}

		@Override
		byte[] getSnapshot() {
			final Serializer serializer = SerializerBuilder.getDefault();
			serializer.write(this.pos.getBytes());
			serializer.write(this.ts);
			return serializer.finish();
		}

		@Override
		void setSnapshot(final byte[] bytes) {
			final Deserializer deserializer = DeserializerBuilder.getDefault(bytes);
			pos = new HashKey(deserializer.readByteArray());
			this.ts = deserializer.readTimestamp();
		}

		@Override
		String toStringOfParams() {
			return "TS[" + this.ts + "] pos:" + pos;
		}
	}

	static final class MAddOperation extends Operation {
		private Collection<Object> elements;
		private HashKey pos;

		MAddOperation(final HashKey pos, final Collection<Object> container) {
			super(OperationType.LIST_MADD);
			this.elements = new ArrayList<Object>();
			for (final Object value : container) {
				// A null element throws NullPointerException here, before the operation is built.
				value.getClass();
				this.elements.add(GenericUtil.forStore(value));
			}
			this.pos = pos;
		}

		MAddOperation() {
			super(OperationType.LIST_MADD);
		}

		@Override
		Object executeLocal(final KaleidoDataTypeImpl obj) {
			return ((KaleidoLinkedList<?>) obj).maddLocal(elements, pos, ts);
		}

		@Override
		Object executeRemote(final KaleidoDataTypeImpl obj) {
			return ((KaleidoLinkedList<?>) obj).maddRemote(elements, pos, ts);
		}

		@Override
		byte[] getSnapshot() {
			final Serializer serializer = SerializerBuilder.getDefault();
			serializer.write(this.pos.getBytes());
			serializer.write(this.ts);
			for (final Object elem : elements) {
				GenericUtil.encode(serializer, elem);
			}
			return serializer.finish();
		}

		@Override
		void setSnapshot(final byte[] bytes) {
			final Deserializer deserializer = DeserializerBuilder.getDefault(bytes);
			elements = new ArrayList<Object>();
			pos = new HashKey(deserializer.readByteArray());
			this.ts = deserializer.readTimestamp();
			// No element count is written, so elements come last and are read until the stream
			// ends. The key and timestamp come before them, as in getSnapshot.
			while (deserializer.hasMore()) {
				elements.add(GenericUtil.decode(deserializer));
			}
		}

		@Override
		String toStringOfParams() {
			final StringBuilder builder = new StringBuilder();
			for (final Object elem : elements) {
				builder.append(elem).append(" ");
			}
			return "TS[" + this.ts + "] pos:" + pos + ", value:" + builder;
		}
	}

	static final class MRemoveOperation extends Operation {
		private List<HashKey> posList;

		MRemoveOperation(final List<HashKey> posList) {
			super(OperationType.LIST_MREMOVE);
			this.posList = posList;
		}

		public MRemoveOperation() {
			super(OperationType.LIST_MREMOVE);
		}

		@Override
		Object executeLocal(final KaleidoDataTypeImpl obj) {
			return ((KaleidoLinkedList<?>) obj).mremoveLocal(this.posList, this.ts);
		}

		@Override
		Object executeRemote(final KaleidoDataTypeImpl obj) {
			return ((KaleidoLinkedList<?>) obj).mremoveRemote(this.posList, this.ts);
		}

		@Override
		byte[] getSnapshot() {
			final Serializer serializer = SerializerBuilder.getDefault();
			serializer.write(this.ts);
			for (final HashKey pos : posList) {
				serializer.write(pos.getBytes());
			}
			return serializer.finish();
		}

		@Override
		void setSnapshot(final byte[] bytes) {
			final Deserializer deserializer = DeserializerBuilder.getDefault(bytes);
			this.ts = deserializer.readTimestamp();
			this.posList = new ArrayList<HashKey>();
			// As above, keys follow the timestamp and are read until the stream ends.
			while (deserializer.hasMore()) {
				this.posList.add(new HashKey(deserializer.readByteArray()));
			}
		}

		@Override
		String toStringOfParams() {
			final StringBuilder builder = new StringBuilder();
			for (final HashKey pos : this.posList) {
				builder.append(pos).append(" ");
			}
			return "TS[" + this.ts + "] pos:" + builder;
		}
	}

	/**
	 * A node carrying a value. kill replaces it with a plain Node, the tombstone.
	 */
	private static class LiveNode extends Node {
		LiveNode(final CapacityLimitedDataType datatype, final Object value, final Node prev, final Node next,
			final Timestamp key) {
			this(datatype, value, prev, next, key, 0);
		}

		LiveNode(final CapacityLimitedDataType datatype, final Object value, final Node prev, final Node next,
			final Timestamp key, final int idNum) {
			super(datatype, prev, next, key, idNum);
			set(value);
		}

		<E> E get(final Class<E> eClass) {
			return GenericUtil.forReturn(get(), eClass);
		}

		Object getPrint(final Class<?> eClass) {
			return GenericUtil.forPrint(get(), eClass);
		}

		/**
		 * Turn this {@link LiveNode} into a {@link Node} having the provided timestamp as precedence.
		 * @param ts the precedence of the new {@link Node}
		 * @return the fresh new {@link Node} without a value.
		 */
		Node kill(final Timestamp ts) {
			// The tombstone takes over the key and both links. The live node loses its links and
			// precedence. The caller must relink the neighbours and replace the hashTable entry.
			final Node ret = new Node(super.getDatatype(), this.prev, this.next, this.key, ts);
			this.next = null;
			this.prev = null;
			this.remove();
			this.setPrecedence(null);
			return ret;
		}

		@Override
		public String toString() {
			return get() + super.toString();
		}

	}

	/**
	 * A plain Node between head and tail is a tombstone that keeps its key as a position.
	 */
	private static class Node extends CapacityElement {
		/**
		 * Flag bits combined in getMetaBytes and tested in constructByMetaBytes.
		 */
		protected static byte IS_LIVENODE = 1;
		protected static byte HAS_DELIMITER = 1 << 1;
		protected static byte HAS_PRECEDENCE = 1 << 2;

		Node prev;
		Node next;
		HashKey key;
		Timestamp precedence;

		Node(final CapacityLimitedDataType datatype, final Node prev, final Node next,
			final Timestamp key) {
			this(datatype, prev, next, key, 0);
		}

		Node(final CapacityLimitedDataType datatype, final Node prev, final Node next,
			final Timestamp key, final int idNum) {
			super(datatype, null);
			this.prev = prev;
			this.next = next;
			this.key = new HashKey(key, idNum);
			this.precedence = null;
		}

		Node(final CapacityLimitedDataType datatype, final Node prev, final Node next,
			final HashKey key, final Timestamp precedence) {
			super(datatype, null);
			this.prev = prev;
			this.next = next;
			this.key = key;
			this.precedence = precedence;
		}

		void dispose() {
			this.prev = null;
			this.next = null;
			this.key = null;
			this.remove();
			this.precedence = null;
		}

		static Node constructByMetaBytes(final CapacityLimitedDataType datatype, final byte[] metaBytes,
			final Node prev, final Node next) {
			final Deserializer deserializer = DeserializerBuilder.getDefault(metaBytes);

			final byte metaData = deserializer.readByte();
			final Timestamp tsKey = deserializer.readTimestamp();
			int idNum = 0;
			// An absent delimiter reads as 0, matching keys written without one.
			if ((metaData & HAS_DELIMITER) == HAS_DELIMITER) {
				idNum = deserializer.readInt();
			}

			final Timestamp precedence;
			if ((metaData & HAS_PRECEDENCE) == HAS_PRECEDENCE) {
				precedence = deserializer.readTimestamp();
			} else {
				precedence = null;
			}
			final Node ret;
			if ((metaData & IS_LIVENODE) == IS_LIVENODE) { // LiveNode
				// The value is left null here; setSnapshot fills it from the stream after this
				// returns.
				ret = new LiveNode(datatype, null, prev, next, tsKey, idNum);
			} else { // Node : tombstone
				ret = new Node(datatype, prev, next, tsKey, idNum);
			}

			ret.setPrecedence(precedence);
			return ret;
		}

		Timestamp getPrecedence() {
			// A node whose precedence was never set, or was cleared, counts its key timestamp as
			// precedence.
			if (precedence == null) {
				return (key.ts);
			}
			return precedence;
		}

		void setPrecedence(final Timestamp precedence) {
			this.precedence = precedence;
		}

		@Override
		public String toString() {
			String ret = " [K:" + key;

			if (precedence != null) {
				ret += ", P:" + precedence;
			}
			ret += "]";
			return ret;
		}

		/**
		 * Serializes the flags, the key and the precedence of this node, without its value.
		 */
		byte[] getMetaBytes() {
			// Layout: a flag byte (bit 0 live, bit 1 delimiter present, bit 2 precedence present),
			// the key timestamp, the delimiter int only if non-zero, and the precedence only if
			// set. Example: a live node with key T:2 and no precedence has flags 0b011.
			// constructByMetaBytes reads the same order.
			final Serializer serializer = SerializerBuilder.getDefault();
			byte metaData = 0;
			if (this instanceof LiveNode) {
				metaData |= IS_LIVENODE;
			}
			if (this.key.delimiter != 0) {
				metaData |= HAS_DELIMITER;
			}
			if (this.precedence != null) {
				metaData |= HAS_PRECEDENCE;
			}

			serializer.write(metaData);
			serializer.write(this.key.ts);
			if (this.key.delimiter != 0) {
				serializer.write(this.key.delimiter);
			}
			if (this.precedence != null) {
				serializer.write(this.precedence);
			}
			return serializer.finish();
		}
	}

	private static class HashKey {
		final Timestamp ts;
		final int delimiter;

		HashKey(final Timestamp tsKey) {
			this.ts = tsKey;
			this.delimiter = 0;
		}
		HashKey(final Timestamp tsKey, final int idNum) {
			this.ts = tsKey;
			this.delimiter = idNum;
		}

		HashKey(final byte[] key) {
			final Deserializer deserializer = DeserializerBuilder.getDefault(key);
			this.ts = deserializer.readTimestamp();
			// The delimiter bytes exist only when getBytes wrote a non-zero delimiter. Absent
			// bytes read as 0, so every key round-trips.
			if (deserializer.hasMore()) {
				this.delimiter = deserializer.readInt();
			} else {
				this.delimiter = 0;
			}
		}

		byte[] getBytes() {
			final Serializer serializer = SerializerBuilder.getDefault();
			serializer.write(ts);

			// The delimiter is written only when it is non-zero.
			if (delimiter != 0) {
				serializer.write(delimiter);
			}
			return serializer.finish();
		}

		@Override
		public boolean equals(final Object o) {
			if (o == null) {
				return false;
			}
			if (o == this) {
				return true;
			}
			if (!(o instanceof HashKey)) {
				return false;
			}

			final HashKey that = (HashKey) o;
			return (this.ts.equals(that.ts) && this.delimiter == that.delimiter);
		}

		@Override
		public int hashCode() {
			// Uses the same fields as equals, timestamp and delimiter, so equal keys hash alike.
			return this.ts.hashCode() * 31 + this.delimiter;
		}

		@Override
		public String toString() {
			return ts.toString() + (delimiter == 0 ? "" : ":" + delimiter);
		}
	}

	KaleidoLinkedList(
		final Dtuid uid,
		final String name,
		final int clientNum,
		final Class<E> eClass,
		final DataProperty property) {
		super(uid,
			  name,
			  FullDataType.LINKEDLIST,
			  new FullDataTypeSpec(eClass),
			  clientNum,
			  property);
		this.eClass = eClass;
		this.hashTable = new ConcurrentHashMap<HashKey, Node>();
		// Head and tail both get the key (Timestamp.oldest, 0), so their HashKeys are equal. Only
		// head is put in hashTable, so a lookup by either key yields head. The table thus holds
		// head plus every live node and tombstone, never tail.
		head = new Node(this, null, null, Timestamp.oldest);
		tail = new Node(this, head, null, Timestamp.oldest);
		head.next = tail;
		hashTable.put(head.key, head);
		size = 0;
	}

	int getNumOfTombstones() {
		// hashTable holds head, the live nodes and the tombstones. Example: 3 live nodes and 2
		// tombstones give 6 entries, and 6 - 3 - 1 = 2.
		return hashTable.size() - this.size - 1;
	}

	/**
	 * Each record method queues parameters in the order its matching getRunnableOf method polls
	 * them: cursor, then value or values, and for set the cursor, old value and new value.
	 * Changing one side requires changing the other. When off() is true, nothing is queued and
	 * null is returned.
	 */
	class RunnableDelivery extends BaseRunnableDelivery {
		RunnableDelivery() {
			super(KaleidoLinkedList.this.opHandler);
		}

		void mremoveRemote(final LiveNode node) {
			if (off()) {
				return;
			}

			parameters.add(node.get(eClass));
		}

		@SuppressWarnings("unchecked")
		Runnable getRunnableOfMRemoveRemote() {
			if (off()) {
				return null;
			}

			final OperationHandler<E> opHandler = (OperationHandler<E>) KaleidoLinkedList.this.opHandler;
			final List<E> values = new ArrayList(parameters);
			return new Runnable() {
				@SuppressWarnings("synthetic-access")
				@Override
				public void run() {
					opHandler.onClear(KaleidoLinkedList.this, values);
				}
			};
		}

		void removeRemote(final Node node, final LiveNode liveNode) {
			if (off()) {
				return;
			}

			// The cursor is built while the node is still live. Once the node becomes a tombstone,
			// the cursor's next adjustment moves it back to the live node before the removed one.
			parameters.add(new LinkedListCursor(node, false));
			parameters.add(liveNode.get(eClass));
		}

		@SuppressWarnings("unchecked")
		Runnable getRunnableOfRemoveRemote() {
			if (off()) {
				return null;
			}

			final OperationHandler<E> opHandler = (OperationHandler<E>) KaleidoLinkedList.this.opHandler;
			final Cursor<E> position = (Cursor<E>) parameters.poll();
			final E oldValue = (E) parameters.poll();
			return new Runnable() {
				@SuppressWarnings("synthetic-access")
				@Override
				public void run() {
					opHandler.onRemove(KaleidoLinkedList.this, position, oldValue);
				}
			};
		}

		void maddRemote(final Node node, final Collection<Object> values) {
			if (off()) {
				return;
			}

			parameters.add(new LinkedListCursor(node, false));
			final List<E> newValues = new ArrayList<E>();
			for (final Object value : values) {
				newValues.add(GenericUtil.forReturn(value, eClass));
			}
			parameters.add(newValues);
		}

		@SuppressWarnings("unchecked")
		Runnable getRunnableOfMAddRemote() {
			if (off()) {
				return null;
			}

			final OperationHandler<E> opHandler = (OperationHandler<E>) KaleidoLinkedList.this.opHandler;
			final Cursor<E> position = (Cursor<E>) parameters.poll();
			final List<E> newValues = (List<E>) parameters.poll();
			return new Runnable() {
				@SuppressWarnings("synthetic-access")
				@Override
				public void run() {
					opHandler.onAddAll(KaleidoLinkedList.this, position, newValues);
				}
			};
		}

		@SuppressWarnings("unchecked")
		Runnable getRunnableOfAddRemote(final Node node, final Object value) {
			if (off()) {
				return null;
			}

			final OperationHandler<E> opHandler = (OperationHandler<E>) KaleidoLinkedList.this.opHandler;
			// The cursor sits at the new node's predecessor, so its next() yields the added value.
			final Cursor<E> position = new LinkedListCursor(node, false);
			final E newValue = GenericUtil.forReturn(value, eClass);
			return new Runnable() {
				@SuppressWarnings("synthetic-access")
				@Override
				public void run() {
					opHandler.onAdd(KaleidoLinkedList.this, position, newValue);
				}
			};
		}

		void setRemote(final Node node, final LiveNode liveNode, final Object value) {
			if (off()) {
				return;
			}

			parameters.add(new LinkedListCursor(node, false));
			parameters.add(liveNode.get(eClass));
			parameters.add(GenericUtil.forReturn(value, eClass));
		}

		@SuppressWarnings("unchecked")
		Runnable getRunnableOfSetRemote() {
			if (off()) {
				return null;
			}

			final OperationHandler<E> opHandler = (OperationHandler<E>) KaleidoLinkedList.this.opHandler;
			final Cursor<E> position = (Cursor<E>) parameters.poll();
			final E oldValue = (E) parameters.poll();
			final E newValue = (E) parameters.poll();
			return new Runnable() {
				@SuppressWarnings("synthetic-access")
				@Override
				public void run() {
					opHandler.onSet(KaleidoLinkedList.this, position, oldValue, newValue);
				}
			};
		}
	}

	/**
	 * Unlike addRemote, there is no skip past newer nodes: the new node goes directly after pos.
	 * On capacity overflow this returns NO_OP and leaves the list untouched.
	 */
	Object addLocal(final Object value, final HashKey pos, final Timestamp timestamp) {
		if (overflowWhenAddElement(value)) {
			return NO_OP;
		}

		final Node prev = getNodeFromHashtable(pos);
		final Node next = prev.next;
		final Node node = new LiveNode(this, value, prev, next, timestamp);
		next.prev = node;
		prev.next = node;
		size++;
		hashTable.put(node.key, node);
		return true;
	}

	Object maddLocal(final Collection<Object> elements, final HashKey pos, final Timestamp timestamp) {
		if (overflowWhenAddElements(elements)) {
			return NO_OP;
		}

		final Node prev = getNodeFromHashtable(pos);
		maddCommon(elements, prev, timestamp);
		return true;
	}

	Object maddRemote(final Collection<Object> elements, final HashKey pos, final Timestamp timestamp) {
		final RunnableDelivery delivery = new RunnableDelivery();
		// All nodes of one batch share one timestamp, so this skip steps over a whole earlier
		// batch with a newer timestamp and never stops inside it.
		Node prev = getNodeFromHashtable(pos);
		// Skip past nodes with a newer timestamp inserted at the same position.
		while (timestamp.compareTo(prev.next.key.ts) < 0) {
			prev = prev.next;
		}
		delivery.maddRemote(prev, elements);
		maddCommon(elements, prev, timestamp);
		return delivery.getRunnableOfMAddRemote();
	}

	/**
	 * add a series of consecutive nodes with the specified head, but a continuously increasing idNum.
	 * @param elements values being added to this {@link KaleidoLinkedList}.
	 * @param head existing {@link Node} in this {@link KaleidoLinkedList} ahead of the first element to be added
	 * @param timestamp the timestamp of the added nodes
	 */
	void maddCommon(final Collection<Object> elements, final Node head, final Timestamp timestamp) {
		// idNum keeps keys unique within a batch that shares a timestamp. Example: three values at
		// timestamp T get keys T, T:1 and T:2, and the first has the same form as a single add.
		int idNum = 0;
		Node prev = head;
		Node node;
		for (final Object value : elements) {
			final Node next = prev.next;
			node = new LiveNode(this, value, prev, next, timestamp, idNum);
			next.prev = node;
			prev.next = node;
			size++;
			hashTable.put(node.key, node);
			prev = node;
			idNum++;
		}
	}

	/**
	 * Counts the keys that named a live node. Example: 3 keys, one of them already a tombstone,
	 * give 2.
	 */
	Object mremoveLocal(final List<HashKey> pos, final Timestamp timestamp) {
		int ret = 0;
		for (final HashKey entity : pos) {
			if (removeLocal(entity, timestamp) != NO_OP) {
				ret++;
			}
		}
		return ret;
	}

	Object mremoveRemote(final List<HashKey> pos, final Timestamp timestamp) {
		final RunnableDelivery delivery = new RunnableDelivery();
		// Removed values are collected in one shared delivery and reported once through onClear.
		// Returns NO_OP when no key named a live node.
		boolean removed = false;
		for (final HashKey entity : pos) {
			if (removeRemote(entity, timestamp, delivery) != NO_OP) {
				removed = true;
			}
		}

		if (removed == true) {
			return delivery.getRunnableOfMRemoveRemote();
		}
		return NO_OP;
	}

	Object removeLocal(final HashKey pos, final Timestamp timestamp) {
		final Node oldNode = getNodeFromHashtable(pos);
		if (oldNode instanceof LiveNode) {
			final LiveNode liveNode = (LiveNode) oldNode;
			final E ret = liveNode.get(eClass);
			// The value is read before kill, which detaches the live node. The tombstone reuses
			// the key, so the put below replaces the live node's entry. The neighbours are then
			// relinked to the tombstone.
			final Node node = liveNode.kill(timestamp);
			node.prev.next = node;
			node.next.prev = node;
			size--;
			hashTable.put(node.key, node);
			return ret;
		} else {
			return NO_OP;
		}
	}

	Object removeRemote(final HashKey pos, final Timestamp timestamp, final RunnableDelivery sDelivery) {
		final RunnableDelivery delivery = new RunnableDelivery();
		// The event is recorded before kill, while the live node still holds its value and links.
		// It goes into sDelivery for a batch, or into this method's own delivery otherwise.
		final Node oldNode = getNodeFromHashtable(pos);
		if (oldNode instanceof LiveNode) {
			final LiveNode liveNode = (LiveNode) oldNode;
			if (sDelivery != null) {
				sDelivery.mremoveRemote(liveNode);
			} else {
				delivery.removeRemote(oldNode, liveNode);
			}
			final Node node = liveNode.kill(timestamp);
			node.prev.next = node;
			node.next.prev = node;
			size--;
			hashTable.put(node.key, node);
			if (sDelivery != null) {
				return true;
			} else {
				return delivery.getRunnableOfRemoveRemote();
			}
		} else {
			// Already removed: keep the latest removal timestamp as precedence.
			if (oldNode.getPrecedence().compareTo(timestamp) < 0) {
				oldNode.setPrecedence(timestamp);
			}
			return NO_OP;
		}
	}

	Object setLocal(final HashKey pos, final Object value, final Timestamp timestamp) {
		final Node oldNode = getNodeFromHashtable(pos);
		if (oldNode instanceof LiveNode) {
			final LiveNode liveNode = (LiveNode) oldNode;
			final Object oldValue = liveNode.get(eClass);
			if (overflowWhenReplaceElement(oldValue, value)) {
				return NO_OP;
			}
			liveNode.set(value);
			// Storing the timestamp as precedence makes remote sets with older timestamps lose
			// against this one.
			liveNode.setPrecedence(timestamp);
			return oldValue;
		} else {
			return NO_OP;
		}
	}

	Object setRemote(final HashKey pos, final Object value, final Timestamp timestamp) {
		final RunnableDelivery delivery = new RunnableDelivery();
		final Node oldNode = getNodeFromHashtable(pos);
		// Last writer wins. A remote set applies only when its timestamp is newer than the node's
		// precedence, which is the key timestamp or the last set. Equal or older sets, and sets on
		// tombstones, return NO_OP.
		if (oldNode instanceof LiveNode && oldNode.getPrecedence().compareTo(timestamp) < 0) {
			final LiveNode liveNode = (LiveNode) oldNode;
			delivery.setRemote(oldNode, liveNode, value);
			liveNode.set(value);
			liveNode.setPrecedence(timestamp);
			return delivery.getRunnableOfSetRemote();
		} else {
			return NO_OP;
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	@Nonnull
	public <T> T[] toArray(@Nonnull final T[] target) {
		target.getClass();
		readLock.lock();
		try {
			return toArrayWithNoLock(target);
		} finally {
			readLock.unlock();
		}
	}

	private <T> T[] toArrayWithNoLock(@Nonnull final T[] target) {
		T[] ret = target;

		// A grown array keeps the runtime component type of target.
		if (ret.length < size) {
			@SuppressWarnings("unchecked")
			final T[] newTarget = (T[]) Array.newInstance(target.getClass().getComponentType(), size);
			ret = newTarget;
		}

		int s = 0;
		Node curr = head;
		while ((curr = curr.next) != tail) {
			if (curr instanceof LiveNode) {
				final LiveNode node = (LiveNode) curr;
				@SuppressWarnings("unchecked")
				final T value = (T) node.get(eClass);
				ret[s++] = value;
			}
		}

		// Following Collection.toArray, a larger array gets null right after the last element.
		// Example: size 2 in an array of length 4 fills indexes 0 and 1, sets 2 to null and leaves
		// 3 untouched.
		if (ret.length > size) {
			ret[size] = null;
		}

		return ret;
	}

	@Override
	public int size() {
		return size;
	}

	@Override
	public boolean isEmpty() {
		return size == 0;
	}

	@Override
	@Nonnull
	public Object[] toArray() {
		return toArray(new Object[size]);
	}

	private Node searchPrevLiveNodeOrHead(Node node) {
		if (node == head) {
			return node;
		}
		do {
			node = node.prev;
		} while (!(node instanceof LiveNode) && (node != head));
		return node;
	}

	private Node searchNextLiveNodeOrTail(Node node) {
		if (node == tail) {
			return node;
		}
		do {
			node = node.next;
		} while (!(node instanceof LiveNode) && (node != tail));
		return node;
	}

	private int searchFirstOccurrenceIndex(final Object o) {
		// An object of a class other than eClass never matches unless eClass is Object. Comparison
		// uses the stored form produced by forStore.
		if (eClass != Object.class && o.getClass() != eClass) {
			return -1;
		}

		final Object value = GenericUtil.forStore(o);
		Node curr = head;
		int index = 0;
		while ((curr = curr.next) != tail) {
			if (curr instanceof LiveNode) {
				final LiveNode node = (LiveNode) curr;
				if (node.get() instanceof byte[] && Arrays.equals((byte[]) node.get(), (byte[]) value)) {
					return index;
				}
				if (node.get().equals(value)) {
					return index;
				}
				index++;
			}
		}
		return -1;
	}

	private LiveNode searchFirstOccurrenceLiveNode(final Object o) {
		return searchFirstNextOccurrenceLiveNodeFromNode(head.next, o);
	}

	private int searchLastOccurrenceIndex(final Object o) {
		if (eClass != Object.class && o.getClass() != eClass) {
			return -1;
		}

		final Object value = GenericUtil.forStore(o);
		Node curr = tail;
		int index = size - 1;
		while ((curr = curr.prev) != head) {
			if (curr instanceof LiveNode) {
				final LiveNode node = (LiveNode) curr;
				if (node.get() instanceof byte[] && Arrays.equals((byte[]) node.get(), (byte[]) value)) {
					return index;
				}
				if (node.get().equals(value)) {
					return index;
				}
				index--;
			}
		}
		return -1;
	}

	private LiveNode searchLastOccurrenceLiveNode(final Object o) {
		return searchFirstPrevOccurrenceLiveNodeFromNode(tail.prev, o);
	}

	private LiveNode searchFirstNextOccurrenceLiveNodeFromNode(Node node, final Object obj) {
		if (eClass != Object.class && obj.getClass() != eClass) {
			return null;
		}
		final Object o = GenericUtil.forStore(obj);
		while (node != tail) {
			if (node instanceof LiveNode) {
				final LiveNode liveNode = (LiveNode) node;
				if (liveNode.get() instanceof byte[] && Arrays.equals((byte[]) liveNode.get(), (byte[]) obj)) {
					return liveNode;
				}
				if (liveNode.get().equals(o)) {
					return liveNode;
				}
			}
			node = node.next;
		}
		return null;
	}

	private LiveNode searchFirstPrevOccurrenceLiveNodeFromNode(Node node, final Object obj) {
		if (eClass != Object.class && obj.getClass() != eClass) {
			return null;
		}

		final Object o = GenericUtil.forStore(obj);
		while (node != head) {
			if (node instanceof LiveNode) {
				final LiveNode liveNode = (LiveNode) node;
				if (liveNode.get() instanceof byte[] && Arrays.equals((byte[]) liveNode.get(), (byte[]) o)) {
					return liveNode;
				}
				if (liveNode.get().equals(o)) {
					return liveNode;
				}
			}
			node = node.prev;
		}
		return null;
	}

	private Node getNodeFromHashtable(final HashKey pos) {
		return hashTable.get(pos);
	}

	private LiveNode searchLiveNodeByIndexWithReadLock(final int index) throws IndexOutOfBoundsException {
		try {
			readLock.lock();
			checkIndexValid(index);
			// The walk starts from the nearer end. Example: with size 10, indexes 0 to 4 walk
			// forward from head and 5 to 9 walk back from tail.
			if (index < (size >> 1)) {
				final Node head = this.head;
				Node curr = head;
				int s = -1;
				while ((curr = curr.next) != tail) {
					if (curr instanceof LiveNode) {
						s++;
						if (s == index) {
							return (LiveNode) curr;
						}
					}
				}
			} else {
				int s = size;
				Node curr = tail;
				while ((curr = curr.prev) != head) {
					if (curr instanceof LiveNode) {
						s--;
						if (s == index) {
							return (LiveNode) curr;
						}
					}
				}
			}
			return null;
		} finally {
			readLock.unlock();
		}
	}

	/**
	 * Returns the node after which an element inserted at index goes: head for 0, otherwise the
	 * live node at index - 1. Example: with size 5 and index 3, it walks back from tail over 3
	 * live nodes (s = 5, 4, 3) and reaches the live node at index 2. An index equal to size gives
	 * the last live node.
	 */
	private Node searchPositionByIndexWithReadLock(final int index) throws IndexOutOfBoundsException {
		try {
			readLock.lock();
			checkIndexPositionValid(index);
			if (index == 0) {
				return head;
			}
			Node curr;
			if (index < (size >> 1)) {
				curr = head;
				for (int s = 1; s <= index; s++) {
					do {
						curr = curr.next;
					} while (!(curr instanceof LiveNode));
				}
			} else {
				curr = tail;
				for (int s = size; s >= index; s--) {
					do {
						curr = curr.prev;
					} while (!(curr instanceof LiveNode));
				}
			}
			return (LiveNode) curr;
		} finally {
			readLock.unlock();
		}
	}

	/**
	 * Returns -1 for head. A node not found among the live nodes yields the live count, which
	 * equals size.
	 */
	private int searchIndexByNode(final Node position) {
		if (position == head) {
			return -1;
		}

		int index = 0;
		Node curr = head;
		while ((curr = curr.next) != tail) {
			if (curr instanceof LiveNode) {
				if (curr == position) {
					return index;
				}
				index++;
			}
		}
		return index;
	}

	private void checkIndexValid(final int index) throws IndexOutOfBoundsException {
		if (!isValidIndex(index)) {
			throw new IndexOutOfBoundsException("Index: " + index + ", Size:" + size);
		}
	}

	private boolean isValidIndex(final int index) {
		return index >= 0 && index < size;
	}

	private void checkIndexPositionValid(final int index) throws IndexOutOfBoundsException {
		if (!isValidIndexPosition(index)) {
			throw new IndexOutOfBoundsException("Index: " + index + ", Size:" + size);
		}
	}

	private boolean isValidIndexPosition(final int index) {
		return index >= 0 && index <= size;
	}

	@Override
	@Nonnull
	public Iterator<E> iterator() {
		return listIterator();
	}

	@Override
	@Nonnull
	public Iterator<E> descendingIterator() {
		return new DescendingIterator();
	}

	/**
	 * Returns a cursor at the header of the {@link KaleidoLinkedList}.
	 *
	 * @return the cursor at the header of the {@link KaleidoLinkedList}.
	 */
	@Nonnull
	public ListIterator<E> listIterator() {
		return new LinkedListCursor();
	}

	/**
	 * Returns a cursor at the selected position of the {@link KaleidoLinkedList}.
	 *
	 * @return the cursor at the selected position of the
	 *         {@link KaleidoLinkedList}.
	 */
	@Nonnull
	public ListIterator<E> listIterator(final int index) throws IndexOutOfBoundsException {
		return new LinkedListCursor(index);
	}

	/**
	 * Returns a cursor at the tail of the {@link KaleidoLinkedList}.
	 *
	 * @return the cursor at the tail of the {@link KaleidoLinkedList}.
	 */
	public ListIterator<E> listIteratorFromTail() {
		return new LinkedListCursor(tail);
	}

	/**
	 * Returns a cursor at the header of the {@link KaleidoLinkedList}.
	 *
	 * @return the cursor at the header of the {@link KaleidoLinkedList}.
	 */
	public Cursor<E> cursor() {
		return new LinkedListCursor();
	}

	/**
	 * Returns a cursor at the selected position of the {@link KaleidoLinkedList}.
	 *
	 * @return the cursor at the selected position of the
	 *         {@link KaleidoLinkedList}.
	 */
	public Cursor<E> cursor(final int index) throws IndexOutOfBoundsException {
		return new LinkedListCursor(index);
	}

	/**
	 * Returns a cursor at the tail of the {@link KaleidoLinkedList}.
	 *
	 * @return the cursor at the tail of the {@link KaleidoLinkedList}.
	 */
	public Cursor<E> cursorFromLast() {
		return new LinkedListCursor(tail);
	}

	/**
	 * Tests if this container contains all of the elements in the specified valueContainer.
	 * The Complexity is O(m * n) where the size of this list is m,
	 * and size of given collection valueContainer is n.
	 *
	 * @param valueContainer elements to be tested whether it is contained in this container.
	 * @return true if this container contains all of the elements in the specified valueContainer, otherwise
	 *         return false.
	 */
	@Override
	public boolean containsAll(@Nonnull final Collection<?> valueContainer) {
		valueContainer.getClass();
		try {
			readLock.lock();
			for (final Object o : valueContainer) {
				o.getClass();
				if (eClass != Object.class && o.getClass() != eClass) {
					return false;
				}

				if (!contains(o)) {
					return false;
				}
			}
			return true;
		} finally {
			readLock.unlock();
		}
	}

	/**
	 * Matching keys are collected under the read lock and then removed by one MRemoveOperation;
	 * nothing executes when none match. valueContainer.contains receives each element in its
	 * returned form from get(eClass).
	 */
	private boolean doRemoveOrRetainAll(final boolean remove, final Collection<?> valueContainer) {
		boolean modified = false;
		valueContainer.getClass();
		readLock.lock();
		final List<HashKey> positions = new ArrayList<HashKey>();
		final List<Object> oldValues = new ArrayList<Object>();
		try {
			Node curr = head;
			while ((curr = curr.next) != tail) {
				if (curr instanceof LiveNode) {
					final LiveNode node = (LiveNode) curr;
					if (remove) {
						final E value = node.get(eClass);
						if (valueContainer.contains(value)) {
							positions.add(node.key);
							oldValues.add(node.get());
							modified = true;
						}
					} else {
						final E value = node.get(eClass);
						if (!valueContainer.contains(value)) {
							positions.add(node.key);
							oldValues.add(node.get());
							modified = true;
						}
					}
				}
			}
		} finally {
			readLock.unlock();
		}

		if (modified) {
			final MRemoveOperation operation = new MRemoveOperation(positions);
			execute(operation);
		}

		return modified;
	}

	/**
	 * Retains only the elements in this container that are contained in the
	 * valueContainer (optional operation). The Complexity is O(m * n) where the
	 * size of this list is m, and size of given collection valueContainer is n.
	 *
	 * @param valueContainer containing elements to be retained in this container.
	 * @return true if this list changed as a result of the call.
	 */
	@Override
	public boolean retainAll(final Collection<?> valueContainer) {
		return doRemoveOrRetainAll(false, valueContainer);
	}

	/**
	 * Removes all of this container's elements that are also contained in the
	 * specified valueContainer (optional operation). The complexity is O(m * n) where
	 * the size of this list is m, and size of given collection valueContainer is n.
	 *
	 * @param valueContainer containing elements to be removed from this container.
	 * @return true if this list changed as a result of the call.
	 */
	@Override
	public boolean removeAll(final Collection<?> valueContainer) {
		return doRemoveOrRetainAll(true, valueContainer);
	}

	@Override
	public void clear() {
		// Removes all live keys with one MRemoveOperation; an empty list executes nothing.
		final List<HashKey> positions = new ArrayList<HashKey>(size);
		try {
			readLock.lock();
			Node curr = head;
			while ((curr = curr.next) != tail) {
				if (curr instanceof LiveNode) {
					final LiveNode node = (LiveNode) curr;
					positions.add(node.key);
				}
			}
		} finally {
			readLock.unlock();
		}

		if (positions.size() > 0) {
			final MRemoveOperation operation = new MRemoveOperation(positions);
			execute(operation);
		}
	}

	@SuppressWarnings("synthetic-access")
	@Override
	String getInternalState() {
		readLock.lock();
		try {
			final StringBuilder sb = new StringBuilder();
			sb.append(super.getInternalState());
			Node curr = head;
			sb.append("HEAD");
			curr = curr.next;
			while (curr != null) {
				sb.append("\n->").append(" ");
				if (curr instanceof LiveNode) {
					sb.append(curr.toString());
				} else {
					if (curr == tail) {
						sb.append("TAIL");
					} else {
						sb.append(curr.toString());
					}

				}
				curr = curr.next;
			}
			return sb.toString();
		} finally {
			readLock.unlock();
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	void setTypeClasses(final FullDataTypeSpec spec) {
		this.eClass = (Class<E>) spec.getValueClass();
	}
}
