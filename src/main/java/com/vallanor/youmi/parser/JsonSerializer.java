/*
 * Turns Model objects into org.json values by reflection, writing each non-final declared field
 * under its own name. It recurses into nested models and arrays and passes other values through
 * unchanged.
 */
package com.vallanor.youmi.parser;

import com.vallanor.youmi.models.Model;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonSerializer {

/**
 * Returns null for a null model; null fields are left out rather than written as JSON null, and a
 * field that throws is printed and skipped.
 */
public static JSONObject toJsonObject(Model derived){
	JSONObject jsonObject = null;

	if (derived != null)
	{
		jsonObject = new JSONObject();
		
		Class<?> clazz = derived.getClass();
		Field[] fields = clazz.getDeclaredFields();
		Field.setAccessible(fields, true);
		
		if (fields != null)
		{
			for (int i = 0, count = fields.length; i < count; i++)
			{
				Field field = fields[i];
				if (!Modifier.isFinal(field.getModifiers()))
				{
					field.setAccessible(true);
					
					try {
						Object value = field.get(derived);
						// The value's static type is Object, so this calls the Object overload,
						// which dispatches on the runtime class.
						if (value != null)
							jsonObject.put(field.getName(), toJsonObject(value));
					} catch (Exception e) {
						System.out.print(e);
					}
				}
			}
		}
	}
	
	return jsonObject;
}


/**
 * obj must not be null, since its class is read first; the callers here check for null before
 * calling.
 */
public static Object toJsonObject(Object obj)
{
	Object ret = null;
	Class<?> type = obj.getClass();
	if (type.isArray())
	{
		ret = toJsonArray(obj);
	}
	else if (Model.class.isAssignableFrom(type))
	{
		ret = toJsonObject((Model)obj);
	}
	else
	{
		ret = obj;
	}
	return ret;
}

public static JSONArray toJsonArray(Object objs) 
{
	JSONArray ret = new JSONArray();
	
	if (objs != null)
	{
		Class<?> type = objs.getClass().getComponentType();
		// Primitive arrays are matched by the name of their component type; char and byte arrays
		// match no branch and come back as an empty JSONArray.
		if (type.isPrimitive())
		{
			String typeName = type.getName();
			if (typeName.equalsIgnoreCase("int"))
				ret = toJsonArray((int[])objs);
			else if (typeName.equalsIgnoreCase("boolean"))
				ret = toJsonArray((boolean[])objs);
			else if (typeName.equalsIgnoreCase("double"))
				ret = toJsonArray((double[])objs);
			else if (typeName.equalsIgnoreCase("long"))
				ret = toJsonArray((long[])objs);
			else if (typeName.equalsIgnoreCase("short"))
				ret = toJsonArray((short[])objs);
			else if (typeName.equalsIgnoreCase("float"))
				ret = toJsonArray((float[])objs);
		}
		else
		{
			// Null elements are skipped, so [a, null, b] yields a two-element array and the later
			// indices shift.
			Object[] modelArray = (Object[])objs;
			for (Object model : modelArray)
			{
				if (model != null)
					ret.put(toJsonObject(model));
			}
		}
	}
	
	return ret;
}

private static JSONArray toJsonArray(int[] array) 
{
	JSONArray jsonArray = null;

	if (array != null)
	{
		jsonArray = new JSONArray();

		for (int value : array)
			jsonArray.put(value);
	}

	return jsonArray;
}


private static JSONArray toJsonArray(boolean[] array) 
{
	JSONArray jsonArray = null;

	if (array != null)
	{
		jsonArray = new JSONArray();

		for (boolean value : array)
			jsonArray.put(value);
	}

	return jsonArray;
}

private static JSONArray toJsonArray(double[] array) 
{
	JSONArray jsonArray = null;

	if (array != null)
	{
		jsonArray = new JSONArray();

		for (double value : array)
		{
			try {
				// org.json rejects NaN and infinite doubles with JSONException; such elements are
				// printed and left out.
				jsonArray.put(value);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	return jsonArray;
}


private static JSONArray toJsonArray(float[] array) 
{
	JSONArray jsonArray = null;

	if (array != null)
	{
		jsonArray = new JSONArray();

		for (float value : array)
		{
			try {
				// Widening to double exposes float rounding, so 0.1f is written as
				// 0.10000000149011612.
				jsonArray.put((double)value);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	return jsonArray;
}


private static JSONArray toJsonArray(long[] array) 
{
	JSONArray jsonArray = null;

	if ((array != null))
	{
		jsonArray = new JSONArray();

		for (long value : array)
			jsonArray.put(value);
	}

	return jsonArray;
}


private static JSONArray toJsonArray(short[] array) 
{
	JSONArray jsonArray = null;

	if (array != null)
	{
		jsonArray = new JSONArray();

		// Each short is widened and stored as an int.
		for (short value : array)
			jsonArray.put(value);
	}

	return jsonArray;
}
}
