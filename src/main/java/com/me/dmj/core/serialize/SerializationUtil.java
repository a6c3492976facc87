/*
 * Converts ByteAble objects to and from a byte stream through a Byter, and separately to JSON, by
 * reflecting over fields marked with ByteSerial. getAllFields collects those fields up the class
 * hierarchy and weights each one by its class level and id. serialize writes the fields in
 * ascending weight and deSerialize0 reads them in the same order, so the two sides depend on that
 * shared order. The writer starts each object with a header from writeStrictnessConfig or
 * writeObjNullStatus, and the reader parses a leading byte to pick the concrete class or the enum
 * constant. serializeToJson walks the same fields unsorted and builds a JSONObject instead.
 */
package com.me.dmj.core.serialize;

import com.me.dmj.core.factory.DmFactoryProvider;
import com.me.dmj.core.factory.DmSingletonIndicator;
import com.me.dmj.core.util.DmjUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StreamCorruptedException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The private constructor and getInstance give a factory-managed singleton whose only instance
 * state is byteSerializableClasses, which isTypeByteSerializable reads.
 */
final class SerializationUtil implements DmSingletonIndicator {
	
	static final String LOG_NAME ="SerializerLog";
	static final Logger LOGGER = Logger.getLogger(LOG_NAME);
	private SerializationUtil() {
		
	}
	private static SerializationUtil getInstance() {
		return DmFactoryProvider.getSingletonInstance(SerializationUtil.class);
	}
	
	//VS_IGNORE_START
	private final List<Class<?>> byteSerializableClasses =  Arrays.asList(
			int.class, long.class, byte.class, Long.class, String.class, 
			boolean.class, Boolean.class, Integer.class, ByteAble.class);
	//VS_IGNORE_END
	
