package com.naver.kaleido;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/***
 * 제네릭 값 하나를 저장하는 데이터 타입. 용량 제한이 걸리는 데이터타입으로써 하나의 엘리먼트를 가지고 연산은 전체 교체로만 가능하다.<br> <br> 
 * 
 * @param <V> 데이터 타입 스펙에서 지정된 내부 데이터의 클래스 타입  
 */
public final class KaleidoVariable<V> extends CapacityLimitedDataType implements KaleidoDataType {

	private Class<V> valueClass;
	private CapacityElement element;
	/**
	 * Starts at Timestamp.oldest, so the first remote set with any later timestamp is applied.
	 */
	private PrivTimestamp.Timestamp timestamp;
	
	/***
	 * KaleidoVariable 객체를 생성한다. 초기값은 null 이다. <br> <br>
	 *            
	 * @param client
	 *            KaleidoVariable 생성을 위한 Kaleido client.
	 * @param name
	 *            응용이 제공하고 관리하는 key. 각 key는 하나의 값을 식별한다.
	 * @param option
	 *            데이터 타입 옵션.
	 * @param valueClass 데이터 타입 스펙에서 지정된 내부 데이터의 클래스 타입
	 * 
	 * @return 정상적으로 생성된 경우에만 KaleidoVariable 에 대한 핸들 객체를 리턴한다. 
	 *         생성에 실패하면 null을 리턴한다.
	 */
	@Nullable
	public static <V> KaleidoVariable<V> create(@Nonnull KaleidoClient client,
			@Nonnull String name, DataTypeOptions option, @Nonnull Class<V> valueClass) {
		// The initial value is null.
		return create(client, name, option, valueClass, null, null);
	}

	
	/**
	 * 초기값을 지정하는 것 외에는 create(client, name, option, valueClass)와 동일하다. <br>
	 * 
	 * @param initialVal 생성 당시의 초기값. 
	 */ 
	@Nullable
	public static <V> KaleidoVariable<V> create(@Nonnull KaleidoClient client,
			@Nonnull String name, DataTypeOptions option, @Nonnull Class<V> valueClass, V initialVal) {
		return create(client, name, option, valueClass, initialVal, null);
	}
	
	
	@Nullable
	public static <V> KaleidoVariable<V> create(@Nonnull KaleidoClient client,
			@Nonnull String name, DataTypeOptions option, @Nonnull Class<V> valueClass, 
			DataHandler<? extends KaleidoDataType> handler) {
		return create(client, name, option, valueClass, null, handler);
	}
	
	@Nullable
	public static <V> KaleidoVariable<V> create(@Nonnull KaleidoClient client,
			@Nonnull String name, DataTypeOptions option, @Nonnull Class<V> valueClass, 
			V initialVal, 
			DataHandler<? extends KaleidoDataType> handler) {

		// The client must be a KaleidoClientImpl; other implementations throw ClassCastException.
		KaleidoClientImpl clientImpl = (KaleidoClientImpl) client;
		KaleidoVariable<V> variable = null;
		try {
			if (!clientImpl.accquireAvailability()) {
				return null;
			}
			checkCreate(clientImpl, name);
			variable = new KaleidoVariable<V>(new PrivUid.Dtuid(), name, clientImpl.getClientId().getNum(), valueClass,
					createDataProperty(clientImpl, option));
			// The initial value is stored before createCommon, converted by forStore into the
			// stored form.
			variable.init(initialVal);
			KaleidoVariable.createCommon(clientImpl, variable, handler);
		} catch (KaleidoStorageException e) {
			logger.error("Failed to attach KaleidoVariable {}.", name, e);
			return null;
		} finally {
			clientImpl.releaseAvailability();
		}
		return variable;
	}
	
	/***
	 * 기존에 생성되어 이용 가능한 객체의 핸들을 가져온다.
	 * 
	 * @param client
	 *            값을 얻기 위한 Kaleido client.
	 * @param name
	 *            응용이 제공하고 관리하는 key.
	 * @param option
	 *            데이터 타입 옵션.
	 * @param valueClass 데이터 타입 스펙에서 지정된 내부 데이터의 클래스 타입 
	 *            
	 * @return KaleidoVariable의 핸들 객체. 실패하면 null을 리턴한다.
	 */
	@Nullable
	public static <V> KaleidoVariable<V> attach(@Nonnull KaleidoClient client,
			@Nonnull String name, DataTypeOptions option, @Nonnull Class<V> valueClass) {
				
		return attach(client, name, option, valueClass, null);
	}
	
