package com.naver.kaleido;

import com.google.gson.JsonObject;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * 임의의 실수(real number)를 저장하고 조작하기 위한 데이터 타입.
 *  
 */
public final class KaleidoRealCnt extends PrivKaleidoData.KaleidoDataTypeImpl implements
		KaleidoDataType {

	/**
	 * The only state. A snapshot serializes just this double, so getCapacityInBytes reports 8
	 * bytes.
	 */
	private double value = 0;
	
	/***
	 * KaleidoRealCnt 객체를 생성한다. 생성 시점의 값은 0 이다. <br> <br>
	 *            
	 * @param client
	 *            실수값 생성을 위한 Kaleido client.
	 * @param name
	 *            응용이 제공하고 관리하는 key. 각 key는 하나의 값을 식별한다.
	 * @param option
	 *            데이터 타입 옵션.
	 * @return 정상적으로 생성된 경우에만 KaleidoRealCnt 에 대한 핸들 객체를 리턴한다.
	 *         생성에 실패하면 null을 리턴한다.
	 */
	@Nullable
	public static KaleidoRealCnt create(@Nonnull KaleidoClient client,
			@Nonnull String name, DataTypeOptions option) {

		// The overloads without init start the value at 0. The overloads without handler pass
		// null.
		return create(client, name, option, 0, null);
	}
	
	@Nullable
	public static KaleidoRealCnt create(@Nonnull KaleidoClient client,
			@Nonnull String name, DataTypeOptions option, double init) {

		return create(client, name, option, init, null);
	}
	
	@Nullable
	public static KaleidoRealCnt create(@Nonnull KaleidoClient client,
			@Nonnull String name, DataTypeOptions option, DataHandler<? extends KaleidoDataType> handler) {

		return create(client, name, option, 0, handler);
	}

	@Nullable
	public static KaleidoRealCnt create(@Nonnull KaleidoClient client,
			@Nonnull String name, DataTypeOptions option, double init, DataHandler<? extends KaleidoDataType> handler) {

		// The client must be a KaleidoClientImpl; any other implementation throws
		// ClassCastException, which is not caught here.
		KaleidoClientImpl clientImpl = (KaleidoClientImpl) client;
		KaleidoRealCnt realcnt = null;
		try {
			if (!clientImpl.accquireAvailability()) {
				return null;
			}
			checkCreate(clientImpl, name);
			realcnt = new KaleidoRealCnt(new PrivUid.Dtuid(), name, clientImpl.getClientId().getNum(),
					createDataProperty(clientImpl, option));
			// The initial value is set before createCommon runs, so the object already holds it
			// when createCommon receives it.
			realcnt.init(init);
			KaleidoRealCnt.createCommon(clientImpl, realcnt, handler);
		} catch (KaleidoStorageException e) {
			logger.error("Failed to attach KaleidoRealCnt {}.", name, e);
			return null;
		} finally {
			// Runs on every exit path: normal return, the early return above, and a caught storage
			// failure.
			clientImpl.releaseAvailability();
		}
		return realcnt;
	}
	
	/***
	 * 기존에 생성되어 이용 가능한 실수 값 객체의 핸들을 가져온다.
	 * 
	 * @param client
	 *            값을 얻기 위한 Kaleido client.
	 * @param name
	 *            응용이 제공하고 관리하는 key.
	 * @param option
	 *            데이터 타입 옵션.
	 * @return KaleidoRealCnt의 핸들 객체. 실패하면 null을 리턴한다.
	 */
	@Nullable
	public static KaleidoRealCnt attach(@Nonnull KaleidoClient client,
			@Nonnull String name, DataTypeOptions option) {

		return attach(client, name, option, null);
	}
	
	@Nullable
	public static KaleidoRealCnt attach(@Nonnull KaleidoClient client,
			@Nonnull String name, DataTypeOptions option, DataHandler<? extends KaleidoDataType> handler) {

		return doAttachOrCreate(client, name, option, handler, false);
	}

	/**
	 * 기존에 생성되어 이용 가능한 실수 값 객체의 핸들을 가져온다. 그리고 만약 key에 해당이 되는 객체가 없다면 새로
	 * 생성한다.
	 * 
	 * @param client
	 *            값을 얻기 위한 Kaleido client.
	 * @param name
	 *            응용이 제공하고 관리하는 key.
	 * @param option
	 *            데이터 타입 옵션.
	 * @return KaleidoRealCnt의 핸들 객체. 실패하면 null을 리턴한다.
	 */
	@Nullable
	public static KaleidoRealCnt attachOrCreate(@Nonnull KaleidoClient client,
			@Nonnull String name, DataTypeOptions option) {

		return doAttachOrCreate(client, name, option, null, true);
	}
	
	@Nullable
	public static KaleidoRealCnt attachOrCreate(@Nonnull KaleidoClient client,
			@Nonnull String name, DataTypeOptions option, DataHandler<? extends KaleidoDataType> handler) {

		return doAttachOrCreate(client, name, option, handler, true);
	}
	
	@Override
	Runnable getSnapshotOperationHandlerRunnable(Object oldValue){
		
		// Assumes opHandler is a KaleidoRealCnt.OperationHandler, which setRemoteOperationHandler
		// enforces.
		OperationHandler localHandler = (OperationHandler)opHandler;
		// oldValue must be a Double; null fails with NullPointerException on unboxing.
		double oldobject = (double) oldValue;
		// Both values are captured now, so the runnable reports them even if it runs after later
		// changes.
		double newobject = getAsNativeObjectWithNoLock();
		
		return new Runnable() {
			public void run() {
				localHandler.onSnapshot(KaleidoRealCnt.this, oldobject, newobject);
			}			
		};
	}

	@Override
	public <H extends com.naver.kaleido.OperationHandler> void setRemoteOperationHandler(
			H handler) {
		// A handler of another type is ignored and the previous handler stays in place.
		if (handler instanceof OperationHandler)
			this.opHandler = handler;
	}

	/**
	 * read lock을 잡고 캐시된 값을 가져온다.
	 * 
	 * @return 지금 조회되는 값을 리턴한다. 
	 */
	@Override
	public Double getAsNativeObject() {
		
		try {
			readLock.lock();
			return getAsNativeObjectWithNoLock();
		} finally {
			readLock.unlock();
		}
	}

	/**
	 * read lock에 대한 잠금없이 캐시된 값을 가져온다.
	 * 
	 * @return 지금 조회되는 값을 리턴한다. 
	 */
	@Override
	public Double getAsNativeObjectWithNoLock() {
		
		return value;
	}

	KaleidoRealCnt(PrivUid.Dtuid myid, 
			String key,
			int cid,
			PrivDataProperty.DataProperty property
	){
		super(myid, key, PrivDataType.FullDataType.REALCNT, new PrivDataTypeSpec.FullDataTypeSpec(), cid,	property);
	}
	
	
	private static KaleidoRealCnt doAttachOrCreate(@Nonnull KaleidoClient client,
			@Nonnull String name, DataTypeOptions option, DataHandler<? extends KaleidoDataType> handler, boolean isCreate) {

		KaleidoClientImpl clientImpl = (KaleidoClientImpl) client;
		KaleidoRealCnt realcnt = null;
		
		try {
			if (!clientImpl.accquireAvailability()) {
				return null;
			}
			// An existing instance is returned as is. isCreate decides whether a missing key may
			// be created.
			realcnt = (KaleidoRealCnt) checkAttach(clientImpl, name, DataType.REALCNT, new PrivDataTypeSpec.FullDataTypeSpec(), handler, isCreate);
			if( realcnt != null ) return realcnt;
			
			realcnt = new KaleidoRealCnt(new PrivUid.Dtuid(), name, clientImpl.getClientId().getNum(),
					createDataProperty(clientImpl, option));
			// Unlike create, init is not called here, so the value stays at the field default 0 at
			// this point.
			KaleidoRealCnt.attachCommon(clientImpl, realcnt, isCreate, option, handler);
			
		} catch (KaleidoStorageException e) {
			logger.error("Failed to attach KaleidoRealCnt {}.", name, e);
			return null;
		} finally {
			clientImpl.releaseAvailability();
		}
		return realcnt;
	}

	@Override
	byte[] getSnapshot() {		
		PrivSerializer.Serializer serializer = PrivSerializer.SerializerBuilder.getDefault();
		// The snapshot is exactly one double; setSnapshot reads back exactly one.
		serializer.write(value);
		return serializer.finish();		
	}
	

	@Override
	void setSnapshot(byte[] snapshot){
		
		PrivDeserializer.Deserializer deserializer = PrivDeserializer.DeserializerBuilder.getDefault(snapshot);
		value = deserializer.readDouble();
		
	}
	
	@Override
	void init(Object initVal){
		// initVal must be a Double. Null throws NullPointerException, and a boxed Integer throws
		// ClassCastException.
		value = (double) initVal; 
	}

	@Override
	String getSummary() {		
		
		return "value: "+value;
	}

	/**
	 * 내부적으로 value를 ds만큼 증가시킨다.
	 * 
	 * @param ds 더하고자 하는 양
	 * @return 증가된 후의 값
	 */
	private double incLocal(double ds){
		value+=ds;
		return value;
	}
	
	Object incRemote(double ds){
		
		RunnableDelivery rd = new RunnableDelivery();
		
		// The old value is captured before the increment so the handler gets both, e.g. 2.5 with
		// ds 1.0 yields (2.5, 3.5).
		double old = value;
		double nval = incLocal(ds);
		
		// Returns null when handler delivery is off.
		return rd.getRunnableOfIncRemote(old, nval);
	}
	
	@Override
	Double getPrintJson(){
		
		return value;
	}
	
	/**
	 * 현재 값을 가져온다. <br> <br>
	 * 
	 * @return 현재 값.
	 */
	public double get() {			
		return value;
	}
	
	/**
	 * 이 값을 1 증가시킨다. <br> <br>
	 * 
	 * @return 연산 실행 후의 값. 연산이 수행되지 않으면 현재 값을 리턴한다.
	 */
	public double inc() {
		return inc(1);
	}

	
	/**
	 * 이 값을 ds만큼 증가시킨다. <br> <br>
	 * 
	 * @param ds 더하고자 하는 양. 음수도 가능하다. 
	 * @return 연산 실행 후의 값. 연산이 수행되지 않으면 현재 값을 리턴한다.
	 */
	public double inc(double ds) {
		Object retval = execute(new IncOperation(ds));
		// NO_OP means the operation was not applied; the current value is then read without taking
		// the lock.
		return retval == NO_OP ? value : (double) retval;
	}
	
	
	/**
	 * 이 값을 1 감소시킨다. <br> <br>
	 * 
	 * @return 연산 실행 후의 값. 연산이 수행되지 않으면 현재 값을 리턴한다.
	 */
	public double dec(){	
		// dec(ds) is inc(-ds), so a negative ds increases the value.
		return inc(-1);
	}
	
	/**
	 * 이 값을 ds 만큼 감소시킨다. <br> <br>
	 * 
	 * @param ds 감소시키고자 하는 양. 음수도 가능하다. 
	 * @return 연산 실행 후의 값. 연산이 수행되지 않으면 현재 값을 리턴한다.
	 */
	public double dec(double ds){	
		return inc(-ds);
	}
	
	/**
	 * 이 값에 ds만큼 곱한다. 곱한 결과와 현재 값의 차이만큼 증가 연산을 수행한다. <br> <br>
	 * 
	 * @param ds 곱하고자 하는 양.
	 * @return 연산 실행 후의 값. 연산이 수행되지 않으면 현재 값을 리턴한다.
	 */
	public double multi(double ds){

		double curval;
		double newval;
		// Multiplication travels as an increment by the difference, e.g. value 4, ds 3: delta 8,
		// result 12. The delta comes from the value read here. If the value changes before inc,
		// the same delta is added to the new value.
		readLock.lock();
		try{
			newval = value*ds;
			curval = value;
		}finally{
			readLock.unlock();
		}
		return inc(newval-curval);
	}
	
	/**
	 * 이 값을 ds만큼 나눈다. 나눈 결과와 현재 값의 차이만큼 증가 연산을 수행한다. <br> <br>
	 * 
	 * @param ds 나누고자 하는 양 
	 * @return 연산 실행 후의 값. 연산이 수행되지 않으면 현재 값을 리턴한다.
	 */
	public double div(double ds){

		double curval;
		double newval;
		// Division uses the same increment scheme, e.g. 6 / 2 gives delta -3. When ds is 0, the
		// delta is infinite or NaN (0/0), and the value becomes infinite or NaN.
		readLock.lock();
		try{
			newval = value/ds;
			curval = value;
		}finally{
			readLock.unlock();	
		}		
		return inc(newval-curval);
	}
	
	static final class IncOperation extends PrivOperations.Operation{
		
		/**
		 * The delta carried by the operation, both locally and when sent remotely.
		 */
		private double value;
		
		/**
		 * Leaves the delta at 0 until setSnapshot fills it in.
		 */
		public IncOperation(){
			super(PrivOperationType.OperationType.REALCNT_INC);
		}
		
		IncOperation(double val){
			super(PrivOperationType.OperationType.REALCNT_INC);
			value = val;
		}		
		
		@Override
		byte[] getSnapshot() {				
			PrivSerializer.Serializer serializer = PrivSerializer.SerializerBuilder.getDefault();			
			serializer.write(value);			
			return serializer.finish();
		}

		@Override
		void setSnapshot(byte[] snapshot) {
			
			PrivDeserializer.Deserializer deserializer = PrivDeserializer.DeserializerBuilder.getDefault(snapshot);
			value = deserializer.readDouble();			
			
		}

		
		@Override
		String toStringOfParams() {			
			return "delta:"+String.valueOf(value);
		}

		@Override
		Object executeLocal(PrivKaleidoData.KaleidoDataTypeImpl impl) {
			
			KaleidoRealCnt realcnt = (KaleidoRealCnt) impl;			
			// The local path returns the new value. The remote path returns a handler Runnable or
			// null.
			return realcnt.incLocal(value);
		}

		@Override
		Object executeRemote(PrivKaleidoData.KaleidoDataTypeImpl impl) {

			KaleidoRealCnt realcnt = (KaleidoRealCnt) impl;			
			return realcnt.incRemote(value);			
		}
		
		@Override
		JsonObject getAsJsonObject(){
			
			JsonObject jobj = super.getAsJsonObject();
			jobj.addProperty("value", value);
			
			return jobj;
		}
		
		
	}

	
	/**
	 * 실수 값에 대한 이벤트 핸들러 규격이다. <br> <br>
	 * 
	 * 이 실수 값에 대한 change 이벤트와 <br> <br>
	 * 
	 * 동기화(snapshot) 이벤트가 있다. <br> <br>
	 */
	public interface OperationHandler extends com.naver.kaleido.OperationHandler {
		
		/** 
		 * 원격 연산으로 값이 업데이트된 후 호출되는 함수이다.
		 *  
		 * @param realcnt 변화가 일어난 RealCnt
		 * @param oldValue 변화 전 값 
		 * @param newValue 변화 후 값
		 * 
		 */		
		void onValueChanged(KaleidoRealCnt realcnt, double oldValue, double newValue);
		
		void onSnapshot(KaleidoRealCnt realcnt, double oldValue, double newValue);	
	}

	class RunnableDelivery extends BaseRunnableDelivery {
				
		RunnableDelivery(){
			// The handler is captured when the delivery object is built.
			super(KaleidoRealCnt.this.opHandler);
		}
				
		Runnable getRunnableOfIncRemote(double oldValue, double newValue){			
			if (off()) {		
				return null;
			}
			final OperationHandler localHandler = (OperationHandler)KaleidoRealCnt.this.opHandler;
			return new Runnable() {
				public void run() {							
					localHandler.onValueChanged(KaleidoRealCnt.this, oldValue, newValue);
				}			
			};					
		}
		
	}

	@Override
	public int getCapacityInBytes(){
		
		// Double.SIZE is 64 bits, giving 8 bytes.
		return Double.SIZE/8;
	}

	/**
	 * Holds no resources beyond the primitive field, so there is nothing to release.
	 */
	@Override
	void doUnload() {
		
	}
	
	/**
	 * This type has no value class to take from the spec.
	 */
	@Override
	void setTypeClasses(PrivDataTypeSpec.FullDataTypeSpec spec) {		
	}

}