	public static JSONObject serializeToJson(ByteAble byteAble) {
		// An empty object is returned for a null argument, for an object whose isJsonAble is
		// false, and when the outer catch swallows an exception.
		JSONObject jsonObject = new JSONObject();
		
		try {
			if(byteAble != null) {
				boolean jsonAble = byteAble.isJsonAble();
				boolean isSerializeNull = byteAble.serializeNulls();
				if(jsonAble) {
					// Sorting is off here because JSON output is keyed by field name, not by
					// position.
					WeightedField[] weightedFields = getAllFields(byteAble.getClass());
					for (WeightedField weightedField : weightedFields) {
						Field field = weightedField.getField();	
						// The prior accessibility is captured so that the finally block can
						// restore it even when reading the value throws.
						boolean fieldAccessible = field.isAccessible(); 
						try {
							field.setAccessible(true);
							try {
								String key = field.getName();
								Class<?> clazz = field.getType();
								// Declared types outside the two package prefixes are written as
								// plain values. Types inside them are either nested as ByteAble or
								// written as their string form.
								if(!clazz.getName().startsWith("com.me") 
										&& !clazz.getName().startsWith("com.adventnet")) {
									boolean isByteArray = false;
									Type type = field.getGenericType();
				
									// Only a non-generic array with byte components, that is
									// byte[], is flagged; int[] or String[] fall through to the
									// plain branch below.
									if(!(type instanceof ParameterizedType)) {
										//non-parameterized type
										Class<?> typeClazz = field.getType();
										if(typeClazz.isArray()) {
											typeClazz = field.getType().getComponentType();
											isByteArray = byte.class.equals(typeClazz);
										}
									}						
									// A null byte[] adds nothing, whatever serializeNulls says.
									if(isByteArray) {
										byte[] bar = (byte[]) field.get(byteAble);
										if(bar != null) {
											Base64.Encoder encoder = Base64.getEncoder();
											String encodedStr = encoder.encodeToString(bar);
											DmjUtil.safeAddToJson(jsonObject, key, encodedStr, isSerializeNull);
										}
									}
									else if(type instanceof ParameterizedType) {
										//some kind of parameterized type
										ParameterizedType pType = (ParameterizedType) type;
										Type pRawType = pType.getRawType();	
										// Only List fields with a byte-serializable element type
										// produce output. Other generic types, and lists that are
										// null or empty, leave the key out.
										if(List.class.equals(pRawType)) {
											//list type
											Type[] genericTypes = pType.getActualTypeArguments();
											if(isTypeByteSerializable(genericTypes[0])) {
												List<?> list = (List<?>) field.get(byteAble);
												if(list != null && ! (list.isEmpty()) ) {							
													JSONArray jsonArray = new JSONArray();
													for (Object listObj : list) {
														// A String, Long or Integer element goes in as its plain value.
														if(listObj != null && !(listObj instanceof ByteAble)) {
															jsonArray.put(listObj);
														}
														// Null elements are dropped. A ByteAble element is
														// added as its toJson output only when it is
														// jsonAble and it either serializes nulls or yields
														// a non-empty object.
														ByteAble listObjByteAble = listObj instanceof ByteAble ? (ByteAble) listObj : null;
														if(listObjByteAble != null && 
																listObjByteAble.isJsonAble()) {
															JSONObject listJsonByteAble = listObjByteAble.toJson();	
															if(listObjByteAble.serializeNulls() 
																|| ( listJsonByteAble != null) && listJsonByteAble.length() > 0) {
																jsonArray.put(listObjByteAble.toJson());
															}															
														}
													}
													DmjUtil.safeAddToJson(jsonObject, key, jsonArray, isSerializeNull);
												}
											}
										}
										//TODO handle other parameterized type for json serialization
									}
									else
									{
										//plain type
										DmjUtil.safeAddToJson(jsonObject, key, field.get(byteAble), isSerializeNull);
									}
								}
								else if( field.get(byteAble) instanceof ByteAble && 
										ByteAble.class.isAssignableFrom(clazz) ) {
									ByteAble b = (ByteAble)field.get(byteAble);
									if(b != null) {
										// Enum constants go in by their string form. Other
										// ByteAble values nest as objects, and fall back to their
										// string form when toJson returns no keys.
										if(b.getClass().isEnum()) {
											DmjUtil.safeAddToJson(jsonObject, key, String.valueOf(b), isSerializeNull);
										} else {
											JSONObject bToJson = b.toJson();
											if(bToJson.length() == 0) {
												DmjUtil.safeAddToJson(jsonObject, key, String.valueOf(field.get(byteAble)), isSerializeNull);
											} else {
												DmjUtil.safeAddToJson(jsonObject, key, b.toJson(), isSerializeNull);
											}
										}
									} else {
										DmjUtil.safeAddToJson(jsonObject, key, String.valueOf(b), isSerializeNull);
									}
								} else {
									DmjUtil.safeAddToJson(jsonObject, key, String.valueOf(field.get(byteAble)), isSerializeNull);
								}
							} catch (Exception e) {
								// A failure on one field is logged and the loop moves on, so the
								// result may lack that key.
								LOGGER.log(Level.SEVERE, 
										MessageFormat.format("exception doing JS serialization of {0}", field), e);
							}
						}
						finally {							
							field.setAccessible(fieldAccessible);
						}
					}
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, null, e);
		}
		return jsonObject;
	}
	
	/**
	 * Returns true only for a concrete, non-enum class that is the first ByteAble in its line: its
	 * superclass is not ByteAble and none of its direct interfaces extends ByteAble. Example: for
	 * class B extends A, where A implements ByteAble, the superclass test gives false; a class
	 * that extends Object and implements only ByteAble gives true. The result is logged from the
	 * finally block.
	 */
	static boolean isStrict(Class<? extends ByteAble> clazz) {
		boolean strict = true;
		try {
			Class<?> superClazz = clazz.getSuperclass();
			strict = (superClazz == null) || ! ByteAble.class.isAssignableFrom(superClazz);
			Class<?>[] interfaces = clazz.getInterfaces();
			for (int i = 0; i < interfaces.length && strict; i++) {
				Class<?> interfaceClazz = interfaces[i];
				if(!interfaceClazz.equals(ByteAble.class) && 
						ByteAble.class.isAssignableFrom(interfaceClazz)) {
					strict = false;
					break;
				}
			}					
			if(strict) {
				if(clazz.isInterface()) {
					strict = false;
				}else if(clazz.isEnum()) {
					strict = false;
				}
			}
		} finally {
			LOGGER.log(Level.INFO, "{0} is{1}strict", new Object[] {clazz, strict ? " ":" not "});			
		}
		return strict;
	}
	
	/**
	 * Pairs a ByteSerial field with its sort key, which getAllFields computes as class level times
	 * 100 plus the field's id. toString builds its text on the first call and caches it.
	 */
	private static final class WeightedField {
		private final int weight;
		private final Field field;
		private String toStr = null;
		private WeightedField(int weight, Field field) {
			this.weight = weight;
			this.field = field;
		}
		
		int getWeight() {
			return weight;
		}
		
		Field getField() {
			return field;
		}
		
		@Override
		public String toString() {
			if(toStr == null) {
				StringBuilder sb = new StringBuilder();
				DmjUtil.append(sb, "weight", weight, false, false);
				DmjUtil.append(sb, "field", field, false, true);
				toStr = sb.toString();
			}
			
			return toStr;
		}		
	}	
	
	/**
	 * Holds a class together with its field array, for lookups through CLASS_META_MAP in
	 * getAllFields.
	 */
	private static class SerializationClassMeta<T extends ByteAble> {
		private final Class<T> clazz; 
		private final WeightedField[] weightedFields;
		SerializationClassMeta(Class<T> clazz, WeightedField[] weightedFields) {
			this.clazz = clazz;
			this.weightedFields = weightedFields;
		}
	}
	
	/**
	 * Takes a Type but treats it as a Class. It is true when the type equals a listed class or is
	 * a subtype of one, so any ByteAble implementation passes through the ByteAble entry. Unlisted
	 * types such as Byte or Short are rejected with a warning. A type argument that is not a
	 * Class, such as the List<String> inside List<List<String>>, fails the equality test and then
	 * makes the cast throw ClassCastException.
	 */
	private static boolean isTypeByteSerializable(Object obj ) {
		boolean typeByteSerializable = false;
		List<Class<?>> byteSerializableClasses = getInstance().byteSerializableClasses;
		 
		for (int i = 0; !typeByteSerializable && (i < byteSerializableClasses.size()); i++) {
			if(byteSerializableClasses.get(i).equals(obj) || 
					byteSerializableClasses.get(i).isAssignableFrom((Class<?>) obj)) {
				typeByteSerializable = true;
			}
		}
		if(!typeByteSerializable) {
			LOGGER.log(Level.WARNING, "{0} is not serializable", obj);
		}
		return typeByteSerializable;
	}
	
	//VS_IGNORE_START
	private static final HashMap<Class<? extends ByteAble>, SerializationClassMeta<? extends ByteAble>> 
						CLASS_META_MAP = new HashMap<>();
	//VS_IGNORE_END
	
	private static boolean isTypeByteSerializable(Field field) {
		boolean typeByteSerializable = true;
		Type genericType = field.getGenericType();
		// Parameterized types other than List pass this check unexamined. The writer and reader
		// handle a generic ByteAble class by its raw type, and log the others as unsupported and
		// leave them out of the stream.
		if(genericType instanceof ParameterizedType) {
			ParameterizedType pType = (ParameterizedType) genericType;
			Type pRawType = pType.getRawType();
			if(List.class.equals(pRawType)) {
				//list type
				Type[] genericTypes = pType.getActualTypeArguments();
				// Every type argument of the List must pass; the loop stops at the first failure.
				for (int i = 0; typeByteSerializable && (i < genericTypes.length); i++) {
					typeByteSerializable &= isTypeByteSerializable(genericTypes[i]);
				}
			}
		}
		else {
			//non parameterized types
			Class<?> typeClazz = field.getType();
			// For an array field the component type is tested, so int[] passes through int while
			// Byte[] is rejected.
			if(typeClazz.isArray()) {
				typeClazz = field.getType().getComponentType();
			}				
			typeByteSerializable = isTypeByteSerializable(typeClazz);
		}
		return typeByteSerializable;
	}
		
	/**
	 * Recurses to the superclass before reading clazz's own fields, so ancestor fields are added
	 * first and get a lower level; the return value is the next free level. Trace for C extends B
	 * extends Object: Object sits at level 0 and returns 1, B's fields get weight 100+id and B
	 * returns 2, and C's fields get weight 200+id. Ids must be nonzero and unique within one
	 * class. The same id in a superclass and a subclass is allowed, because visitedIds is per
	 * class.
	 */
	private static <T extends ByteAble>int getAllFields(int depth, 
			Class<T> clazz, List<WeightedField> weightedFields) throws IOException {
		if(depth > 10 || weightedFields.size() > 30) {
			LOGGER.log(Level.WARNING, "object to serialize seems oddly big!");
			if(depth > 20 || weightedFields.size() > 50) {
				throw new IOException("depth and size crossed limit");
			}
		}
		if(clazz != null) {			
			@SuppressWarnings("unchecked")
			Class<? extends ByteAble> superClazz = (Class<? extends ByteAble>) clazz.getSuperclass();
			if(superClazz != null) {
				depth = getAllFields(depth, superClazz, weightedFields);
			}
			Set<Integer> visitedIds = new HashSet<>();
			Field[] fields = clazz.getDeclaredFields();			
			for (Field field : fields) {
				// Fields without ByteSerial, or whose type fails isTypeByteSerializable, are left
				// out of both the byte stream and the JSON.
				if(field.isAnnotationPresent(ByteSerial.class)) {
					boolean typeByteSerializable = isTypeByteSerializable(field);
					if(typeByteSerializable) {
						ByteSerial bs = field.getAnnotation(ByteSerial.class);
						int id = bs.id();
						if((id == 0) || visitedIds.contains(id)) {
							throw new IOException("poorly defined class. "+id+" exists already");
						}
						visitedIds.add(id);
						weightedFields.add(new WeightedField(depth*100+id, field));
					}
				}
			}
			++depth;
		}
		return depth;
	}
	
	/**
	 * Unsorted variant used by serializeToJson; it returns null for a null class or one that is
	 * not ByteAble.
	 */
	static <T extends ByteAble> WeightedField[] getAllFields(Class<T> clazz) throws IOException {
		return getAllFields("", clazz, false);
	}
	/**
	 * A class found in CLASS_META_MAP reuses its stored array as is; any other class has its
	 * hierarchy walked afresh on each call. With sort true the fields are ordered by ascending
	 * weight. serialize and deSerialize0 both pass true, so writer and reader agree on the order.
	 * Arrays.sort on objects is stable, so equal weights keep their collection order.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	private static <T extends ByteAble> WeightedField[] getAllFields(String logMsgIndent, Class<T> clazz, boolean sort) 
																							throws IOException {
		if( clazz != null &&
				ByteAble.class.isAssignableFrom(clazz) ) {
			WeightedField[] weightedFieldsAr;
			if(! CLASS_META_MAP.containsKey(clazz)) {
				List<WeightedField> weightedFields = new ArrayList<>(50); 
				getAllFields(0, clazz, weightedFields);
				weightedFieldsAr = weightedFields.toArray(new WeightedField[0]);	
				if(sort) {
					Arrays.sort(weightedFieldsAr, Comparator.comparingInt(WeightedField::getWeight));
				}
			} else {
				weightedFieldsAr = (CLASS_META_MAP.get(clazz)).weightedFields;
			}
			debugLog(Level.INFO, "SerializationUtil", "getAllFields", "{0}weighted fields :{1}", 
					logMsgIndent, Arrays.toString(weightedFieldsAr));
			return weightedFieldsAr;
		}
		return null;
	}
	
	/**
	 * Picks the Byter write call by typeObj, which is the raw type for generic fields and the
	 * field's own type otherwise; actualTypes is non-null only for generic fields. The primitive
	 * and wrapper checks come before the ByteAble check. A List field hands its first type
	 * argument to writeList as the element type. A byte[] reaches the last typed branch because it
	 * is neither ByteAble nor List. Arrays of other types are logged as unsupported and write
	 * nothing.
	 */
	private static <T extends ByteAble> void writeFieldIntoByter(Field field, Type typeObj, Type[] actualTypes, 
																Byter byter, T byteAble) throws IOException { 
		
		boolean isFieldAccessible = false;
		try {
			isFieldAccessible = field.isAccessible();
			field.setAccessible(true);					

			Class<?> typeClazz = field.getType();
			ByteSerial bs = field.getAnnotation(ByteSerial.class);
			// Among these writes, only the int and String ones receive the ByteSerial annotation.
			if(int.class.equals(typeObj)) {
				byter.writeIntNative(field.getInt(byteAble), bs);
			} else if(long.class.equals(typeObj)) {
				byter.writeLongNative(field.getLong(byteAble));
			} else if(byte.class.equals(typeObj)) {
				byter.writeByte(field.getByte(byteAble));							
			} else if(String.class.equals(typeObj)) {
				byter.writeString((String)field.get(byteAble), bs);
			} else if(boolean.class.equals(typeObj)) {
				byter.writeBooleanNative(((Boolean)field.get(byteAble)));
			}  else if(Boolean.class.equals(typeObj)) {
				byter.writeBooleanWrapper(((Boolean)field.get(byteAble)));	
			} else if(Integer.class.equals(typeObj)) {
				byter.writeIntWrapper(((Integer)field.get(byteAble)));
			} else if(Long.class.equals(typeObj)) {
				byter.writeLongWrapper(((Long)field.get(byteAble)));
			} else if(ByteAble.class.isAssignableFrom((Class<?>) typeObj)) {
				byter.writeByteAble(((ByteAble)field.get(byteAble)), (Class<ByteAble>)typeObj);
			} else if(List.class.equals(typeObj)) {
				@SuppressWarnings("unchecked")
				List<? extends ByteAble> list = (List<ByteAble>) field.get(byteAble);
				byter.writeList(list, actualTypes[0]);								
			} else if(typeClazz.isArray() && byte.class.equals(typeClazz.getComponentType())){
				byte[] b = (byte[])field.get(byteAble);
				byter.writeByteArray(b);
			}
			else {
				//TODO: custom type hander here
				LOGGER.log(Level.SEVERE, "{0} is an un-supported type", typeObj);
			}
		} catch (IllegalAccessException e) {
			// IllegalAccessException is rethrown as a plain IOException, and its detail survives
			// only in the log.
			LOGGER.log(Level.SEVERE, null, e);
			throw new IOException("IllegalAccessException");
		} finally {

			// Restores the accessibility flag captured at the start, also on failure.
			field.setAccessible(isFieldAccessible);
		}
	}
	
	/**
	 * Splits a generic field type into its raw type and type arguments before dispatch. A
	 * non-generic field passes its type and null arguments.
	 */
	private static <T extends ByteAble> void writeFieldToByter(Field field, Byter byter, T byteAble) throws IOException {
		Type type = field.getGenericType();
		byter.appendToLogBuilder("byting {0} of type:{1}", field, type);
		if(type instanceof ParameterizedType) {
			Type[] actualTypes = ((ParameterizedType) type).getActualTypeArguments();
			writeFieldIntoByter(field, ((ParameterizedType) type).getRawType(), 
					actualTypes, byter, byteAble);
		}
		else {
			writeFieldIntoByter(field, type, null, byter, byteAble);
		}
	}
	
	//VS_IGNORE_START
	static <T extends ByteAble> Byter serialize(T byteAble) throws IOException {
		// With no field class, the header always comes from writeObjNullStatus, whether or not the
		// object is null.
		return serialize(byteAble, null);
	}
	//VS_IGNORE_END
	
	static <T extends ByteAble> Byter serialize(T byteAble, Class<? extends ByteAble> parentClass) 
																		throws IOException {
		// Each call builds a new Byter, which the three-argument form fills and returns.
		return serialize(byteAble, new Byter(true) , parentClass);
	}
	
	/**
	 * Writes a header, then every serializable field in weight order, then calls finishWriting.
	 * For a null object, or a null or final fieldClass, the header comes from writeObjNullStatus.
	 * The exception is an enum whose class equals fieldClass, which gets a strictness header so
	 * the reader can pick the constant. For a non-final fieldClass, the object's class must be
	 * assignable to it. The strictness header is then written against fieldClass, so the reader
	 * can resolve the concrete class through getImpl. The Byter log is flushed in finally.
	 */
	@SuppressWarnings("unchecked")
	static <T extends ByteAble> Byter serialize(T byteAble, Byter byter, Class<? extends ByteAble> fieldClass) throws IOException {
		try {
			long startTime = System.currentTimeMillis();
			Class<T> objClazz = null;
			if(byteAble == null) {
				byter.writeObjNullStatus(byteAble);
			}
			else {
				byter.appendToLogBuilder("serializing {0} class", byteAble.getClass());
				objClazz = (Class<T>) byteAble.getClass();
				String logMsgIndent = byter.getLogMsgIndent();
				debugLog(Level.INFO, 
						"SerializationUtil", "serialize","{0}serializing obj instance of class:{1}", 
						logMsgIndent, objClazz);
				if( fieldClass == null || Modifier.isFinal(fieldClass.getModifiers())) {
					if( objClazz.isEnum() && objClazz.equals(fieldClass)) {
						writeStrictnessConfig(byteAble, objClazz, byter);
					}
					else
					{
						byter.writeObjNullStatus(byteAble);
					}
				}
				else {
					debugLog(Level.INFO, 
							"SerializationUtil", "serialize",
							"{0}serializing obj instance of class:{1}, fieldClass:{2}", 
							logMsgIndent, objClazz, fieldClass);
					
					// A mismatch throws before any header byte is written.
					if( ! fieldClass.isAssignableFrom(objClazz)) {
						throw new IOException(
								MessageFormat.format("{0} is not assignable from {1}", fieldClass, objClazz));
					}
					writeStrictnessConfig(byteAble, fieldClass, byter);
				}
				// Sorted by weight, so the order matches what deSerialize0 reads.
				WeightedField[] weightedFields = getAllFields(logMsgIndent, objClazz, true);
				if( weightedFields != null && weightedFields.length > 0 ) {
					for (WeightedField weightedField : weightedFields) {
						Field field = weightedField.getField();
						try {							
							// Debug collection brackets each field, so the field's own bytes are
							// logged as Base64 with weight and length, even if the write throws.
							byter.startDebugCollection();
							writeFieldToByter(field, byter, byteAble);		
						}
						finally {
							byter.stopDebugCollection();
							byte[] bar = byter.getDebugCollection();
							if(bar != null) {
								Base64.Encoder encoder = Base64.getEncoder();
								String encodedStr = encoder.encodeToString(bar);
								byter.appendToLogBuilder("{0} {1} : {2}, len:{3}", 
										weightedField.getWeight(), weightedField.getField(), 
										encodedStr, bar.length);
							}
						}
					}
				}
			}			
			// Runs for the null case too, since the null branch falls through to here.
			byter.finishWriting(byteAble, fieldClass);	
			return byter;
		}
		finally {
			byter.log();
		}
	}
	
	/**
	 * Unlike the writer, this receives the full generic type and handles ParameterizedType itself.
	 * A List is read through parseList with its element class, a generic ByteAble through its raw
	 * type, and any other generic type reads nothing. Unsupported cases are found afterwards by
	 * comparing the Byter's parse counter before and after. An unchanged counter is logged, and
	 * the field keeps the value the constructor gave it.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static <T extends ByteAble> void readByterStreamIntoField(Field field, 
														Type typeObj, Byter byter, 
														InputStream is, T byteAbleInstance) throws Exception {
		

		boolean isFieldAccessible = false;
		try {
			int readBefore = byter.getParseRead();
			isFieldAccessible = field.isAccessible();
			field.setAccessible(true);	
			
			Class<?> typeClazz = field.getType(); 
			ByteSerial bs = field.getAnnotation(ByteSerial.class);
			
			if(typeObj instanceof ParameterizedType) {
				ParameterizedType pType = (ParameterizedType) typeObj;
				Type rawType = pType.getRawType();
				Type[] argTypes = ((ParameterizedType) typeObj).getActualTypeArguments();
				if(List.class.equals(rawType)) {
					// Its element type must be a plain Class, otherwise the cast throws and the
					// whole deSerialize fails.
					field.set(byteAbleInstance, byter.parseList(is, (Class<?>)argTypes[0], bs));
				} else if(ByteAble.class.isAssignableFrom((Class<?>) rawType)) {
					// A generic ByteAble class, which writeFieldIntoByter writes by its raw type.
					field.set(byteAbleInstance, byter.parseByteAble(is, (Class<T>) rawType));
				}
			}
			else if(int.class.equals(typeObj)) {
				field.set(byteAbleInstance, byter.parseIntNative(is, bs));
			} else if(long.class.equals(typeObj)) {
				field.set(byteAbleInstance, byter.parseLongNative(is));
			} else if(byte.class.equals(typeObj)) {
				field.set(byteAbleInstance, byter.parseByte(is));
			} else if(String.class.equals(typeObj)) {
				field.set(byteAbleInstance, byter.parseString(is, bs));
			} else if(boolean.class.equals(typeObj)) {
				field.set(byteAbleInstance, byter.parseBooleanNative(is));
			} else if(Boolean.class.equals(typeObj)) {
				field.set(byteAbleInstance, byter.parseBooleanWrapper(is));
			} else if(Integer.class.equals(typeObj)) {
				field.set(byteAbleInstance, byter.parseIntWrapper(is));
			} else if(Long.class.equals(typeObj)) {
				field.set(byteAbleInstance, byter.parseLongWrapper(is));
			} else if(ByteAble.class.isAssignableFrom((Class<?>) typeObj)) {
				field.set(byteAbleInstance, byter.parseByteAble(is, (Class<T>)typeObj));
			} else if(typeClazz.isArray() && byte.class.equals(typeClazz.getComponentType())){
				field.set(byteAbleInstance, byter.parseByteArray(is, bs));
			}
			int readAfter = byter.getParseRead();
			if(readAfter == readBefore) {
				//TODO:de-serialize user defined classes.
				LOGGER.log(Level.SEVERE, 
						"{0} seems to be an un-supported type-> readBefore:{1}, readAfter:{2} ", 
						new Object[] {typeObj, readBefore, readAfter});
			}
		} finally {
			field.setAccessible(isFieldAccessible);
		}
	}
	
	//VS_IGNORE_START
	static <T extends ByteAble> T deSerialize(InputStream is, Class<T> byteAbleClass) throws IOException {
		// Uses a fresh Byter, which the three-argument form closes before returning.
		return deSerialize(is, byteAbleClass, new Byter());
	}
	//VS_IGNORE_END
	
	@SuppressWarnings("unchecked")
	static <T extends ByteAble> T deSerialize(InputStream is, Class<T> byteAbleClass, Byter byter) 
																			throws IOException {
		// Reads the header first: a leading byte of -1 returns null without reading further. Any
		// exception, including reflection failures in deSerialize0, is logged and rethrown as an
		// IOException that carries only the original message. The Byter is logged and closed in
		// finally, so a caller-supplied Byter comes back closed.
		T byteAbleInstance = null;	
		try {
			int[] strictnessConfigs = parseStrictnessConfig(is, byter);
			byte strictnessConfig = (byte) strictnessConfigs[0];
			int strictnessConfigInt = strictnessConfigs[1];
			if(strictnessConfig == -1) {
				return null;
			}
			
			byteAbleInstance = deSerialize0(is, byteAbleClass, byter, strictnessConfig, strictnessConfigInt);
		}
		catch (Exception e) {
			LOGGER.log(Level.INFO, "exception de serializing " + byteAbleClass, e);
			throw new IOException(e.getMessage());
		}
		finally {			
			byter.log();
			byter.close();
		}		
		return byteAbleInstance;
	}
	
	/**
	 * Resolves the class to build from the header byte. A header of 0 means the requested class
	 * itself. Any other value makes a non-final class call its public static getImpl(byte) to map
	 * the byte to a concrete subclass, while a final class is used directly. Example: a header of
	 * 3 read for a non-final class invokes getImpl((byte) 3) and builds whatever class it returns.
	 * The resolved class must be the requested class or a subtype, else StreamCorruptedException
	 * is thrown.
	 */
	private static <T extends ByteAble> T deSerialize0(InputStream is, Class<T> byteAbleClass,
									Byter byter, byte strictnessConfig, int strictnessConfigInt) 
																			throws Exception {
		Class<? extends T> streamClazz;
		if(strictnessConfig == 0) {
			streamClazz = byteAbleClass;
		}
		else {
			if( ! Modifier.isFinal(byteAbleClass.getModifiers())) {
				//non-final classes resolve the concrete class through their static getImpl(byte)
				Method getImplMethod = byteAbleClass.getMethod("getImpl", byte.class);
				streamClazz = (Class<? extends T>) getImplMethod.invoke(null, strictnessConfig); 
			}
			else {
				streamClazz = byteAbleClass;
			}
		}
		debugLog(Level.INFO, 
				"SerializationUtil", "deSerialize0","clazzName :{0}", streamClazz);

		T byteAbleInstance;
		if(byteAbleClass.equals(streamClazz) 
				|| byteAbleClass.isAssignableFrom(streamClazz)) {
			// Enums are not constructed. A header of -2 with a non-negative int selects the
			// constant through get(int); any other header uses get(byte) with the header byte
			// itself.
			if(Enum.class.isAssignableFrom(streamClazz)){
				boolean isParamTypesInt = strictnessConfig == -2
												&& strictnessConfigInt >= 0;
				Method enumGetMethod = createEnumGetMethod(isParamTypesInt, byteAbleClass, streamClazz);
				
				// Accessibility is forced only for the invoke and restored afterwards, even if the
				// invoke throws.
				boolean isMethodAccessible = enumGetMethod.isAccessible();
				try {
					enumGetMethod.setAccessible(true);
					if(isParamTypesInt) {
						byteAbleInstance = (T) enumGetMethod.invoke(null, strictnessConfigInt);
					} else {
						byteAbleInstance = (T) enumGetMethod.invoke(null, strictnessConfig);
					}
				}
				finally {
					enumGetMethod.setAccessible(isMethodAccessible);
				}
			} else {
				debugLog(Level.INFO, 
						"SerializationUtil", "deSerialize0", 
						"streamClazz:{0} is not Assignable From Enum", streamClazz);
				
				// Any no-arg constructor works, whatever its access, because it is made accessible
				// for the call. A class without one fails with NoSuchMethodException.
				Constructor<? extends T> constructor = streamClazz.getDeclaredConstructor();
				boolean isConstructorAccessible = constructor.isAccessible();
				try {
					constructor.setAccessible(true);
					byteAbleInstance = constructor.newInstance();					
					// Must follow the same ascending-weight order that serialize uses for writing.
					WeightedField[] weightedFields = getAllFields(byter.getLogMsgIndent(), streamClazz, true);
					for (WeightedField weightedField : weightedFields) {
						Field curField = weightedField.getField();
						byter.appendToLogBuilder("de-byting {0}", curField);
						Type type = curField.getGenericType();
						try {
							byter.startDebugCollection();
							readByterStreamIntoField(curField, type, byter, is, byteAbleInstance);	
						} finally {						
							byter.stopDebugCollection();
							byte[] bar = byter.getDebugCollection();
							if(bar != null) {
								Base64.Encoder encoder = Base64.getEncoder();
								String encodedStr = encoder.encodeToString(bar);
								byter.appendToLogBuilder("{0} {1} : {2}, len:{3}", 
										weightedField.getWeight(), weightedField.getField(), 
										encodedStr, bar.length);
							}
						}						
					}
					debugLog(Level.INFO, "SerializationUtil", 
							"deSerialize0", "all fields set");
					// The post-initialization hook runs only after every field has been set; its
					// result only decides whether a debug line is logged.
					boolean postHandlingDone = byteAbleInstance.handlePostInitialization();
					if(postHandlingDone) {
						debugLog(Level.INFO, "SerializationUtil", 
								"deSerialize0", "post init handling done for {0}|{1}", 
									byteAbleClass, strictnessConfig);
					}
				} finally {
					constructor.setAccessible(isConstructorAccessible);
				}
			}
		} else {
			throw new StreamCorruptedException( MessageFormat.format(
						"{0} in stream is cannot be assigned from {1}", byteAbleClass, streamClazz) );
		}
		return byteAbleInstance;
	}
	
	/**
	 * Passes a null bos, so the header goes through the Byter's single-argument writes.
	 */
	private static <T extends ByteAble> void writeStrictnessConfig(T byteAble, Class<? extends ByteAble> fieldClass, Byter byter) 
																								throws IOException {
		writeStrictnessConfig(byteAble, fieldClass, byter, null);
	}
	
	/**
	 * Writes -2 followed by the enum int only for an enum whose class equals fieldClass, whose
	 * config is -2, and whose int is non-negative. Otherwise one byte is written, with negative
	 * configs clamped to 0, which the reader takes as the requested class. Example: a config of 5
	 * writes 5, and a config of -2 on a non-enum writes 0. Because of the clamp, this method never
	 * emits -1. A non-null bos is passed to the Byter's writes as their target.
	 */
	static <T extends ByteAble> void writeStrictnessConfig(T byteAble, Class<? extends ByteAble> fieldClass, Byter byter, ByteArrayOutputStream bos) throws IOException {
		byte strictnessConfig = byteAble.getStrictnessConfig(fieldClass);				
		int strictnessConfigInt = byteAble.getStrictnessConfigAsIntForEnum(fieldClass);
		debugLog(Level.INFO, 
				"SerializationUtil", "writeStrictnessConfig","strictnessConfig:{0}, strictnessConfigInt:{1}",
				strictnessConfig, strictnessConfigInt);
		
		if(byteAble.getClass().isEnum() && byteAble.getClass().equals(fieldClass)  
				&& strictnessConfig == -2 
				&& strictnessConfigInt >=0) {
			if(bos == null) {
				byter.writeByte((byte) -2);
				byter.writeIntNative(Math.max(0,strictnessConfigInt));
			} else {
				byter.writeByte((byte) -2, bos);
				byter.writeIntNative(Math.max(0,strictnessConfigInt), bos);
			}
		}
		else {
			if(bos == null) {
				byter.writeByte((byte) Math.max(0, strictnessConfig));
			} else {
				byter.writeByte((byte) Math.max(0, strictnessConfig), bos);
			}
		}
	}
	
	/**
	 * Returns a two-slot array. Slot 0 holds the header byte, widened to int so that -2 stays -2.
	 * Slot 1 holds the int that follows, but only when that byte is -2; otherwise it stays 0.
	 */
	private static int[] parseStrictnessConfig(InputStream is, Byter byter) throws IOException{
		int strictnessConfig[] = new int[2];
		byte b = byter.parseByte(is);
		strictnessConfig[0] = b;
		if(b == -2) {	// -2 : for enums
			strictnessConfig[1] = byter.parseIntNative(is);
		}
		return strictnessConfig;
	}
	
	/**
	 * Looks up a public get method taking int or byte, first on the stream class and then on the
	 * requested class; getMethod also finds inherited public methods. If the int form is missing
	 * on both classes, the second NoSuchMethodException propagates. For the byte form, that
	 * failure is logged at SEVERE before it is rethrown.
	 */
	private static <T extends ByteAble> Method createEnumGetMethod(boolean isParamTypesInt,
																Class<T> byteAbleClass, Class<? extends T> streamClazz) throws NoSuchMethodException {
		
		Method enumGetMethod;
		if(isParamTypesInt) {
			try {
				enumGetMethod = streamClazz.getMethod("get", int.class);
			} catch (NoSuchMethodException e) {
				LOGGER.log(Level.WARNING, "failed to get enum get method from " + streamClazz	
																+ " trying with " + byteAbleClass, 
															e.getCause());
				enumGetMethod = byteAbleClass.getMethod("get", int.class);
			}
		}
		else {
			try {
				enumGetMethod = streamClazz.getMethod("get", byte.class);
			} catch (NoSuchMethodException e) {
				LOGGER.log(Level.WARNING, "failed to get enum get method from " 
						+ streamClazz + " trying with " + byteAbleClass, e.getCause());
				try {
					enumGetMethod = byteAbleClass.getMethod("get", byte.class);
				} catch (Exception ex) {
					LOGGER.log(Level.SEVERE, null, ex);
					throw ex;
				}
			}
		}
		return enumGetMethod;
	}
	
	//VS_IGNORE_START
	static void debugLog(Level level,String sourceClass, String sourceMethod, String msg) {
		// Delegates with an empty parameter array.
		debugLog(level,sourceClass, sourceMethod, msg, new Object[0]);
	}
	//VS_IGNORE_END
	
	static void debugLog(Level level,String sourceClass, String sourceMethod, String msg, Object... params) {
		// All debug output goes through DmjUtil.debugLog under this feature name, using this
		// class's logger.
		String featureName = "SERIALIZER_DEBUG_LOG";
		DmjUtil.debugLog(featureName, LOGGER, level, sourceClass, sourceMethod, msg, false, params);
	}
}