	@Nullable
	public static <V> KaleidoVariable<V> attach(@Nonnull KaleidoClient client,
			@Nonnull String name, DataTypeOptions option, @Nonnull Class<V> valueClass, 
			DataHandler<? extends KaleidoDataType> handler) {
							
		return doAttachOrCreate(client, name, option, valueClass, handler, false);
	}

	/**
	 * 기존에 생성되어 이용 가능한 객체의 핸들을 가져온다. 
	 * 그리고 만약 key에 해당이 되는 객체가 없다면 새로 생성한다. 
	 * 
	 *	파라미터는 attach(client, name, option, valueClass)의 것과 동일하다. <br>
	 */
	@Nullable
	public static <V> KaleidoVariable<V> attachOrCreate(@Nonnull KaleidoClient client,
			@Nonnull String name, DataTypeOptions option, @Nonnull Class<V> valueClass) {
		
		return doAttachOrCreate(client, name, option, valueClass, null, true);
	}
	
	@Nullable
	public static <V> KaleidoVariable<V> attachOrCreate(@Nonnull KaleidoClient client,
			@Nonnull String name, DataTypeOptions option, @Nonnull Class<V> valueClass, 
			DataHandler<? extends KaleidoDataType> handler) {
		
		return doAttachOrCreate(client, name, option, valueClass, handler, true);
	}
	
	@Override
	Runnable getSnapshotOperationHandlerRunnable(Object oldValue){
				
		// The cast of oldValue is unchecked, so a wrong type only fails when the handler uses it.
		final OperationHandler localHandler = (OperationHandler)opHandler;
		V oldobject = (V) oldValue;
		final V newobject = getAsNativeObjectWithNoLock();
				
		return new Runnable() {
			public void run() {
				localHandler.onSnapshot(KaleidoVariable.this, oldobject, newobject);
			}			
		};
	}


	@Override
	public <H extends com.naver.kaleido.OperationHandler> void setRemoteOperationHandler(
			H handler) {
		if (handler instanceof OperationHandler)
			this.opHandler = handler;
		
	}
	
	/**
	 * read lock을 잡고 캐시된 값을 가져온다. 
	 * 
	 * 저장된 값을 valueClass 타입으로 변환하여 리턴한다.
	 * 
	 * @return 지금 조회되는 값을 리턴한다. 
	 */
	@Override
	public V getAsNativeObject() {
		
		try{
			readLock.lock();
			return getAsNativeObjectWithNoLock();
		}
		finally{
			readLock.unlock();
		}
	}
	
	/**
	 * read lock에 대한 잠금없이 캐시된 값을 가져온다.
	 *   
	 * @return 지금 조회되는 값을 리턴한다. 
	 */
	@Override
	V getAsNativeObjectWithNoLock() {
		
		// Converts the stored form back to valueClass on every read.
		return GenericUtil.forReturn(element.get(), valueClass);
	}
	
	KaleidoVariable(PrivUid.Dtuid myid, 
			String key,
			int cid, 
			Class<V> valueClass,			
			PrivDataProperty.DataProperty property
	){
		super(myid, key, PrivDataType.FullDataType.VARIABLE, new PrivDataTypeSpec.FullDataTypeSpec(valueClass), cid, property);
		this.valueClass = valueClass;
		// The element starts empty (null).
		this.element = new CapacityElement(this, null);		
		this.timestamp = PrivTimestamp.Timestamp.oldest;
	}
	
	private static <V> KaleidoVariable<V> doAttachOrCreate(@Nonnull KaleidoClient client,
			@Nonnull String name, DataTypeOptions option, @Nonnull Class<V> valueClass, 
			DataHandler<? extends KaleidoDataType> handler, boolean isCreate) {

		KaleidoClientImpl clientImpl = (KaleidoClientImpl) client;
		KaleidoVariable<V> variable = null;
		
		try {
			if (!clientImpl.accquireAvailability()) {
				return null;
			}
			variable = (KaleidoVariable<V>) checkAttach(clientImpl, name, 
					DataType.VARIABLE, new PrivDataTypeSpec.FullDataTypeSpec(valueClass), handler, isCreate);
			// An existing instance is returned without creating a new one.
			if( variable != null ) return variable;
			
			variable = new KaleidoVariable<V>(new PrivUid.Dtuid(), name, clientImpl.getClientId().getNum(), valueClass,
					createDataProperty(clientImpl, option));
			KaleidoVariable.attachCommon(clientImpl, variable, isCreate, option, handler);
			
		} catch (KaleidoStorageException e) {
			logger.error("Failed to attach KaleidoVariable {}.", name, e);
			return null;
		} finally {
			clientImpl.releaseAvailability();
		}
		return variable;
	}
	
	@Override
	void init(Object initVal){
		// Uses the same stored form as SetOperation, so values compare and encode alike.
		element.set(GenericUtil.forStore(initVal));	
	}
	
	
	@Override
	void doUnload() {		
		element.remove();;
		// After unload the timestamp is null. setSnapshot restores it, and setRemote needs it
		// non-null.
		this.timestamp = null;
	}
	
	
	@Override
	Object getPrintJson(){
		return GenericUtil.forPrint(element.get(), valueClass);
	}

	
	/**
	 * 원격에서 받은 값으로 업데이트 한다.
	 * 
	 * 받은 타임스탬프가 로컬의 타임스탬프보다 클 때만 값과 타임스탬프를 함께 업데이트 한다. 
	 * 
	 * @param newval 새 값
	 * @param newts 새 값의 타임스탬프
	 * @return 업데이트한 경우 핸들러 호출용 Runnable을, 그렇지 않으면 NO_OP을 리턴한다.
	 */
	private Object setRemote(Object newval, PrivTimestamp.Timestamp newts){
		
		// Last writer wins. Only a strictly newer timestamp applies; an equal or older one is
		// dropped as NO_OP. Unlike setLocal, no capacity check is made here.
		if(timestamp.compareTo(newts) < 0 ){
			
			RunnableDelivery rd = new RunnableDelivery();
			
			// The old value is in stored form; the delivery converts both values to valueClass.
			Object oldval = element.get(); 
			
			element.set(newval);
			timestamp = newts;
				
			return rd.getRunnableOfSetRemote(oldval, newval);
		}else{			
			return NO_OP;
		}
	}

	@Override
	byte[] getSnapshot() {		
		PrivSerializer.Serializer serializer = PrivSerializer.SerializerBuilder.getDefault();
				
		// Order is value, then timestamp; setSnapshot reads in the same order.
		GenericUtil.encode(serializer, element.get());
			
		serializer.write(timestamp);
			
		return serializer.finish();			
	}
	

	//serialized(value)+serialized(Timestamp)
	@Override
	void setSnapshot(byte[] snapshot){
		// Capacity accounting starts over before the restored value replaces the current one.
		resetCapacity();
		
		PrivDeserializer.Deserializer deserializer = PrivDeserializer.DeserializerBuilder.getDefault(snapshot);
		
		element.set(GenericUtil.decode(deserializer));		
		timestamp =  deserializer.readTimestamp();
	}

	
	@Override
	String getInternalState(){
		
		return getKey()+" ["+timestamp+"]"+"<"+valueClass.getName()+"> "+element.get();
	}
	
	@Override
	void setTypeClasses(PrivDataTypeSpec.FullDataTypeSpec spec) {		
		// The cast is unchecked; it replaces the class used by every later conversion.
		this.valueClass = (Class<V>) spec.getValueClass();
	}
	
	/**
	 * 현재 값을 업데이트 한다.
	 * <br>
	 * @param newval 새로 지정하고자 하는 값. null 가능하다.
	 * @return 연산 실행 결과. 로컬 실행 시에는 업데이트 전의 값을 리턴한다. <br> <br>
	 */
	public V set(V newval){
		Object r = execute(new SetOperation(newval));
		return r == NO_OP ? null : (V) r;
	}
	
	/**
	 * 로컬에서 값을 교체하고 타임스탬프를 갱신한다.
	 * 
	 * @param newObject 새로 지정하고자 하는 값. null 가능하다.
	 * @param newTs 새 값의 타임스탬프
	 * @return 교체 전의 값. 용량을 초과하면 NO_OP을 리턴한다.
	 */
	private Object setLocal(Object newObject, PrivTimestamp.Timestamp newTs){
		
		// The previous value is converted to valueClass and is also what the method returns.
		Object curobj = GenericUtil.forReturn(element.get(), valueClass);
		
		// When the replacement would exceed capacity, neither value nor timestamp changes.
		if (overflowWhenReplaceElement(curobj, newObject))
			return NO_OP;
		
		element.set(newObject);
		timestamp = newTs;
		
		return curobj;
	}
	
	/**
	 * 현재 값을 가져온다. <br> <br>
	 * 
	 * @return 현재 값.
	 */
	public V get() {			
		
		return GenericUtil.forReturn(element.get(), valueClass);
	}

	/**
	 * 저장된 값 자체를 비교한다. 타임스탬프는 비교하지 않는다. <br> <br>
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == null)
			return false;
		if (obj == this)
			return true;
		if (!(obj instanceof KaleidoVariable))
			return false;
		
		KaleidoVariable<V> target = (KaleidoVariable<V>) obj;
		
		// Compares stored values only. Timestamps and valueClass are ignored, and two empty
		// variables are equal.
		if(element.get() == null && target.element.get() == null) { 
			return true;
		}
		if(element.get() == null || !element.get().equals(target.element.get())) {
			return false;
		}
		return true;
	}
	
	@Override
	String getSummary() {		
		return "-";
	}	
	
	/***
	 * 값 전체를 교체하는 연산. <br>	
	 */
	final static class SetOperation extends PrivOperations.Operation{
		
		// GenericUtil.forStore로 변환된 저장용 값
		private Object value;
		
		SetOperation(){
			
			super(PrivOperationType.OperationType.VARIABLE_SET);
		}
		
		SetOperation(Object val){	
			
			super(PrivOperationType.OperationType.VARIABLE_SET);			
			// Held in stored form so encode and setLocal/setRemote use it directly.
			value = GenericUtil.forStore(val);
		}

		@Override
		byte[] getSnapshot() {
				
			PrivSerializer.Serializer serializer = PrivSerializer.SerializerBuilder.getDefault();
			
			GenericUtil.encode(serializer, value);
			
			// ts comes from the base operation and is written after the value, matching
			// setSnapshot.
			serializer.write(ts);
			
			return serializer.finish();
		}
		
		//serialized value+Timestamp
		@Override
		void setSnapshot(byte[] snapshot) {
			
			PrivDeserializer.Deserializer deserializer = PrivDeserializer.DeserializerBuilder.getDefault(snapshot);			
			value = GenericUtil.decode(deserializer);			
			ts = deserializer.readTimestamp();
			
		}
			

		@Override
		String toStringOfParams() {		 
			
			return "["+ts+"] "+value+"("+(value != null ? value.getClass().getSimpleName() : "null")+")";
		}
		
		@Override
		Object executeLocal(PrivKaleidoData.KaleidoDataTypeImpl impl) {			
			KaleidoVariable variable = (KaleidoVariable) impl; 
			return variable.setLocal(value, ts);
		}

		@Override
		Object executeRemote(PrivKaleidoData.KaleidoDataTypeImpl impl) {			
			KaleidoVariable variable = (KaleidoVariable) impl;
			// Returns a handler Runnable, null when delivery is off, or NO_OP for a stale
			// timestamp.
			return variable.setRemote(value, ts);
		}
	}
	
	public interface OperationHandler<V> extends com.naver.kaleido.OperationHandler{
		
		/** 
		 * 원격 연산으로 값이 업데이트된 후 호출되는 함수이다.
		 * 
		 * @param variable 변화가 일어난 KaleidoVariable 
		 * @param oldValue 변화 전 값. null 가능하다.
		 * @param newValue 변화 후 값. null 가능하다.
		 * 
		 */
		void onSet(KaleidoVariable<V> variable, V oldValue, V newValue);

		void onSnapshot(KaleidoVariable<V> variable, V oldValue, V newValue);
	}
	
	class RunnableDelivery extends BaseRunnableDelivery {
		
		RunnableDelivery(){
			super(KaleidoVariable.this.opHandler);
		}

		Runnable getRunnableOfSetRemote(Object oldObject, Object newObject){			
			if (off()) {			
				return null;
			}
			final OperationHandler localHandler = (OperationHandler) KaleidoVariable.this.opHandler;
			// Conversions happen when the runnable is built, not when it runs.
			final V oldValue = GenericUtil.forReturn(oldObject, valueClass);
			final V newValue = GenericUtil.forReturn(newObject, valueClass);
			return new Runnable() {
				public void run() {							
					localHandler.onSet(KaleidoVariable.this, oldValue, newValue);				
				}			
			};
		}
	}
}
